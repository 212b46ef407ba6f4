package jagex;

import static jagex.XmWriter.cell;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;

public class SynthesizerTest {

	static final int KEY_OFF = 97, C4 = 49;

	/** A looped square wave of 16 frames, 8 at +100 and 8 at -100. */
	static XmWriter.Instrument square() {
		int[] frames = new int[16];
		for (int i = 0; i < 16; i++)
			frames[i] = i < 8 ? 100 : -100;
		XmWriter.Instrument in = new XmWriter.Instrument(frames);
		in.loopLength = 16;
		return in;
	}

	static Synthesizer synth(int channels, int speed, int bpm, int[][][] pattern, XmWriter.Instrument... instruments) {
		return new Synthesizer(XmWriter.song(channels, speed, bpm, new int[] { 0 }, new int[][][][] { pattern }, instruments));
	}

	/** Renders n bytes in reads of 16. */
	static byte[] render(Synthesizer s, int n) {
		byte[] out = new byte[n];
		for (int i = 0; i < n; i += 16)
			s.read(out, i, Math.min(16, n - i));
		return out;
	}

	/** The largest mu-law magnitude code in out[from..to), 0 for silence. */
	static int loudness(byte[] out, int from, int to) {
		int max = 0;
		for (int i = from; i < to; i++)
			max = Math.max(max, ~out[i] & 0x7f);
		return max;
	}

	/** How often the mu-law sign bit flips in out[from..to). */
	static int signChanges(byte[] out, int from, int to) {
		int changes = 0;
		for (int i = from + 1; i < to; i++)
			if (((out[i] ^ out[i - 1]) & 0x80) != 0)
				changes++;
		return changes;
	}

	static boolean constant(byte[] out) {
		for (byte b : out)
			if (b != out[0])
				return false;
		return true;
	}

	@Test
	public void aNoteRendersAtThePitchOfItsNoteAndSample() {
		int[][][] p = new int[64][1][];
		p[0][0] = cell(C4, 1);
		byte[] out = render(synth(1, 6, 125, p, square()), 8000);
		assertEquals(0, loudness(out, 0, 160));
		assertTrue(loudness(out, 160, 8000) > 0);
		// C-4 plays the sample at 8363 Hz, 16 frames a period: two flips each 8 frames.
		int expected = (int) (6000 * 8363.0 / 8000 / 8);
		assertEquals(expected, signChanges(out, 2000, 8000), expected / 100);
	}

	@Test
	public void rowsLastSpeedTicksAtTheBpmAndEffectFChangesBoth() {
		int[][][] p = new int[8][1][];
		p[0][0] = cell(C4, 1, 0x10);
		p[2][0] = cell(0, 0, 0x50, 15, 2);
		p[3][0] = cell(0, 0, 0x10, 15, 200);
		p[4][0] = cell(0, 0, 0x50);
		// 100 BPM makes a tick of 200 samples, and speed 3 a row of 600; row 0 comes on the first
		// tick. Row 2 sets speed 2 and row 3 a tick of 100 samples.
		byte[] out = render(synth(1, 3, 100, p, square()), 2200);
		assertEquals(0, loudness(out, 0, 1400));
		assertTrue(loudness(out, 1420, 1800) > 0);
		assertEquals(0, loudness(out, 1820, 2000));
		assertTrue(loudness(out, 2020, 2200) > 0);
	}

	/** Where the song is after each of rows ticks at speed 1, as pattern:row. */
	static String rowsPlayed(Synthesizer s, int rows) {
		StringBuilder played = new StringBuilder();
		for (int r = 0; r < rows; r++) {
			render(s, 160);
			played.append(s.currentPattern).append(':').append(s.rowIndex - 1).append(' ');
		}
		return played.toString().trim();
	}

