/*
 * A short example applet host, doing the part of a browser's applet host: it creates xmplay, hands
 * it the parameters xm and len, shows it at 250x40 (or at the width and height given) and calls
 * init() and start(); closing the window calls stop() and destroy(). Run after the build, with the
 * song's folder on the class path as a browser has the code base:
 *   java -cp target/classes:SONG_FOLDER examples/AppletHost.java SONG LENGTH [WIDTH HEIGHT]
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletHost {

	public static void main(String[] args) {
		xmplay applet = new xmplay();
		applet.setStub(new AppletStub() {
			public String getParameter(String name) {
				int i = name.equals("xm") ? 0 : name.equals("len") ? 1 : args.length;
				return i < args.length ? args[i] : null;
			}

			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		Frame frame = new Frame("Applet host: xmplay");
		applet.setPreferredSize(args.length > 3 ? new Dimension(Integer.parseInt(args[2]), Integer.parseInt(args[3]))
				: new Dimension(250, 40));
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				try {
					applet.stop();
					applet.destroy();
				} finally {
					frame.dispose();
				}
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
	}
}
