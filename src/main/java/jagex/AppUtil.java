package jagex;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * The drawing area that BaseApplet sets up, and the loading and text helpers its applets use.
 */
public class AppUtil {

	public static Graphics screen;
	public static int width;
	public static int height;

	/**
	 * Draws text centred on x and y: half its width left of x, and its ascent above the baseline
	 * split around y.
	 */
	public static void drawCenteredText(Graphics g, String text, Font font, int x, int y) {
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics();
		g.drawString(text, x - metrics.stringWidth(text) / 2, y + (metrics.getAscent() - metrics.getDescent()) / 2);
	}

	/**
	 * Reads up to length bytes of the named file from the class path, as an applet finds the files
	 * beside its code. A bar across the screen shows the progress, from startPercent to endPercent
	 * of the whole load.
	 */
	public static void loadData(String name, byte[] data, int length, int startPercent, int endPercent) {
		try (InputStream in = AppUtil.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null)
				throw new FileNotFoundException(name);
			int done = 0;
			for (int n; done < length && (n = in.read(data, done, length - done)) > 0;) {
				done += n;
				screen.setColor(Color.white);
				screen.fillRect(0, height - 4, width * (startPercent + (endPercent - startPercent) * done / length) / 100, 4);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