	/**
	 * Orders 0, 2, 1 of four-row patterns; pattern 0 breaks to row 2 on its row 1, and pattern 1
	 * jumps to order 1 on its row 1.
	 */
	static Synthesizer orderedSong() {
		int[][][][] patterns = new int[3][4][1][];
		patterns[0][1][0] = cell(0, 0, 0, 13, 2);
		patterns[1][1][0] = cell(0, 0, 0, 11, 1);
		return new Synthesizer(XmWriter.song(1, 1, 125, new int[] { 0, 2, 1 }, patterns, square()));
	}

	@Test
	public void theSongFollowsItsOrderPatternBreaksAndOrderJumps() {
		assertEquals("0:0 0:1 2:2 2:3 1:0 1:1 2:0", rowsPlayed(orderedSong(), 7));
	}

	@Test
	public void orderJumpTargetAndPendingBreakRowMoveTheSongAtTheNextOrderChange() {
		Synthesizer s = orderedSong();
		s.orderJumpTarget = 2;
		s.pendingBreakRow = 3;
		assertEquals("0:0 0:1 1:3 0:0", rowsPlayed(s, 4));
	}

	@Test
	public void theVolumeColumnSetsAndSlidesTheVolume() {
		int[][][] p = new int[8][1][];
		p[0][0] = cell(C4, 1, 0x30);
		p[1][0] = cell(0, 0, 0x75);
		p[2][0] = cell(0, 0, 0x63);
		p[3][0] = cell(0, 0, 0x92);
		p[4][0] = cell(0, 0, 0x84);
		Synthesizer s = synth(1, 4, 125, p, square());
		int[] volumes = new int[5];
		render(s, 640);
		for (int r = 0; r < 5; r++) {
			volumes[r] = s.volume[0];
			render(s, 640);
		}
		// Set 32; three ticks of +5; three of -3; then +2 and -4 once each.
		assertArrayEquals(new int[] { 32, 47, 38, 40, 36 }, volumes);
	}

	@Test
	public void keyOffStopsAVoiceOrReleasesItsEnvelopeAndEnvelopesSustainLoopAndFade() {
		XmWriter.Instrument sustained = square();
		sustained.envelope = new int[] { 0, 64, 4, 16, 8, 64 };
		sustained.sustain = 1;
		sustained.envelopeType = 1 | 2;
		sustained.fadeout = 1000;
		XmWriter.Instrument looped = square();
		looped.envelope = new int[] { 0, 64, 4, 0 };
		looped.envelopeLoopEnd = 1;
		looped.envelopeType = 1 | 4;
		int[][][] p = new int[4][3][];
		p[0] = new int[][] { cell(C4, 1), cell(C4, 2), cell(C4, 3) };
		p[1] = new int[][] { cell(KEY_OFF), cell(KEY_OFF), null };
		// Rows last 1600 samples; row 1 comes at 1760.
		Synthesizer s = synth(3, 10, 125, p, square(), sustained, looped);
		render(s, 1000);
		assertEquals(16, s.volume[1]);
		int rises = 0;
		for (int i = 0, last = s.volume[2]; i < 30; i++, last = s.volume[2]) {
			render(s, 16);
			if (s.volume[2] > last)
				rises++;
		}
		assertTrue(rises >= 2);
		assertTrue(s.stepIncrement[0] != 0);

		render(s, 400);
		assertEquals(0, s.stepIncrement[0]);
		assertTrue(s.volume[1] > 16);
		render(s, 2000);
		assertEquals(0, s.volume[1]);
		assertTrue(s.stepIncrement[1] != 0);
	}

	@Test
	public void effectLMovesTheEnvelopeOfTheChannelsOwnInstrument() {
		XmWriter.Instrument enveloped = square();
		enveloped.envelope = new int[] { 0, 64, 200, 64, 240, 16 };
		enveloped.envelopeType = 1;
		int[][][] p = new int[4][1][];
		p[0][0] = cell(C4, 2);
		p[1][0] = cell(0, 0, 0, 21, 255);
		// Instrument 1 has no envelope; L 255 stops before instrument 2's last point, at 240.
		Synthesizer s = synth(1, 1, 125, p, square(), enveloped);
		render(s, 480);
		assertEquals(16, s.volume[0]);
	}

