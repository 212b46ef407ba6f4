/*
 * Plays a packed tracker song as an endless 8-bit mu-law audio stream handed to the sun.audio
 * player. The constructor parses the song bytes into order, pattern, instrument and sample tables,
 * rebuilding the samples in place in the same array, and builds the pitch, vibrato and mu-law
 * tables. Each read of up to 128 bytes mixes the voices by stepping 8.8 fixed-point positions
 * through the sample bytes, maps each mixed value through the mu-law table, then advances the
 * sequencer by that many samples. The sequencer, processTick, turns accumulated samples into
 * ticks, reads one pattern row per ticksPerRow ticks and applies notes and effects to per-channel
 * state. It drives the voices only through startVoice, setStepRate, setChannelVolume and
 * stopChannel, and all of this state sits in instance fields shared by these steps.
 */
package jagex;

import java.io.InputStream;

import sun.audio.AudioPlayer;

/**
 * Synthesizes audio streams
 */
public class Synthesizer extends InputStream {

	/**
	 * Reads one mixed byte through the block reader and returns it as 0..255. The stream never
	 * reports end of data, because the block reader always returns the requested length.
	 */
	public int read() {
		byte data[] = new byte[1];
		read(data, 0, 1);
		return data[0] & 0xff;
	}

	/**
	 * Longer requests are split into 128-byte pieces because mixBuffer holds 128 values: a
	 * 300-byte request renders 128, then recursively 128 and 44. Each piece is mixed, encoded and
	 * then passed to processTick with its own length, so song timing follows the number of bytes
	 * delivered. The full length is always returned, never -1.
	 */
	public int read(byte b[], int offset, int length) {
		if (length > 128) {
			read(b, offset, 128);
			read(b, offset + 128, length - 128);
			return length;
		}
		// Mixing comes before processTick, so voice changes made by a tick reached during this
		// block only take effect from the next block.
		renderChannels(musicData, 0, 0, 0, mixBuffer, length);
		mixSamples(muLawTable, mixBuffer, b, 0, offset, length);
		processTick(length);
		return length;
	}

	/**
	 * Shifts each mixed value right by 8 and offsets it by 0x10000 to index muLawTable: a mix of
	 * 256000 gives index 1000 + 65536, the encoding of 1000. Shifted values outside -32768..32767
	 * land in the clipping bands. The fourth argument is ignored, and offset advances once per
	 * byte.
	 */
	private void mixSamples(byte table[], int in[], byte out[], int unused, int offset, int length) {
		for (int i = 0; i < length; i++)
			out[offset++] = table[(in[i] >> 8) + 0x10000];
	}

	/**
	 * Renders length output samples into buffer from every voice below channelCount. Voice 0 is
	 * written with = so the buffer needs no clearing, and the other voices add to it. Each voice's
	 * position, and a step forced to 0 at a non-looping end, are stored back so the next call
	 * resumes there. The three int parameters are unused.
	 */
	private void renderChannels(byte samples[], int unused1, int unused2, int unused3,
			int buffer[], int length) {
		// Voice 0's values are cached in locals for the inner loop and written back after it.
		int pos = position[0];
		int step = stepIncrement[0];
		int end = loopEnd[0];
		int loopLength = loopSpan[0];
		int vol = volume[0] * outputGain;
		for (int i = 0; i < length; i++) {
			// fraction runs 0..255, and the two weights always sum to 256. For
			// example, pos 0x1280 gives index 18 and an even blend of samples 18 and 19. With
			// decoded samples in -64..63 and vol up to 63 times outputGain, one voice stays within
			// about ±1,032,192 per unit of outputGain.
			int fraction = pos & 0xff;
			int index = pos >> 8;
			buffer[i] = (samples[index] * (256 - fraction) + samples[index + 1] * fraction) * vol;
			pos += step;
			// A voice without a loop stops at its end: the step becomes 0 and the position parks
			// one unit before end, so it keeps reading the same two bytes. A looping voice folds
			// the overshoot into the last loopLength units: with end 4096, loopLength 1024 and pos
			// 4200, pos becomes 104 % 1024 + 3072 = 3176.
			if (pos >= end) {
				if (loopLength == 0) {
					stepIncrement[0] = step = 0;
					pos = end - 1;
				} else {
					pos = (pos - end) % loopLength + end - loopLength;
				}
			}
		}
		position[0] = pos;
		// Voices 1 and up repeat the voice-0 logic but add into the buffer.
		for (int ch = 1; ch < channelCount; ch++) {
			pos = position[ch];
			step = stepIncrement[ch];
			end = loopEnd[ch];
			loopLength = loopSpan[ch];
			vol = volume[ch] * outputGain;
			for (int i = 0; i < length; i++) {
				int fraction = pos & 0xff;
				int index = pos >> 8;
				buffer[i] += (samples[index] * (256 - fraction) + samples[index + 1] * fraction) * vol;
				pos += step;
				if (pos >= end) {
					if (loopLength == 0) {
						stepIncrement[ch] = step = 0;
						pos = end - 1;
					} else {
						pos = (pos - end) % loopLength + end - loopLength;
					}
				}
			}
			position[ch] = pos;
		}
	}

