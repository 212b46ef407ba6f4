/*
 * Stand-in for sun.audio.AudioPlayer, which JDKs after 8 no longer have. Only what
 * jagex.Synthesizer calls: the static player, start(InputStream) and stop(InputStream).
 * A daemon thread reads each started stream as 8 kHz mu-law and plays it on a Java Sound
 * line, converted to 16-bit PCM where the line takes no mu-law. Where no line opens (no sound
 * device) it still reads the stream at its own rate and drops the bytes.
 */
package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer {

	public static final AudioPlayer player = new AudioPlayer();

	private static final AudioFormat MU_LAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000,
			false);

	/** The thread that plays each started stream; a thread ends once it is no longer the one listed. */
	private final Map<InputStream, Thread> playing = new ConcurrentHashMap<>();

	public void start(InputStream in) {
		Thread thread = new Thread(() -> play(in), "AudioPlayer");
		thread.setDaemon(true);
		if (playing.putIfAbsent(in, thread) == null)
			thread.start();
	}

	public void stop(InputStream in) {
		playing.remove(in);
	}

	private void play(InputStream in) {
		AudioInputStream sound = new AudioInputStream(in, MU_LAW, AudioSystem.NOT_SPECIFIED);
		SourceDataLine line = null;
		try {
			line = AudioSystem.getSourceDataLine(MU_LAW);
			line.open(MU_LAW);
		} catch (Exception noMuLaw) {
			try {
				sound = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, sound);
				line = AudioSystem.getSourceDataLine(sound.getFormat());
				line.open(sound.getFormat());
			} catch (Exception noLine) {
				line = null;
			}
		}
		AudioFormat format = sound.getFormat();
		long nanosPerByte = (long) (1e9 / (format.getFrameRate() * format.getFrameSize()));
		byte[] block = new byte[format.getFrameSize() * 800];
		long due = System.nanoTime();
		try {
			if (line != null)
				line.start();
			while (playing.get(in) == Thread.currentThread()) {
				int n = sound.read(block, 0, block.length);
				if (n < 0)
					break;
				if (line != null) {
					line.write(block, 0, n);
					continue;
				}
				due += n * nanosPerByte;
				long wait = due - System.nanoTime();
				if (wait > 0)
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			}
		} catch (IOException | InterruptedException e) {
			// The stream ends here.
		} finally {
			playing.remove(in, Thread.currentThread());
			if (line != null)
				line.close();
		}
	}
}
