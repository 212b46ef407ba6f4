package jagex;

import java.io.ByteArrayOutputStream;

/**
 * Writes small XM songs for the tests: one sample per instrument, and only the fields that
 * Synthesizer reads.
 */
final class XmWriter {

	static final class Instrument {
		/** -128..127, or -32768..32767 when sixteenBit. */
		int[] frames;
		boolean sixteenBit;
		/** In frames; a loopLength of 0 is a one-shot sample. */
		int loopStart, loopLength;
		int volume = 64, relativeNote;
		/** Volume envelope as x, y pairs. */
		int[] envelope = {};
		int sustain, envelopeLoopStart, envelopeLoopEnd, envelopeType, fadeout;

		Instrument(int... frames) {
			this.frames = frames;
		}
	}

	/** A pattern cell: {note, instrument, volume, effect, param}, 0 where absent. */
	static int[] cell(int... fields) {
		return java.util.Arrays.copyOf(fields, 5);
	}

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * patterns[p][row][channel] is a cell or null. The result has room to spare past the song, as
	 * xmplay's buffer has.
	 */
	static byte[] song(int channels, int speed, int bpm, int[] orders, int[][][][] patterns,
			Instrument... instruments) {
		XmWriter w = new XmWriter();
		w.bytes("Extended Module: ".getBytes(), 17);
		w.bytes(new byte[0], 20);
		w.out.write(0x1a);
		w.bytes(new byte[0], 20);
		w.shorts(0x104);
		w.ints(276);
		w.shorts(orders.length, 0, channels, patterns.length, instruments.length, 1, speed, bpm);
		for (int i = 0; i < 256; i++)
			w.out.write(i < orders.length ? orders[i] : 0);
		for (int[][][] rows : patterns) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			for (int[][] row : rows)
				for (int ch = 0; ch < channels; ch++) {
					int[] c = row[ch] == null ? new int[5] : row[ch];
					int mask = 0x80;
					for (int f = 0; f < 5; f++)
						if (c[f] != 0)
							mask |= 1 << f;
					packed.write(mask);
					for (int f = 0; f < 5; f++)
						if (c[f] != 0)
							packed.write(c[f]);
				}
			w.ints(9);
			w.out.write(0);
			w.shorts(rows.length, packed.size());
			w.out.writeBytes(packed.toByteArray());
		}
		for (Instrument in : instruments) {
			int size = in.sixteenBit ? 2 : 1;
			w.ints(263);
			w.bytes(new byte[0], 23);
			w.shorts(1);
			w.ints(40);
			w.bytes(new byte[0], 96);
			for (int e = 0; e < 24; e++)
				w.shorts(e < in.envelope.length ? in.envelope[e] : 0);
			w.bytes(new byte[0], 48);
			w.bytes(new byte[] { (byte) (in.envelope.length / 2), 0, (byte) in.sustain, (byte) in.envelopeLoopStart,
					(byte) in.envelopeLoopEnd, 0, 0, 0, (byte) in.envelopeType, 0, 0, 0, 0, 0 }, 14);
			w.shorts(in.fadeout);
			w.bytes(new byte[0], 22);
			w.ints(in.frames.length * size, in.loopStart * size, in.loopLength * size);
			w.bytes(new byte[] { (byte) in.volume, 0, (byte) ((in.loopLength > 0 ? 1 : 0) | (in.sixteenBit ? 16 : 0)),
					(byte) 128, (byte) in.relativeNote }, 28);
			int prev = 0;
			for (int v : in.frames) {
				w.out.write(v - prev);
				if (in.sixteenBit)
					w.out.write(v - prev >> 8);
				prev = v;
			}
		}
		w.bytes(new byte[0], 1000);
		return w.out.toByteArray();
	}

	/** Writes b, padded with zeros to length. */
	private void bytes(byte[] b, int length) {
		out.writeBytes(java.util.Arrays.copyOf(b, length));
	}

	private void shorts(int... values) {
		for (int v : values) {
			out.write(v);
			out.write(v >> 8);
		}
	}

	private void ints(int... values) {
		for (int v : values) {
			shorts(v, v >> 16);
		}
	}
}