	/**
	 * Advances the song by length output samples. tempo times length is added to tickAccumulator
	 * and a tick falls due at 20000, so tempo 125 gives a tick every 160 samples. On a due tick
	 * with tickIndex 0 a new row is read and applied; on the row's later ticks the per-tick
	 * effects run. Envelopes update on their own counter, and leftover whole ticks are handled by
	 * calling itself with length 0.
	 */
	private void processTick(int length) {
		// playState 1 means start from order 0 at the next row and 2 means playing. Any other
		// value halts sequencing and clears the counters, while voices already started keep
		// sounding in renderChannels.
		if (playState != 1 && playState != 2) {
			tickAccumulator = 0;
			envelopeTick = 0;
			tickIndex = 0;
			return;
		}
		tickAccumulator += tempo * length;
		if (tickIndex == 0 && tickAccumulator >= 20000) {
			if (playState == 1) {
				playState = 2;
				orderPos = 0;
				rowIndex = 0;
				currentPattern = patternOrder[orderPos];
				currentPatternOffset = patternOffset[currentPattern];
				dataPos = 0;
			}
			// A pattern is left when all its rows are read, or when the previous row set a pattern
			// break or an order jump.
			if (rowIndex >= patternRowCount[currentPattern] || patternBreak == 1 || orderJump == 1) {
				// For a jump, breakRow holds the order position set by effect 11, not a row.
				if (orderJump == 1) {
					orderPos = breakRow;
					orderWrapped = 1;
				} else
					orderPos++;
				// An orderJumpTarget other than -1 overrides the computed order position once.
				if (orderJumpTarget != -1) {
					orderPos = orderJumpTarget;
					orderJumpTarget = -1;
				}
				// Running past the order list restarts at position 0 and sets orderWrapped.
				if (orderPos >= orderCount) {
					orderPos = 0;
					orderWrapped = 1;
				}
				rowIndex = 0;
				currentPattern = patternOrder[orderPos];
				currentPatternOffset = patternOffset[currentPattern];
				dataPos = 0;
				// pendingBreakRow, written from outside, acts as a one-shot pattern break into the
				// new pattern.
				if (pendingBreakRow > 0) {
					patternBreak = 1;
					breakRow = pendingBreakRow;
					pendingBreakRow = 0;
				}
				if (patternBreak == 1) {
					// breakRow is read as two decimal digits held in hex nibbles: 0x12 gives 1 *
					// 10 + 2 = 12. A row past the pattern's end falls back to row 0.
					breakRow = breakRow / 16 * 10 + breakRow % 16;
					if (breakRow >= patternRowCount[currentPattern])
						breakRow = 0;
					rowIndex = breakRow;
					// Rows are packed with variable sizes, so reaching the target row means
					// parsing every cell of the earlier rows just to move dataPos. The decoded
					// fields are discarded, because the real row resets them before use.
					for (int r = 0; r < breakRow; r++)
						for (channelIndex = 0; channelIndex < channelCount; channelIndex++) {
							cellFlags = musicData[currentPatternOffset + dataPos] & 0xff;
							dataPos++;
							if (cellFlags < 128) {
								dataPos--;
								cellFlags = 31;
							} else
								cellFlags -= 128;
							if ((cellFlags & 1) == 1) {
								noteNumber = musicData[currentPatternOffset + dataPos] & 0xff;
								dataPos++;
							}
							if ((cellFlags & 2) == 2) {
								sampleNumber = (musicData[currentPatternOffset + dataPos] & 0xff) - 1;
								dataPos++;
							}
							if ((cellFlags & 4) == 4) {
								noteVolume = (musicData[currentPatternOffset + dataPos] & 0xff) - 16;
								dataPos++;
							}
							if ((cellFlags & 8) == 8) {
								effectCommand = musicData[currentPatternOffset + dataPos] & 0xff;
								dataPos++;
							}
							if ((cellFlags & 16) == 16) {
								effectParam = musicData[currentPatternOffset + dataPos] & 0xff;
								dataPos++;
							}
						}

				}
				// All three jump requests are cleared once the new pattern is set up, so each acts
				// once.
				orderJumpTarget = -1;
				patternBreak = 0;
				orderJump = 0;
			}
			// rowIndex counts the rows already read, so the end test above fires on the row tick
			// after the last row.
			rowIndex++;
			for (channelIndex = 0; channelIndex < channelCount; channelIndex++) {
				noteNumber = -1;
				sampleNumber = -1;
				noteVolume = -1;
				effectCommand = -1;
				effectParam = 0;
				// Each cell starts with a byte. With bit 7 set, its low five bits say which of
				// note, instrument, volume, effect and parameter follow; otherwise the byte is
				// itself the note and all five fields follow, hence the step back and flags 31.
				// Absent fields stay -1, or 0 for the parameter.
				cellFlags = musicData[currentPatternOffset + dataPos] & 0xff;
				dataPos++;
				if (cellFlags < 128) {
					dataPos--;
					cellFlags = 31;
				} else
					cellFlags -= 128;
				if ((cellFlags & 1) == 1) {
					noteNumber = musicData[currentPatternOffset + dataPos] & 0xff;
					dataPos++;
				}
				if ((cellFlags & 2) == 2) {
					// Instrument numbers are stored from 1, so a stored 0 becomes -1, meaning
					// none.
					sampleNumber = (musicData[currentPatternOffset + dataPos] & 0xff) - 1;
					dataPos++;
				}
				if ((cellFlags & 4) == 4) {
					// Volume bytes are stored offset by 16, so 16..80 give 0..64.
					noteVolume = (musicData[currentPatternOffset + dataPos] & 0xff) - 16;
					dataPos++;
				}
				if ((cellFlags & 8) == 8) {
					effectCommand = musicData[currentPatternOffset + dataPos] & 0xff;
					dataPos++;
				}
				if ((cellFlags & 16) == 16) {
					effectParam = musicData[currentPatternOffset + dataPos] & 0xff;
					dataPos++;
				}
				// 80..95 slide the volume down by n - 80 per tick, and 96..111 slide it up.
				// volumeSlideMode 2 marks a volume-column slide set on this row.
				if (noteVolume >= 80 && noteVolume < 96) {
					volumeSlideMode[channelIndex] = 2;
					volumeSlideAmount[channelIndex] = 80 - noteVolume;
					noteVolume = -1;
				}
				if (noteVolume >= 96 && noteVolume < 112) {
					volumeSlideMode[channelIndex] = 2;
					volumeSlideAmount[channelIndex] = noteVolume - 96;
					noteVolume = -1;
				}
				// 112..127 is a one-off fine decrease from the channel's current volume and
				// 128..135 a fine increase, both clamped to 0..63.
				if (noteVolume >= 112 && noteVolume < 128) {
					noteVolume = channelVolume[channelIndex] - (noteVolume - 112);
					if (noteVolume < 0)
						noteVolume = 0;
					else if (noteVolume > 63)
						noteVolume = 63;
				}
				if (noteVolume >= 128 && noteVolume < 136) {
					noteVolume = channelVolume[channelIndex] + (noteVolume - 128);
					if (noteVolume < 0)
						noteVolume = 0;
					else if (noteVolume > 63)
						noteVolume = 63;
				}
				// Any value still above 64, such as 136 and up, means no volume.
				if (noteVolume > 64)
					noteVolume = -1;
				// Effect 13 requests a pattern break to row effectParam, which is taken at the
				// next row tick.
				if (effectCommand == 13) {
					patternBreak = 1;
					breakRow = effectParam;
				}
				// Values below 32 set the ticks per row (ticksPerRow); larger values set the tempo.
				if (effectCommand == 15)
					if (effectParam < 32)
						ticksPerRow = effectParam;
					else
						tempo = effectParam;
				// Effect 12 sets the volume directly, overriding the volume column.
				if (effectCommand == 12)
					noteVolume = effectParam;
				// Effect 14 is split by its parameter's high nibble into commands 224..239, with
				// the low nibble as the parameter: 0xC5 gives 14 * 16 + 12 = 236 with parameter 5.
				if (effectCommand == 14) {
					effectCommand = effectCommand * 16 + effectParam / 16;
					effectParam &= 0xf;
				}
				// Command 236 with a parameter below ticksPerRow is turned into key-off (note 97)
				// at once, on the row tick.
				if (effectCommand == 236 && effectParam < ticksPerRow)
					noteNumber = 97;
				// Effect 11 jumps to order position effectParam at the next row tick.
				if (effectCommand == 11) {
					orderJump = 1;
					breakRow = effectParam;
				}
				// Effect 20 is also turned into a key-off.
				if (effectCommand == 20)
					noteNumber = 97;
				// The position stays before the last point of the channel's envelope, where it has
				// one.
				if (effectCommand == 21) {
					int instrument = envelopeInstrument[channelIndex];
					envelopePos[channelIndex] = effectParam;
					if (instrument >= 0 && envelopePointCount[instrument] > 0
							&& envelopePos[channelIndex] >= envelopeTimes[instrument][envelopePointCount[instrument] - 1])
						envelopePos[channelIndex] = envelopeTimes[instrument][envelopePointCount[instrument] - 1] - 1;
				}
				// An instrument given with a note of 96 or lower, or with no note, restarts the
				// envelope, holds the key and clears the fade.
				if (sampleNumber >= 0 && noteNumber <= 96) {
					envelopePos[channelIndex] = 0;
					keyHeld[channelIndex] = 1;
					decayCounter[channelIndex] = 0;
				}
				// A tone slide keeps the playing sample, but it still takes that sample's default
				// volume when an instrument is given without a volume.
				if (effectCommand == 3 && noteVolume < 0 && sampleNumber != -1)
					noteVolume = defaultVolume[channelSample[channelIndex]];
				// A new note maps instrument and note through noteToSample to a global sample
				// index, with note 96 using note 95's entry. Without an instrument, the channel's
				// previous sample and volume are reused.
				if (noteNumber >= 0 && noteNumber <= 96 && effectCommand != 3) {
					if (sampleNumber == -1 && noteVolume < 0)
						noteVolume = channelVolume[channelIndex];
					if (sampleNumber == -1)
						sampleNumber = channelSample[channelIndex];
					else {
						envelopeInstrument[channelIndex] = sampleNumber;
						if (noteNumber < 96)
							sampleNumber = noteToSample[sampleNumber][noteNumber];
						else
							sampleNumber = noteToSample[sampleNumber][95];
					}
					if (noteVolume < 0)
						noteVolume = defaultVolume[sampleNumber];
					// pitchIndex counts pitchTable entries: 64 per semitone, 768 per
					// octave, and a higher index means a lower rate. Note 48 with zero
					// sampleRelativeNote and sampleFinetune gives 7680 - 3072 = 4608, which maps to
					// 8363. The clamp keeps the index inside pitchTable.
					pitchIndex = 7680 - (noteNumber + sampleRelativeNote[sampleNumber]) * 16 * 4
							- sampleFinetune[sampleNumber] / 2;
					if (pitchIndex < 500)
						pitchIndex = 500;
					else if (pitchIndex > 7999)
						pitchIndex = 7999;
					// targetPitchIndex is the target of a tone slide.
					targetPitchIndex[channelIndex] = pitchIndex;
					// frequency is the playback rate in samples per second. frequencyIndex keeps
					// the table index so that later slides can move it.
					frequency = pitchTable[pitchIndex];
					channelSample[channelIndex] = sampleNumber;
					channelVolume[channelIndex] = noteVolume;
					frequencyIndex[channelIndex] = pitchIndex;
					int sampleOff = sampleOffset[sampleNumber];
					int sampleLen = sampleLength[sampleNumber];
					// Effect 9 starts playback effectParam * 256 samples in. An offset past the
					// end starts at the sample's end with length 0.
					if (effectCommand == 9) {
						if (effectParam * 256 > sampleLength[sampleNumber]) {
							sampleOff += sampleLength[sampleNumber];
							sampleLen = 0;
						} else {
							sampleOff += effectParam * 256;
							sampleLen -= effectParam * 256;
						}
					}
					// masterVolume 64 leaves the volume unchanged, and 32 halves it.
					startVoice(channelIndex, sampleOff, frequency, noteVolume * masterVolume / 64, sampleLen,
							sampleLoopLength[sampleNumber]);
					vibratoPosition[channelIndex] = 0;
				} else if (noteNumber > 96) {
					// On key-off, a channel with an active envelope only releases the key so the
					// fade can run; otherwise the voice stops at once.
					if (envelopeRunning[channelIndex] == 1)
						keyHeld[channelIndex] = 0;
					else
						stopChannel(channelIndex);
				} else if (noteVolume >= 0) {
					// A volume without a note changes only the playing voice's volume.
					setChannelVolume(channelIndex, noteVolume * masterVolume / 64);
					channelVolume[channelIndex] = noteVolume;
				}
				// Effect 3 slides toward the new note instead of retriggering: the note only sets
				// targetPitchIndex for the current sample. A nonzero parameter sets the rate,
				// doubled when linearFrequency is 0, and a zero one keeps the previous rate.
				// Effects 3 and 5 keep the slide running, and any other effect stops it.
				if (effectCommand == 3) {
					slideFlag[channelIndex] = 1;
					if (noteNumber >= 0 && noteNumber <= 96) {
						sampleNumber = channelSample[channelIndex];
						pitchIndex = 7680 - (noteNumber + sampleRelativeNote[sampleNumber]) * 16 * 4
								- sampleFinetune[sampleNumber] / 2;
						if (pitchIndex < 500)
							pitchIndex = 500;
						else if (pitchIndex > 7999)
							pitchIndex = 7999;
						targetPitchIndex[channelIndex] = pitchIndex;
					}
					if (effectParam != 0) {
						slideRate[channelIndex] = effectParam;
						if (linearFrequency == 0)
							slideRate[channelIndex] *= 2;
					}
				} else if (effectCommand != 5)
					slideFlag[channelIndex] = 0;
				// Effect 4 turns on vibrato, and a zero nibble keeps the previous speed or depth.
				// Any other effect except 6 ends vibrato and, if vibrato was on, restores the
				// unmodulated rate from frequencyIndex.
				if (effectCommand == 4) {
					vibratoActive[channelIndex] = 1;
					if (effectParam / 16 > 0)
						vibratoSpeed[channelIndex] = effectParam / 16;
					if ((effectParam & 0xf) > 0)
						vibratoDepth[channelIndex] = effectParam & 0xf;
				} else if (effectCommand != 6) {
					if (vibratoActive[channelIndex] != 0) {
						frequency = pitchTable[frequencyIndex[channelIndex]];
						setStepRate(channelIndex, frequency);
					}
					vibratoPosition[channelIndex] = 0;
					vibratoActive[channelIndex] = 0;
				}
				// Effects 10, 6 and 5 run a volume slide this row, computed as the high nibble
				// minus the low nibble: 0x30 gives +3 per tick and 0x04 gives -4, and a zero
				// parameter keeps the last amount. With other effects, a slide set by the volume
				// column on this row (mode 2) runs as mode 1, and any older slide stops.
				if (effectCommand != 10 && effectCommand != 6 && effectCommand != 5)
					if (volumeSlideMode[channelIndex] == 2)
						volumeSlideMode[channelIndex] = 1;
					else
						volumeSlideMode[channelIndex] = 0;
				else {
					volumeSlideMode[channelIndex] = 1;
					if (effectParam != 0)
						volumeSlideAmount[channelIndex] = (effectParam & 0xf0) / 16 - (effectParam & 0xf);
				}
				// Commands 234 and 235 change the volume once, on the row tick, clamped to 0..63.
				// A zero parameter reuses the channel's last value for that command.
				if (effectCommand == 234) {
					if (effectParam == 0)
						effectParam = lastFineUp[channelIndex];
					else
						lastFineUp[channelIndex] = effectParam;
					channelVolume[channelIndex] += effectParam;
					if (channelVolume[channelIndex] < 0)
						channelVolume[channelIndex] = 0;
					else if (channelVolume[channelIndex] > 63)
						channelVolume[channelIndex] = 63;
					setChannelVolume(channelIndex, channelVolume[channelIndex] * masterVolume / 64);
				}
				if (effectCommand == 235) {
					if (effectParam == 0)
						effectParam = lastFineDown[channelIndex];
					else
						lastFineDown[channelIndex] = effectParam;
					channelVolume[channelIndex] -= effectParam;
					if (channelVolume[channelIndex] < 0)
						channelVolume[channelIndex] = 0;
					else if (channelVolume[channelIndex] > 63)
						channelVolume[channelIndex] = 63;
					setChannelVolume(channelIndex, channelVolume[channelIndex] * masterVolume / 64);
				}
				// Effects 1 and 2 store per-tick pitch slide rates that are applied on later
				// ticks. Any other effect clears them, and a zero parameter keeps the rate already
				// stored. Effect 1 lowers frequencyIndex, which raises the rate, and effect 2
				// raises the index.
				if (effectCommand == 1) {
					if (effectParam != 0)
						pitchDownRate[channelIndex] = effectParam;
				} else
					pitchDownRate[channelIndex] = 0;
				if (effectCommand == 2) {
					if (effectParam != 0)
						pitchUpRate[channelIndex] = effectParam;
				} else
					pitchUpRate[channelIndex] = 0;
				// Commands 225 and 226 move frequencyIndex once, by 4 units per parameter step:
				// 225 lowers the index (a higher rate) and 226 raises it. A zero parameter reuses
				// the last value.
				if (effectCommand == 225) {
					if (effectParam == 0)
						effectParam = lastPitchSlideDown[channelIndex];
					else
						lastPitchSlideDown[channelIndex] = effectParam;
					frequencyIndex[channelIndex] -= effectParam * 4;
					if (frequencyIndex[channelIndex] < 500)
						frequencyIndex[channelIndex] = 500;
					else if (frequencyIndex[channelIndex] > 7999)
						frequencyIndex[channelIndex] = 7999;
					frequency = pitchTable[frequencyIndex[channelIndex]];
					setStepRate(channelIndex, frequency);
				}
				if (effectCommand == 226) {
					if (effectParam == 0)
						effectParam = lastPitchSlideUp[channelIndex];
					else
						lastPitchSlideUp[channelIndex] = effectParam;
					frequencyIndex[channelIndex] += effectParam * 4;
					if (frequencyIndex[channelIndex] < 500)
						frequencyIndex[channelIndex] = 500;
					else if (frequencyIndex[channelIndex] > 7999)
						frequencyIndex[channelIndex] = 7999;
					frequency = pitchTable[frequencyIndex[channelIndex]];
					setStepRate(channelIndex, frequency);
				}
				// Effect 33 with high nibble 1 lowers frequencyIndex by the low nibble alone, a
				// 64th of a semitone per step; any other high nibble raises it. A zero low nibble
				// reuses the last value.
				if (effectCommand == 33)
					if (effectParam / 16 == 1) {
						effectParam &= 0xf;
						if (effectParam == 0)
							effectParam = lastExtraFineSlideDown[channelIndex];
						else
							lastExtraFineSlideDown[channelIndex] = effectParam;
						frequencyIndex[channelIndex] -= effectParam;
						if (frequencyIndex[channelIndex] < 500)
							frequencyIndex[channelIndex] = 500;
						else if (frequencyIndex[channelIndex] > 7999)
							frequencyIndex[channelIndex] = 7999;
						frequency = pitchTable[frequencyIndex[channelIndex]];
						setStepRate(channelIndex, frequency);
					} else {
						effectParam &= 0xf;
						if (effectParam == 0)
							effectParam = lastExtraFineSlideUp[channelIndex];
						else
							lastExtraFineSlideUp[channelIndex] = effectParam;
						frequencyIndex[channelIndex] += effectParam;
						if (frequencyIndex[channelIndex] < 500)
							frequencyIndex[channelIndex] = 500;
						else if (frequencyIndex[channelIndex] > 7999)
							frequencyIndex[channelIndex] = 7999;
						frequency = pitchTable[frequencyIndex[channelIndex]];
						setStepRate(channelIndex, frequency);
					}
			}

		}
		// On the other ticks of a row, the per-tick effects run: volume slide, vibrato, the two
		// pitch slides and the tone slide. Each one changes channelVolume or frequencyIndex and
		// pushes the result to the voice.
		if (tickIndex > 0 && tickAccumulator >= 20000) {
			for (channelIndex = 0; channelIndex < channelCount; channelIndex++) {
				if (volumeSlideMode[channelIndex] != 0) {
					channelVolume[channelIndex] += volumeSlideAmount[channelIndex];
					if (channelVolume[channelIndex] < 0)
						channelVolume[channelIndex] = 0;
					else if (channelVolume[channelIndex] > 63)
						channelVolume[channelIndex] = 63;
					setChannelVolume(channelIndex, channelVolume[channelIndex] * masterVolume / 64);
				}
				if (vibratoActive[channelIndex] == 1) {
					// vibratoTable holds one sine period in 68 entries scaled to ±2048, so the
					// position wraps at 68. Depth 15 gives at most 2048 * 15 >> 8 = 120 index
					// units, under two semitones. The offset is added to a copy, which leaves
					// frequencyIndex unmodulated.
					vibratoPosition[channelIndex] = (vibratoPosition[channelIndex] + vibratoSpeed[channelIndex]) % 68;
					int amount = vibratoTable[vibratoPosition[channelIndex]] * vibratoDepth[channelIndex] >> 8;
					pitchIndex = frequencyIndex[channelIndex] + amount;
					setStepRate(channelIndex, pitchTable[pitchIndex]);
				}
				if (pitchDownRate[channelIndex] > 0) {
					frequencyIndex[channelIndex] -= pitchDownRate[channelIndex] * 4;
					if (frequencyIndex[channelIndex] < 500)
						frequencyIndex[channelIndex] = 500;
					else if (frequencyIndex[channelIndex] > 7999)
						frequencyIndex[channelIndex] = 7999;
					frequency = pitchTable[frequencyIndex[channelIndex]];
					setStepRate(channelIndex, frequency);
				}
				if (pitchUpRate[channelIndex] > 0) {
					frequencyIndex[channelIndex] += pitchUpRate[channelIndex] * 4;
					if (frequencyIndex[channelIndex] < 500)
						frequencyIndex[channelIndex] = 500;
					else if (frequencyIndex[channelIndex] > 7999)
						frequencyIndex[channelIndex] = 7999;
					frequency = pitchTable[frequencyIndex[channelIndex]];
					setStepRate(channelIndex, frequency);
				}
				// The tone slide moves frequencyIndex toward targetPitchIndex by slideRate * 4 per
				// tick and stops exactly on the target rather than overshooting.
				if (slideFlag[channelIndex] > 0) {
					if (frequencyIndex[channelIndex] < targetPitchIndex[channelIndex]) {
						frequencyIndex[channelIndex] += slideRate[channelIndex] * 4;
						if (frequencyIndex[channelIndex] > targetPitchIndex[channelIndex])
							frequencyIndex[channelIndex] = targetPitchIndex[channelIndex];
					}
					if (frequencyIndex[channelIndex] > targetPitchIndex[channelIndex]) {
						frequencyIndex[channelIndex] -= slideRate[channelIndex] * 4;
						if (frequencyIndex[channelIndex] < targetPitchIndex[channelIndex])
							frequencyIndex[channelIndex] = targetPitchIndex[channelIndex];
					}
					if (frequencyIndex[channelIndex] < 500)
						frequencyIndex[channelIndex] = 500;
					else if (frequencyIndex[channelIndex] > 7999)
						frequencyIndex[channelIndex] = 7999;
					frequency = pitchTable[frequencyIndex[channelIndex]];
					setStepRate(channelIndex, frequency);
				}
			}

		}
		// Envelopes update when envelopeTick, advanced by 50 per call, reaches 64, and also on
		// every tick.
		envelopeTick += 50;
		if (envelopeTick >= 64 || tickAccumulator >= 20000) {
			envelopeTick %= 64;
			for (channelIndex = 0; channelIndex < channelCount; channelIndex++) {
				// Bit 0 of envelopeFlags enables the envelope. Without it envelopeRunning is 0, so
				// key-off stops the voice at once.
				if (envelopeInstrument[channelIndex] < 0
						|| (envelopeFlags[envelopeInstrument[channelIndex]] & 1) != 1) {
					envelopeRunning[channelIndex] = 0;
					continue;
				}
				envelopeRunning[channelIndex] = 1;
				int instrument = envelopeInstrument[channelIndex];
				int tick = envelopePos[channelIndex];
				int segment;
				// Finds the first segment whose end time is at least the position, then
				// interpolates between its two points. Equal times are widened by 1 to avoid
				// dividing by zero.
				for (segment = 0; envelopeTimes[instrument][segment + 1] < tick; segment++)
					;
				int x1 = envelopeTimes[instrument][segment];
				int x2 = envelopeTimes[instrument][segment + 1];
				int y1 = envelopeLevels[instrument][segment];
				int y2 = envelopeLevels[instrument][segment + 1];
				if (x2 == x1)
					x2++;
				// For example, points (0, 0) and (10, 64) at position 5 give (5 * 0 + 5 * 64) / 10
				// = 32.
				int level = ((x2 - tick) * y1 + (tick - x1) * y2) / (x2 - x1);
				// After key release, decayCounter grows by decayRate per update, and every 500 of
				// it takes 1 from the 64-step fade. With decayRate 1000, the fade reaches 0 after
				// 32 updates.
				int fade = 64 - decayCounter[channelIndex] / 500;
				if (fade < 0)
					fade = 0;
				// Channel volume, envelope level and fade are multiplied and divided by 4096: 63 *
				// 64 * 64 / 4096 = 63, so a level and a fade of 64 keep the channel volume.
				noteVolume = channelVolume[channelIndex] * level * fade / 4096;
				setChannelVolume(channelIndex, noteVolume * masterVolume / 64);
				// Decrementing before the shared increment below holds the position in place: at
				// the sustain point while the key is down (flag bit 1), and at the last point
				// always.
				if ((envelopeFlags[instrument] & 2) == 2 && keyHeld[channelIndex] == 1
						&& envelopePos[channelIndex] == envelopeTimes[instrument][sustainIndex[instrument]])
					envelopePos[channelIndex]--;
				if (envelopePos[channelIndex] == envelopeTimes[instrument][envelopePointCount[instrument] - 1])
					envelopePos[channelIndex]--;
				if (keyHeld[channelIndex] == 0)
					decayCounter[channelIndex] += decayRate[instrument];
				envelopePos[channelIndex]++;
				// With bit 2 set, a position at envelopeLoopEnd's time jumps to envelopeLoopStart's.
				if ((envelopeFlags[instrument] & 4) == 4 && envelopePos[channelIndex]
						== envelopeTimes[instrument][envelopeLoopEnd[instrument]])
					envelopePos[channelIndex] = envelopeTimes[instrument][envelopeLoopStart[instrument]];
			}
		}
		// tickIndex wraps at ticksPerRow, so a row lasts ticksPerRow ticks, and 0 acts like 1.
		if (tickAccumulator >= 20000) {
			// Only one tick is consumed here. A remainder still at 20000 or more is handled by the
			// recursive call, which adds nothing and runs the next tick.
			tickAccumulator -= 20000;
			tickIndex++;
			if (tickIndex >= ticksPerRow)
				tickIndex = 0;
		}
		if (tickAccumulator >= 20000)
			processTick(0);
	}

