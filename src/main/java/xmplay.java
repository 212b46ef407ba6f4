/*
 * Loads an XM song into a byte buffer, hands it to a Synthesizer, starts playback and then paints
 * a splash; as an applet the song and buffer size come from parameters, while main runs it
 * standalone with a built-in song.
 */
import jagex.AppUtil;
import jagex.BaseApplet;
import jagex.Synthesizer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public class xmplay extends BaseApplet {

	Synthesizer player;
	Graphics graphics;
	static boolean appletMode = true;

	public void drawSplash() {
		AppUtil.screen.setColor(Color.black);
		AppUtil.screen.fillRect(0, 0, AppUtil.width, AppUtil.height);
		Font font = new Font("Helvetica", Font.BOLD, 14);
		graphics.setColor(Color.white);
		AppUtil.drawCenteredText(graphics, "Java XM-player by Sample Studio", font, 125, 10);
		graphics.setColor(Color.cyan);
		AppUtil.drawCenteredText(graphics, "Free from: http://www.sample-studio.example", font, 125, 30);
	}
	
	/**
	 * Needs loadAndPlay to have built player first, or player is still null.
	 */
	public void tick() {
		player.stopPlayback();
	}

	public void loadAndPlay() {
		graphics = getGraphics();
		String songName = "lasten2.xm";
		int length = 400000;
		if (appletMode) {
			songName = getParameter("xm");
			length = Integer.parseInt(getParameter("len"));
			// A len parameter of 50000 gives a 51000-byte buffer.
			length += 1000;
		}
		// As an applet, only run at the expected 250x40 size
		if (appletMode && getSize().width != 250)
			return;
		if (appletMode && getSize().height != 40)
			return;
		byte[] data = new byte[length];
		AppUtil.loadData(songName, data, length, 0,100);
		player = new Synthesizer(data);
		player.startPlayback();
		drawSplash();
	}

	public static void main(String args[]) {
		// Cleared first so loadAndPlay skips the parameters and size check, keeping the built-in
		// song and 400000-byte buffer.
		appletMode = false;
		new xmplay().open(250, 40, "Java Xm-player", false);
	}
}