	@Test
	public void samplesStartAtTheirOffsetAndOneShotsStopAtTheirEnd() {
		int[][][] p = new int[4][2][];
		p[0] = new int[][] { cell(C4, 1, 0, 9, 2), cell(C4, 1, 0, 9, 3) };
		Synthesizer s = synth(2, 6, 125, p, new XmWriter.Instrument(new int[600]));
		render(s, 160);
		assertEquals(s.sampleOffset[0] + 512, s.position[0] >> 8);
		assertEquals(s.sampleOffset[0] + 600, s.position[1] >> 8);
		// The 88 frames left take about 84 samples at 8363 Hz; the offset past the end plays none.
		render(s, 80);
		assertTrue(s.stepIncrement[0] != 0);
		assertEquals(0, s.stepIncrement[1]);
		render(s, 16);
		assertEquals(0, s.stepIncrement[0]);
	}

	@Test
	public void sixteenBitAndEightBitSamplesSoundTheSame() {
		XmWriter.Instrument wide = square();
		wide.sixteenBit = true;
		for (int i = 0; i < 16; i++)
			wide.frames[i] *= 256;
		int[][][] p = new int[4][1][];
		p[0][0] = cell(C4, 1);
		assertArrayEquals(render(synth(1, 6, 125, p, square()), 4000), render(synth(1, 6, 125, p, wide), 4000));
	}

	@Test
	public void loudMixesClipToTheLoudestCodeOfTheirSign() {
		for (int value : new int[] { 127, -128 }) {
			XmWriter.Instrument flat = new XmWriter.Instrument(new int[2000]);
			Arrays.fill(flat.frames, value);
			int[][][] p = new int[4][12][];
			Arrays.fill(p[0], cell(C4, 1));
			byte[] out = render(synth(12, 6, 125, p, flat), 1000);
			assertEquals(value > 0 ? (byte) 0x80 : 0x00, out[500]);
			assertTrue(constant(Arrays.copyOfRange(out, 200, 1000)));
		}
	}

	@Test
	public void aSampleSoundsApartFromTheSongAndStopsOrChangesWhenTold() {
		Synthesizer s = synth(2, 6, 125, new int[4][2][], square());
		// Silence is code 0xff, which a single-byte read returns as 255, not as the end -1.
		assertEquals(0xff, s.read());
		s.playSample(1, 0, 8000, 20);
		byte[] out = render(s, 1600);
		// At 8000 Hz each frame is one output sample: two flips each 16.
		assertEquals(200, signChanges(out, 0, 1600), 2);
		int quiet = loudness(out, 0, 1600);
		s.setStepRate(1, 16000);
		assertEquals(400, signChanges(render(s, 1600), 0, 1600), 2);
		s.setChannelVolume(1, 63);
		assertTrue(loudness(render(s, 1600), 0, 1600) > quiet);
		s.stopChannel(1);
		assertTrue(constant(render(s, 800)));
	}

	static int loudnessWith(Consumer<Synthesizer> setting) {
		int[][][] p = new int[4][1][];
		p[0][0] = cell(C4, 1);
		Synthesizer s = synth(1, 6, 125, p, square());
		setting.accept(s);
		return loudness(render(s, 2000), 0, 2000);
	}

	@Test
	public void masterVolumeAndOutputGainScaleTheSongAndStopPlaybackHaltsItsVoices() {
		int normal = loudnessWith(s -> {
		});
		assertTrue(loudnessWith(s -> s.masterVolume = 32) < normal);
		assertTrue(loudnessWith(s -> s.outputGain = 2) > normal);

		int[][][] p = new int[4][2][];
		p[0] = new int[][] { cell(C4, 1), cell(C4 + 7, 1) };
		Synthesizer s = synth(2, 6, 125, p, square());
		render(s, 500);
		s.stopPlayback();
		assertEquals(0, s.stepIncrement[0] | s.stepIncrement[1]);
		assertTrue(constant(render(s, 500)));
	}
}
