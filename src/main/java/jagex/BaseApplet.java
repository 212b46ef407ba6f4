package jagex;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * An applet that also runs as a program in a window of its own. Once shown, it runs loadAndPlay()
 * on a thread of its own; when it stops, it calls tick().
 */
public class BaseApplet extends Applet implements Runnable {

	private boolean painted;

	/**
	 * Puts the applet in a window whose drawing area is width x height and starts it as a host
	 * would. Closing the window stops the applet and ends the program.
	 */
	public void open(int width, int height, String title, boolean resizable) {
		Frame frame = new Frame(title);
		frame.setResizable(resizable);
		setPreferredSize(new Dimension(width, height));
		frame.add(this);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				try {
					stop();
					destroy();
				} finally {
					frame.dispose();
				}
			}
		});
		frame.setVisible(true);
		init();
		start();
	}

	public void start() {
		new Thread(this).start();
	}

	public void stop() {
		tick();
	}

	/**
	 * Waits for the first paint, which comes once the window shows, so what is drawn is not
	 * cleared.
	 */
	public void run() {
		synchronized (this) {
			while (!painted)
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
		}
		AppUtil.screen = getGraphics();
		AppUtil.width = getSize().width;
		AppUtil.height = getSize().height;
		loadAndPlay();
	}

	public synchronized void paint(Graphics g) {
		painted = true;
		notifyAll();
	}

	public void loadAndPlay() {
	}

	public void tick() {
	}
}