	/**
	 * Starts a parsed sample directly on a voice, outside the song, using its offset, length and
	 * loop. frequency is in samples per second, and the volume is clamped to 0..63.
	 */
	public void playSample(int channel, int sampleNum, int frequency, int volume) {
		startVoice(channel, sampleOffset[sampleNum], frequency, volume,
				sampleLength[sampleNum], sampleLoopLength[sampleNum]);
	}

	/**
	 * Reads the little-endian song header, patterns, instruments and samples from musicData and
	 * rewrites every sample in place as signed bytes in -64..63, so renderChannels reads them from
	 * the same array. It also builds the pitch and vibrato tables and clears the state of all 64
	 * channels.
	 */
	private void parseSong(byte musicData[]) {
		int l;
		// pitchTable[l] is 8363 * 2^((4608 - l) / 768): index 4608 gives 8363, 3840 gives 16726
		// and 5376 gives 4181.
		for (l = 0; l < 8000; l++)
			pitchTable[l] = (int) (8363D * Math.pow(2D, (4608 - l) / 768D));

		// 0.0923998 * 68 is about 2π, so the 68 entries hold one full period, negated and scaled
		// by 2048.
		for (l = 0; l < 68; l++)
			vibratoTable[l] = (int) (-2048D * Math.sin(l * 0.0923998D));

		for (l = 0; l < 64; l++) {
			lastExtraFineSlideUp[l] = 0;
			lastPitchSlideDown[l] = 0;
			lastFineDown[l] = 0;
			lastExtraFineSlideDown[l] = 0;
			lastPitchSlideUp[l] = 0;
			lastFineUp[l] = 0;
			volumeSlideAmount[l] = 0;
			vibratoSpeed[l] = 0;
			vibratoDepth[l] = 0;
			vibratoPosition[l] = 0;
			vibratoActive[l] = 0;
			pitchDownRate[l] = 0;
			pitchUpRate[l] = 0;
			targetPitchIndex[l] = 0;
			slideRate[l] = 0;
			channelSample[l] = 0;
			channelVolume[l] = 0;
			frequencyIndex[l] = 0;
			envelopePos[l] = 0;
			// envelopeInstrument -1 marks a channel with no instrument, which the envelope pass
			// skips.
			envelopeInstrument[l] = -1;
			envelopeRunning[l] = 0;
			keyHeld[l] = 0;
			decayCounter[l] = 0;
			slideFlag[l] = 0;
			volumeSlideMode[l] = 0;
		}

		// The header's counts and settings are 16-bit values at 64..79, and the order list follows
		// at 80, one byte per position.
		orderCount = (musicData[64] & 0xff) + (musicData[65] & 0xff) * 256;
		channelCount = (musicData[68] & 0xff) + (musicData[69] & 0xff) * 256;
		patternCount = (musicData[70] & 0xff) + (musicData[71] & 0xff) * 256;
		instrumentCount = (musicData[72] & 0xff) + (musicData[73] & 0xff) * 256;
		linearFrequency = (musicData[74] & 0xff) + (musicData[75] & 0xff) * 256;
		ticksPerRow = (musicData[76] & 0xff) + (musicData[77] & 0xff) * 256;
		tempo = (musicData[78] & 0xff) + (musicData[79] & 0xff) * 256;
		for (l = 0; l < orderCount; l++)
			patternOrder[l] = musicData[l + 80] & 0xff;
		// The 32-bit value at 60 is the header size counted from offset 60, so the patterns begin
		// right after the header.
		int patternDataStart = 60 + readInt(musicData, 60);
		int patternDataOffset = 0;
		// Each pattern has a header whose length is at +0, row count at +5 and packed data size at
		// +7. patternOffset points past the header to the packed cells, and the next pattern
		// starts after header plus data.
		for (int p = 0; p < patternCount; p++) {
			patternRowCount[p] = (musicData[patternDataStart + patternDataOffset + 5] & 0xff) + (musicData[patternDataStart + patternDataOffset + 6] & 0xff) * 256;
			patternOffset[p] = patternDataStart + patternDataOffset + readInt(musicData,
					patternDataStart + patternDataOffset);
			int patternSize = readInt(musicData, patternDataStart + patternDataOffset);
			int bytesUsed = (musicData[patternDataStart + patternDataOffset + 7] & 0xff)
					+ (musicData[patternDataStart + patternDataOffset + 8] & 0xff) * 256;
			patternDataOffset += patternSize + bytesUsed;
		}

		int instrumentDataStart = patternDataStart + patternDataOffset;
		int instrumentDataOffset = 0;
		int sampleIndex = 0;
		// Each instrument has a header, whose size is stored at +0, with its sample count at +27,
		// its sample header size at +29, a 96-entry note-to-sample map at +33, twelve envelope
		// points at +129 and envelope settings from +225. Its sample headers follow this header,
		// and the sample data follows all of the sample headers.
		for (int i = 0; i < instrumentCount; i++) {
			int sampleCount = (musicData[instrumentDataStart + instrumentDataOffset + 27] & 0xff)
					+ (musicData[instrumentDataStart + instrumentDataOffset + 28] & 0xff) * 256;
			// Map entries are made global by adding this instrument's first sample index. An
			// instrument without samples maps every note to -1.
			for (int s = 0; s < 96; s++)
				if (sampleCount > 0)
					noteToSample[i][s] = (byte) (sampleIndex + (musicData[instrumentDataStart + instrumentDataOffset + 33 + s] & 0xff));
				else
					noteToSample[i][s] = -1;

			envelopePointCount[i] = musicData[instrumentDataStart + instrumentDataOffset + 225] & 0xff;
			sustainIndex[i] = musicData[instrumentDataStart + instrumentDataOffset + 227] & 0xff;
			envelopeLoopStart[i] = musicData[instrumentDataStart + instrumentDataOffset + 228] & 0xff;
			envelopeLoopEnd[i] = musicData[instrumentDataStart + instrumentDataOffset + 229] & 0xff;
			envelopeFlags[i] = musicData[instrumentDataStart + instrumentDataOffset + 233] & 0xff;
			decayRate[i] = (musicData[instrumentDataStart + instrumentDataOffset + 239] & 0xff)
					+ (musicData[instrumentDataStart + instrumentDataOffset + 240] & 0xff) * 256;
			// Each point is a 16-bit time followed by a 16-bit level, so points are 4 bytes apart.
			for (int e = 0; e < 12; e++) {
				envelopeTimes[i][e] = (musicData[instrumentDataStart + instrumentDataOffset + 129 + e * 4] & 0xff)
						+ (musicData[instrumentDataStart + instrumentDataOffset + 130 + e * 4] & 0xff) * 256;
				envelopeLevels[i][e] = (musicData[instrumentDataStart + instrumentDataOffset + 131 + e * 4] & 0xff)
						+ (musicData[instrumentDataStart + instrumentDataOffset + 132 + e * 4] & 0xff) * 256;
			}

			// instrumentDataOffset moves past the instrument header, and sampleDataStart, relative
			// to instrumentDataStart, points past all of its sample headers.
			int sampleHeaderSize = readInt(musicData, instrumentDataStart + instrumentDataOffset + 29);
			instrumentDataOffset += readInt(musicData, instrumentDataStart + instrumentDataOffset);
			int sampleDataStart = instrumentDataOffset + sampleHeaderSize * sampleCount;
			for (int s = 0; s < sampleCount; s++) {
				// Sample header: length at +0, loop start at +4, loop length at +8, volume at +12,
				// then sampleFinetune, flags and sampleRelativeNote plus 1.
				int sampleFlags = musicData[instrumentDataStart + instrumentDataOffset + 14] & 0xff;
				if ((sampleFlags & 16) == 16)
					is16Bit[sampleIndex] = 1;
				else
					is16Bit[sampleIndex] = 0;
				// Without a loop (flag bits 0 and 1 clear) the full length is used. With one, the
				// sample is cut at loop start plus loop length, so the loop ends where the sample
				// ends.
				if ((sampleFlags & 3) == 0) {
					sampleLoopLength[sampleIndex] = 0;
					sampleLength[sampleIndex] = readInt(musicData, instrumentDataStart + instrumentDataOffset);
				} else {
					sampleLength[sampleIndex] = readInt(musicData, instrumentDataStart + instrumentDataOffset + 4) + readInt(musicData, instrumentDataStart + instrumentDataOffset + 8);
					sampleLoopLength[sampleIndex] = readInt(musicData, instrumentDataStart + instrumentDataOffset + 8);
				}
				sampleFinetune[sampleIndex] = musicData[instrumentDataStart + instrumentDataOffset + 13];
				sampleRelativeNote[sampleIndex] = (byte) (musicData[instrumentDataStart + instrumentDataOffset + 16] - 1);
				defaultVolume[sampleIndex] = musicData[instrumentDataStart + instrumentDataOffset + 12] & 0xff;
				// sampleOffset is absolute in musicData. sampleDataStart then moves by the stored
				// byte length, so it follows the data correctly for 16-bit samples too.
				sampleOffset[sampleIndex] = instrumentDataStart + sampleDataStart;
				// 16-bit lengths are given in bytes, so they are halved to count samples.
				if (is16Bit[sampleIndex] == 1) {
					sampleLength[sampleIndex] /= 2;
					sampleLoopLength[sampleIndex] /= 2;
				}
				sampleDataStart += readInt(musicData, instrumentDataStart + instrumentDataOffset);
				instrumentDataOffset += sampleHeaderSize;
				sampleIndex++;
			}

			// A second pass goes over the same samples, which are stored as deltas, so a running
			// sum rebuilds the values. 8-bit sums are wrapped to a signed byte and halved: deltas
			// 10, 5, -20 give 5, 7, -2. 16-bit samples keep the high byte of each 16-bit sum,
			// halved, written at index p, so the data is compacted into its first half without
			// overwriting bytes not yet read.
			sampleIndex -= sampleCount;
			for (int s = 0; s < sampleCount; s++) {
				int prev = 0;
				for (int p = 0; p < sampleLength[sampleIndex]; p++) {
					int cur;
					if (is16Bit[sampleIndex] == 0) {
						cur = musicData[sampleOffset[sampleIndex] + p] + prev;
						musicData[sampleOffset[sampleIndex] + p] = (byte) ((byte) cur / 2);
					} else {
						cur = (musicData[sampleOffset[sampleIndex] + p * 2] & 0xff)
								+ (musicData[sampleOffset[sampleIndex] + p * 2 + 1] & 0xff) * 256 + prev;
						musicData[sampleOffset[sampleIndex] + p] = (byte) ((byte) (cur / 256) / 2);
					}
					prev = cur;
				}

				sampleIndex++;
				// After the last sample, instrumentDataOffset points past the sample data, where
				// the next instrument begins.
				instrumentDataOffset = sampleDataStart;
			}

		}

	}

