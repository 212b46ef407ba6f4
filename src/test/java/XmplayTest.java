/*
 * Checks xmplay run as a program: main opens a 250x40 window titled Java Xm-player, the screen
 * comes to show black, white and cyan while the song clock moves, and closing the window stops the
 * clock and disposes the frame. AppletTest reuses clockMoves and shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class XmplayTest {

	/** How often the song clock moved in about a second. */
	static int clockMoves(jagex.Synthesizer player) throws InterruptedException {
		int moves = 0;
		for (int i = 0, last = -1; i < 20; i++) {
			// Folds tickIndex and tickAccumulator into one value so that a change in either
			// counts; the first sample only sets last, so 20 samples 50 ms apart give at most 19
			// moves.
			int now = player.tickIndex * 20000 + player.tickAccumulator;
			if (i > 0 && now != last)
				moves++;
			last = now;
			Thread.sleep(50);
		}
		return moves;
	}

	/** Whether the screen shows each of the colours. */
	static boolean shows(xmplay applet, Color... colours) throws Exception {
		Rectangle area = new Rectangle(applet.getLocationOnScreen(), applet.getSize());
		// Robot captures what the screen shows, so the applet must be visible and not covered by
		// another window.
		BufferedImage shot = new Robot().createScreenCapture(area);
		Set<Integer> seen = new HashSet<>();
		for (int x = 0; x < shot.getWidth(); x++)
			for (int y = 0; y < shot.getHeight(); y++)
				seen.add(shot.getRGB(x, y));
		for (Color c : colours)
			if (!seen.contains(c.getRGB()))
				return false;
		return true;
	}

	@Test(timeout = 30000)
	public void mainShowsTheSplashAndPlaysTheBuiltInSongUntilClosed() throws Exception {
		xmplay.main(new String[0]);
		Frame frame = Frame.getFrames()[0];
		assertEquals("Java Xm-player", frame.getTitle());
		xmplay applet = (xmplay) frame.getComponent(0);
		assertEquals(new Dimension(250, 40), applet.getSize());
		while (applet.player == null || !shows(applet, Color.black, Color.white, Color.cyan))
			Thread.sleep(50);
		assertTrue(clockMoves(applet.player) >= 5);

		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		Thread.sleep(300);
		assertEquals(0, clockMoves(applet.player));
		assertTrue(!frame.isDisplayable());
	}
}
