/*
 * Runs xmplay through AppletHost with the song lasten2.xm and length 889, then uses XmplayTest's
 * helpers to check two cases: at the default 250x40 size it draws and plays until its window
 * closes, and at 300x40 it shows but never creates a player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import org.junit.Test;

public class AppletTest {

	static xmplay host(String... args) {
		AppletHost.main(args);
		Frame[] frames = Frame.getFrames();
		// Takes the applet from the last frame that Frame.getFrames lists, as that frame's first
		// component.
		return (xmplay) frames[frames.length - 1].getComponent(0);
	}

	@Test(timeout = 30000)
	public void atItsSizeTheNamedSongPlaysUntilStopped() throws Exception {
		xmplay applet = host("lasten2.xm", "889");
		while (applet.player == null || !XmplayTest.shows(applet, Color.black, Color.white, Color.cyan))
			Thread.sleep(50);
		assertTrue(XmplayTest.clockMoves(applet.player) >= 5);

		Frame frame = (Frame) applet.getParent();
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		Thread.sleep(300);
		assertEquals(0, XmplayTest.clockMoves(applet.player));
	}

	@Test(timeout = 30000)
	public void atAnotherSizeNothingIsLoaded() throws Exception {
		xmplay applet = host("lasten2.xm", "889", "300", "40");
		Thread.sleep(1000);
		assertTrue(applet.isShowing());
		assertNull(applet.player);
	}
}