	/**
	 * Reads an unsigned little-endian 32-bit value. A top byte of 128 or more overflows to a
	 * negative int.
	 */
	private int readInt(byte data[], int offset) {
		return (data[offset] & 0xff) + (data[offset + 1] & 0xff) * 256 + (data[offset + 2] & 0xff) * 65536 + (data[offset + 3] & 0xff) * 65536 * 256;
	}

	private int readShort(byte data[], int offset) {
		return (data[offset] & 0xff) + (data[offset + 1] & 0xff) * 256;
	}

	private int readByte(byte data[], int offset) {
		return data[offset] & 0xff;
	}

	/**
	 * Converts a rate in samples per second to an 8.8 step per output sample at 8000 samples per
	 * second: 8363 gives 8363 * 256 / 8000 = 267.
	 */
	public void setStepRate(int voice, int rate) {
		stepIncrement[voice] = rate * 256 / 8000;
	}

	/**
	 * Zeroing the step freezes the voice at its current position.
	 */
	public void stopChannel(int voice) {
		stepIncrement[voice] = 0;
	}

	/**
	 * The clamped volume takes effect from the next rendered block.
	 */
	public void setChannelVolume(int voice, int vol) {
		if (vol < 0)
			vol = 0;
		else if (vol > 63)
			vol = 63;
		volume[voice] = vol;
	}

	/**
	 * Starts a voice at a byte position in musicData with the given length and loop, all converted
	 * to 8.8 fixed point. A rate at or below 0, or above 340000, stops the voice instead. The loop
	 * covers the last loopLength samples before position + length, and loopLength 0 plays the
	 * sample once.
	 */
	public void startVoice(int voice, int position, int rate, int vol, int length,
			int loopLength) {
		if (rate <= 0 || rate > 340000) {
			stopChannel(voice);
			return;
		}
		if (vol < 0)
			vol = 0;
		else if (vol > 63)
			vol = 63;
		this.position[voice] = position << 8;
		loopEnd[voice] = position + length << 8;
		loopSpan[voice] = loopLength << 8;
		volume[voice] = vol;
		stepIncrement[voice] = rate * 256 / 8000;
	}

	/**
	 * Encodes a 16-bit sample as 8-bit mu-law. The sign goes to bit 7, the magnitude is clipped to
	 * 32635 and biased by 132, the exponent comes from muLawExponentTable, four mantissa bits
	 * follow, and all bits are inverted. 0 encodes to 0xFF and -1 to 0x7F.
	 */
	private byte encodeMuLaw(int i) {
		int sign = i >> 8 & 0x80;
		if (sign != 0)
			i = -i;
		if (i > 32635)
			i = 32635;
		i += 132;
		int exp = muLawExponentTable[i >> 7 & 0xff];
		int j = sign | exp << 4 | i >> exp + 3 & 0xf;
		return (byte) ~j;
	}

	/**
	 * Detaches the stream from the player, then freezes every song voice.
	 */
	public void stopPlayback() {
		AudioPlayer.player.stop(this);
		for (int voice = 0; voice < channelCount; voice++)
			stopChannel(voice);

	}

	/**
	 * Hands this stream to the shared player, which then pulls bytes through read.
	 */
	public void startPlayback() {
		active = false;
		AudioPlayer.player.start(this);
	}

	/**
	 * Keeps data as musicData without copying it, and parseSong rebuilds the samples inside that
	 * array, so the caller's bytes change. Construction allocates the tables, parses the song and
	 * builds the mu-law table, then sets playState to 1 so that the first row tick starts the
	 * song.
	 */
	public Synthesizer(byte data[]) {
		mixBuffer = new int[128];
		// muLawExponentTable[n] is the position of the highest set bit of n, or 0 for n below 2;
		// encodeMuLaw uses it as the segment number.
		muLawExponentTable = new int[256];
		muLawExponentTable[2] = 1;
		muLawExponentTable[3] = 1;
		muLawExponentTable[4] = 2;
		muLawExponentTable[5] = 2;
		muLawExponentTable[6] = 2;
		muLawExponentTable[7] = 2;
		muLawExponentTable[8] = 3;
		muLawExponentTable[9] = 3;
		muLawExponentTable[10] = 3;
		muLawExponentTable[11] = 3;
		muLawExponentTable[12] = 3;
		muLawExponentTable[13] = 3;
		muLawExponentTable[14] = 3;
		muLawExponentTable[15] = 3;
		muLawExponentTable[16] = 4;
		muLawExponentTable[17] = 4;
		muLawExponentTable[18] = 4;
		muLawExponentTable[19] = 4;
		muLawExponentTable[20] = 4;
		muLawExponentTable[21] = 4;
		muLawExponentTable[22] = 4;
		muLawExponentTable[23] = 4;
		muLawExponentTable[24] = 4;
		muLawExponentTable[25] = 4;
		muLawExponentTable[26] = 4;
		muLawExponentTable[27] = 4;
		muLawExponentTable[28] = 4;
		muLawExponentTable[29] = 4;
		muLawExponentTable[30] = 4;
		muLawExponentTable[31] = 4;
		muLawExponentTable[32] = 5;
		muLawExponentTable[33] = 5;
		muLawExponentTable[34] = 5;
		muLawExponentTable[35] = 5;
		muLawExponentTable[36] = 5;
		muLawExponentTable[37] = 5;
		muLawExponentTable[38] = 5;
		muLawExponentTable[39] = 5;
		muLawExponentTable[40] = 5;
		muLawExponentTable[41] = 5;
		muLawExponentTable[42] = 5;
		muLawExponentTable[43] = 5;
		muLawExponentTable[44] = 5;
		muLawExponentTable[45] = 5;
		muLawExponentTable[46] = 5;
		muLawExponentTable[47] = 5;
		muLawExponentTable[48] = 5;
		muLawExponentTable[49] = 5;
		muLawExponentTable[50] = 5;
		muLawExponentTable[51] = 5;
		muLawExponentTable[52] = 5;
		muLawExponentTable[53] = 5;
		muLawExponentTable[54] = 5;
		muLawExponentTable[55] = 5;
		muLawExponentTable[56] = 5;
		muLawExponentTable[57] = 5;
		muLawExponentTable[58] = 5;
		muLawExponentTable[59] = 5;
		muLawExponentTable[60] = 5;
		muLawExponentTable[61] = 5;
		muLawExponentTable[62] = 5;
		muLawExponentTable[63] = 5;
		muLawExponentTable[64] = 6;
		muLawExponentTable[65] = 6;
		muLawExponentTable[66] = 6;
		muLawExponentTable[67] = 6;
		muLawExponentTable[68] = 6;
		muLawExponentTable[69] = 6;
		muLawExponentTable[70] = 6;
		muLawExponentTable[71] = 6;
		muLawExponentTable[72] = 6;
		muLawExponentTable[73] = 6;
		muLawExponentTable[74] = 6;
		muLawExponentTable[75] = 6;
		muLawExponentTable[76] = 6;
		muLawExponentTable[77] = 6;
		muLawExponentTable[78] = 6;
		muLawExponentTable[79] = 6;
		muLawExponentTable[80] = 6;
		muLawExponentTable[81] = 6;
		muLawExponentTable[82] = 6;
		muLawExponentTable[83] = 6;
		muLawExponentTable[84] = 6;
		muLawExponentTable[85] = 6;
		muLawExponentTable[86] = 6;
		muLawExponentTable[87] = 6;
		muLawExponentTable[88] = 6;
		muLawExponentTable[89] = 6;
		muLawExponentTable[90] = 6;
		muLawExponentTable[91] = 6;
		muLawExponentTable[92] = 6;
		muLawExponentTable[93] = 6;
		muLawExponentTable[94] = 6;
		muLawExponentTable[95] = 6;
		muLawExponentTable[96] = 6;
		muLawExponentTable[97] = 6;
		muLawExponentTable[98] = 6;
		muLawExponentTable[99] = 6;
		muLawExponentTable[100] = 6;
		muLawExponentTable[101] = 6;
		muLawExponentTable[102] = 6;
		muLawExponentTable[103] = 6;
		muLawExponentTable[104] = 6;
		muLawExponentTable[105] = 6;
		muLawExponentTable[106] = 6;
		muLawExponentTable[107] = 6;
		muLawExponentTable[108] = 6;
		muLawExponentTable[109] = 6;
		muLawExponentTable[110] = 6;
		muLawExponentTable[111] = 6;
		muLawExponentTable[112] = 6;
		muLawExponentTable[113] = 6;
		muLawExponentTable[114] = 6;
		muLawExponentTable[115] = 6;
		muLawExponentTable[116] = 6;
		muLawExponentTable[117] = 6;
		muLawExponentTable[118] = 6;
		muLawExponentTable[119] = 6;
		muLawExponentTable[120] = 6;
		muLawExponentTable[121] = 6;
		muLawExponentTable[122] = 6;
		muLawExponentTable[123] = 6;
		muLawExponentTable[124] = 6;
		muLawExponentTable[125] = 6;
		muLawExponentTable[126] = 6;
		muLawExponentTable[127] = 6;
		muLawExponentTable[128] = 7;
		muLawExponentTable[129] = 7;
		muLawExponentTable[130] = 7;
		muLawExponentTable[131] = 7;
		muLawExponentTable[132] = 7;
		muLawExponentTable[133] = 7;
		muLawExponentTable[134] = 7;
		muLawExponentTable[135] = 7;
		muLawExponentTable[136] = 7;
		muLawExponentTable[137] = 7;
		muLawExponentTable[138] = 7;
		muLawExponentTable[139] = 7;
		muLawExponentTable[140] = 7;
		muLawExponentTable[141] = 7;
		muLawExponentTable[142] = 7;
		muLawExponentTable[143] = 7;
		muLawExponentTable[144] = 7;
		muLawExponentTable[145] = 7;
		muLawExponentTable[146] = 7;
		muLawExponentTable[147] = 7;
		muLawExponentTable[148] = 7;
		muLawExponentTable[149] = 7;
		muLawExponentTable[150] = 7;
		muLawExponentTable[151] = 7;
		muLawExponentTable[152] = 7;
		muLawExponentTable[153] = 7;
		muLawExponentTable[154] = 7;
		muLawExponentTable[155] = 7;
		muLawExponentTable[156] = 7;
		muLawExponentTable[157] = 7;
		muLawExponentTable[158] = 7;
		muLawExponentTable[159] = 7;
		muLawExponentTable[160] = 7;
		muLawExponentTable[161] = 7;
		muLawExponentTable[162] = 7;
		muLawExponentTable[163] = 7;
		muLawExponentTable[164] = 7;
		muLawExponentTable[165] = 7;
		muLawExponentTable[166] = 7;
		muLawExponentTable[167] = 7;
		muLawExponentTable[168] = 7;
		muLawExponentTable[169] = 7;
		muLawExponentTable[170] = 7;
		muLawExponentTable[171] = 7;
		muLawExponentTable[172] = 7;
		muLawExponentTable[173] = 7;
		muLawExponentTable[174] = 7;
		muLawExponentTable[175] = 7;
		muLawExponentTable[176] = 7;
		muLawExponentTable[177] = 7;
		muLawExponentTable[178] = 7;
		muLawExponentTable[179] = 7;
		muLawExponentTable[180] = 7;
		muLawExponentTable[181] = 7;
		muLawExponentTable[182] = 7;
		muLawExponentTable[183] = 7;
		muLawExponentTable[184] = 7;
		muLawExponentTable[185] = 7;
		muLawExponentTable[186] = 7;
		muLawExponentTable[187] = 7;
		muLawExponentTable[188] = 7;
		muLawExponentTable[189] = 7;
		muLawExponentTable[190] = 7;
		muLawExponentTable[191] = 7;
		muLawExponentTable[192] = 7;
		muLawExponentTable[193] = 7;
		muLawExponentTable[194] = 7;
		muLawExponentTable[195] = 7;
		muLawExponentTable[196] = 7;
		muLawExponentTable[197] = 7;
		muLawExponentTable[198] = 7;
		muLawExponentTable[199] = 7;
		muLawExponentTable[200] = 7;
		muLawExponentTable[201] = 7;
		muLawExponentTable[202] = 7;
		muLawExponentTable[203] = 7;
		muLawExponentTable[204] = 7;
		muLawExponentTable[205] = 7;
		muLawExponentTable[206] = 7;
		muLawExponentTable[207] = 7;
		muLawExponentTable[208] = 7;
		muLawExponentTable[209] = 7;
		muLawExponentTable[210] = 7;
		muLawExponentTable[211] = 7;
		muLawExponentTable[212] = 7;
		muLawExponentTable[213] = 7;
		muLawExponentTable[214] = 7;
		muLawExponentTable[215] = 7;
		muLawExponentTable[216] = 7;
		muLawExponentTable[217] = 7;
		muLawExponentTable[218] = 7;
		muLawExponentTable[219] = 7;
		muLawExponentTable[220] = 7;
		muLawExponentTable[221] = 7;
		muLawExponentTable[222] = 7;
		muLawExponentTable[223] = 7;
		muLawExponentTable[224] = 7;
		muLawExponentTable[225] = 7;
		muLawExponentTable[226] = 7;
		muLawExponentTable[227] = 7;
		muLawExponentTable[228] = 7;
		muLawExponentTable[229] = 7;
		muLawExponentTable[230] = 7;
		muLawExponentTable[231] = 7;
		muLawExponentTable[232] = 7;
		muLawExponentTable[233] = 7;
		muLawExponentTable[234] = 7;
		muLawExponentTable[235] = 7;
		muLawExponentTable[236] = 7;
		muLawExponentTable[237] = 7;
		muLawExponentTable[238] = 7;
		muLawExponentTable[239] = 7;
		muLawExponentTable[240] = 7;
		muLawExponentTable[241] = 7;
		muLawExponentTable[242] = 7;
		muLawExponentTable[243] = 7;
		muLawExponentTable[244] = 7;
		muLawExponentTable[245] = 7;
		muLawExponentTable[246] = 7;
		muLawExponentTable[247] = 7;
		muLawExponentTable[248] = 7;
		muLawExponentTable[249] = 7;
		muLawExponentTable[250] = 7;
		muLawExponentTable[251] = 7;
		muLawExponentTable[252] = 7;
		muLawExponentTable[253] = 7;
		muLawExponentTable[254] = 7;
		muLawExponentTable[255] = 7;
		// outputGain multiplies every voice volume in renderChannels.
		outputGain = 1;
		patternRowCount = new int[256];
		sampleLength = new int[256];
		defaultVolume = new int[256];
		sampleLoopLength = new int[256];
		patternOrder = new int[256];
		is16Bit = new int[256];
		sampleRelativeNote = new byte[256];
		sampleFinetune = new byte[256];
		pitchTable = new int[8000];
		vibratoTable = new int[68];
		channelVolume = new int[64];
		frequencyIndex = new int[64];
		channelSample = new int[64];
		envelopeInstrument = new int[64];
		orderJumpTarget = -1;
		patternOffset = new int[256];
		sampleOffset = new int[256];
		masterVolume = 64;
		volumeSlideAmount = new int[64];
		vibratoSpeed = new int[64];
		vibratoDepth = new int[64];
		vibratoPosition = new int[64];
		vibratoActive = new int[64];
		lastExtraFineSlideUp = new int[64];
		lastPitchSlideDown = new int[64];
		lastFineDown = new int[64];
		lastExtraFineSlideDown = new int[64];
		lastPitchSlideUp = new int[64];
		lastFineUp = new int[64];
		pitchDownRate = new int[64];
		pitchUpRate = new int[64];
		targetPitchIndex = new int[64];
		slideRate = new int[64];
		envelopePos = new int[64];
		envelopeRunning = new int[64];
		keyHeld = new int[64];
		decayCounter = new int[64];
		slideFlag = new int[64];
		volumeSlideMode = new int[64];
		envelopePointCount = new int[256];
		sustainIndex = new int[256];
		envelopeLoopStart = new int[256];
		envelopeLoopEnd = new int[256];
		envelopeTimes = new int[256][12];
		envelopeLevels = new int[256][12];
		envelopeFlags = new int[256];
		decayRate = new int[256];
		active = false;
		noteToSample = new byte[256][96];
		position = new int[32];
		volume = new int[32];
		stepIncrement = new int[32];
		loopSpan = new int[32];
		loopEnd = new int[32];
		data[0]++;
		musicData = data;
		parseSong(data);
		// Entries 32768..98303 hold encodings of -32768..32767. The bands below and above repeat
		// the codes for -32768 and 32767, so louder mixes clip.
		for (int i = -32768; i < 32768; i++)
			muLawTable[i + 0x10000] = encodeMuLaw(i);

		for (int i = 0; i < 32768; i++)
			muLawTable[i] = muLawTable[32768];

		for (int i = 98304; i < 0x20000; i++)
			muLawTable[i] = muLawTable[98303];

		// Voices start with step and volume 0, so they render silence until startVoice is called.
		for (int v = 0; v < 32; v++) {
			position[v] = 0;
			volume[v] = 0;
			stepIncrement[v] = 0;
			loopSpan[v] = 0;
			loopEnd[v] = 10;
		}

		playState = 1;
		orderWrapped = 0;
	}

	boolean active;
	public int spareCounter;
	/**
	 * A value above 0 becomes a one-shot pattern break row at the next pattern change, in the same
	 * hex-digit form as effect 13.
	 */
	public int pendingBreakRow;
	/**
	 * Holds the break row set by effect 13, or the order position set by effect 11.
	 */
	public int breakRow;
	public int orderJump;
	public int patternBreak;
	/**
	 * -1 means none; any other value is the order position used at the next pattern change.
	 */
	public int orderJumpTarget;
	/**
	 * Scale out of 64 applied to every song voice volume.
	 */
	public int masterVolume;
	/**
	 * Sums tempo times samples, and each 20000 of it is one tick.
	 */
	public int tickAccumulator;
	/**
	 * Tick within the current row, where 0 is the row tick.
	 */
	public int tickIndex;
	/**
	 * Counts toward envelope updates: 50 per processTick call, modulo 64.
	 */
	public int envelopeTick;
	public int outputGain;
	int orderCount;
	int channelCount;
	int patternCount;
	int instrumentCount;
	int ticksPerRow;
	int tempo;
	int linearFrequency;
	int patternOrder[];
	int patternRowCount[];
	int spareFlag;
	int currentPattern;
	/**
	 * Absolute start of the current pattern's packed cells; dataPos is the read position within
	 * them.
	 */
	int currentPatternOffset;
	int channelSample[];
	int channelVolume[];
	int sampleOffset[];
	int patternOffset[];
	int channelIndex;
	/**
	 * Current pitchTable index per channel, kept within 500..7999 by every slide.
	 */
	int frequencyIndex[];
	int frequency;
	int pitchIndex;
	int volumeSlideAmount[];
	int vibratoSpeed[];
	int vibratoDepth[];
	int vibratoPosition[];
	int vibratoActive[];
	int lastExtraFineSlideUp[];
	int lastPitchSlideDown[];
	int lastFineDown[];
	int lastExtraFineSlideDown[];
	int lastPitchSlideUp[];
	int lastFineUp[];
	int pitchDownRate[];
	int pitchUpRate[];
	int slideRate[];
	int targetPitchIndex[];
	int decayRate[];
	int envelopeFlags[];
	int envelopeTimes[][];
	int envelopeLevels[][];
	int envelopeLoopEnd[];
	int envelopeLoopStart[];
	int sustainIndex[];
	int envelopePointCount[];
	int envelopeInstrument[];
	int envelopePos[];
	int envelopeRunning[];
	int keyHeld[];
	int decayCounter[];
	/**
	 * 0 is off, 1 slides on each tick, and 2 marks a slide set by the volume column on the current
	 * row.
	 */
	int volumeSlideMode[];
	int slideFlag[];
	/**
	 * Scratch volume for the cell being applied, where -1 means none.
	 */
	int noteVolume;
	int volume[];
	/**
	 * For each instrument and note, the global sample index, or -1.
	 */
	byte noteToSample[][];
	int is16Bit[];
	int sampleLoopLength[];
	int sampleLength[];
	int defaultVolume[];
	int orderPos;
	int rowIndex;
	int noteNumber;
	int sampleNumber;
	int dataPos;
	int effectParam;
	int effectCommand;
	int cellFlags;
	int pitchTable[];
	int vibratoTable[];
	byte sampleRelativeNote[];
	int loopSpan[];
	/**
	 * Per-voice read position in musicData as 8.8 fixed point; stepIncrement, loopEnd and loopSpan
	 * use the same units.
	 */
	int position[];
	int playState;
	/**
	 * Set to 1 when the order list wraps or a jump occurs; the constructor clears it.
	 */
	int orderWrapped;
	byte sampleFinetune[];
	/**
	 * Indexed by a mixed value shifted right by 8, plus 0x10000.
	 */
	byte muLawTable[] = new byte[131072];
	int stepIncrement[];
	int muLawExponentTable[];
	byte musicData[];
	/**
	 * Holds one block of at most 128 mixed values, which caps each piece of a read.
	 */
	int mixBuffer[];
	int loopEnd[];

}
