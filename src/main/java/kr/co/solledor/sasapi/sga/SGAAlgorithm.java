/*
 * Decodes a compressed byte block into EUC-KR text in stages: a header of variable-length
 * integers, two arithmetic-coded streams with adaptive models, merging of those streams through an
 * escape value, zero-run and move-to-front decoding, and finally an inverse Burrows-Wheeler
 * transform. The public entry point widens the bytes and calls decompressBlock, which drives every
 * other method and leaves its result in the static decodedText. Decoder state lives in int arrays
 * whose fixed slots are set up by initParams. Each StatisticModel is prepared by initModel, reset,
 * updated after every symbol and released. The read position and all working buffers are static
 * fields shared across calls.
 */
package kr.co.solledor.sasapi.sga;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SGAAlgorithm {

	/**
	 * Index of the next input value for readVarInt and the raw block copies; decompressBlock
	 * resets it to 0.
	 */
	private static int readPos;
	
	/**
	 * Symbols from the first coded stream; after the merge step it holds the combined values that
	 * the run decoding reads.
	 */
	private static int[] firstStream;
	/**
	 * Symbols from the second stream, read only when the first stream escapes with 0.
	 */
	private static int[] secondStream;
	/**
	 * Move-to-front indexes after run decoding, later overwritten in place with the bytes of the
	 * inverse transform.
	 */
	private static int[] bwtBuffer;

	/**
	 * Set only when a decoded block contains the "B|A" marker; otherwise it stays null.
	 */
	private static String decodedText;

	/**
	 * Each byte is mapped to 0..255, so -1 becomes 255; the result is the text decompressBlock
	 * stored, or null for empty input, a failed decode or a block without the marker.
	 */
	public static String VEDecompressHardtackCodeArrayArray(byte[] data, int ArraySize) {

		
		int[] b = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			if (data[i] < 0)
				b[i] = data[i] & 0xff;
			else
				b[i] = data[i];
		}

		int temp = b.length;
		// Cleared first so that a result left by an earlier call is never returned.
		decodedText = null;
		if (temp > 0) {
			decompressBlock(b, temp);
			if (decodedText != null) {
				return decodedText;
			}
		}
		return null;
	}

	/**
	 * Maps a model position returned by decodeSymbol to the symbol currently kept there; positions
	 * change as updateModel reorders symbols.
	 */
	private static int getSymbol(StatisticModel statModel, int b) {
		if (b > statModel.maxSymbol + 1) {
			System.out.println("***** OutOfIndex StatisticModel Symbol Table ****\n");
		}
		return statModel.positionSymbols[b];
	}

	// reads a variable-length integer in 7-bit groups; a byte below 128 ends it
	// returns -1 if the input ends before the integer is complete
	private static int readVarInt(int[] inputData) {

		int b = 0;
		int bc;
		// Groups come most significant first: the values 0x81 then 0x05 give 1, then 5 + (1 << 7)
		// = 133.
		do {
			if (readPos >= inputData.length) {
				return -1;
			}
			bc = inputData[readPos];
			int x = inputData[readPos++];
			if (inputData[readPos - 1] < 128/* 0x80 */) {
				b = x + (b << 7);
			} else {
				b = (b << 7) + x - 128/* 0x80 */;
			}

		} while (bc >= 128);
		return b;
	}

	/**
	 * Header slots: 1 must be positive and is the primary index, 2 and 5 are the alphabet sizes, 3
	 * and 6 the symbol counts, and 4 and 7 the byte lengths of the two coded blocks that follow.
	 * Slot 0 only has to be positive and is later replaced by the decoded length. The return value
	 * is always 0; the outcome is reported through decodedText.
	 */
	private static int decompressBlock(int[] inputBuffer, int inputBuffer2) {
		int count;
		int[] bwtHead = new int[8];
		try {
			final Integer actLen = inputBuffer2;
			readPos = 0;
			int i = 0;
			int[] opts1;
			int[] opts2;

			StatisticModel model1Adaptive = new StatisticModel();
			StatisticModel model2Adaptive = new StatisticModel();
			opts1 = new int[18];
			opts2 = new int[18];
			Arrays.fill(opts1, 0);
			Arrays.fill(opts2, 0);

			Arrays.fill(bwtHead, 0);

			bwtHead[0] = readVarInt(inputBuffer);

			if (bwtHead[0] > 0) {
				bwtHead[1] = readVarInt(inputBuffer);
				if (bwtHead[1] > 0) {
					bwtHead[2] = readVarInt(inputBuffer);
					bwtHead[3] = readVarInt(inputBuffer);
					bwtHead[4] = readVarInt(inputBuffer);
					bwtHead[5] = readVarInt(inputBuffer);
					bwtHead[6] = readVarInt(inputBuffer);
					bwtHead[7] = readVarInt(inputBuffer);

					// Keeps counts non-negative, requires an alphabet whenever symbols are
					// expected, and adds in long so that the two block lengths cannot overflow
					// before they are compared with the unread input.
					if (bwtHead[2] >= 0 && bwtHead[2] < Integer.MAX_VALUE / 2
							&& bwtHead[3] >= 0 && bwtHead[3] <= Integer.MAX_VALUE / 2
							&& bwtHead[4] >= 0
							&& bwtHead[5] >= 0 && bwtHead[5] < Integer.MAX_VALUE / 2
							&& bwtHead[6] >= 0 && bwtHead[6] <= Integer.MAX_VALUE / 2
							&& bwtHead[7] >= 0
							&& (bwtHead[3] == 0 || bwtHead[2] > 0)
							&& (bwtHead[6] == 0 || bwtHead[5] > 0)
							&& (long) bwtHead[4] + bwtHead[7] <= actLen - readPos) {
						// both coded blocks fit into the input
						int[] curBlock = new int[bwtHead[4]];
						int[] curBlock2 = new int[bwtHead[7]];
						for (i = 0; i < bwtHead[4]; i++) {
							curBlock[i] = inputBuffer[readPos];
							readPos++;
						}
						for (i = 0; i < bwtHead[7]; i++) {
							curBlock2[i] = inputBuffer[readPos];
							readPos++;
						}

						// decodeValue must run after the reset so that the code register holds the
						// first 16 bits of curBlock.
						initParams(opts1, bwtHead[3], bwtHead[2]);
						initModel(model1Adaptive, bwtHead[2], 0x7f);
						// Slot 17 limits readBit to this block's bytes.
						opts1[17] = bwtHead[4];
						resetModel(model1Adaptive);
						resetBitState(opts1);
						decodeValue(opts1, curBlock);
						firstStream = new int[2 * opts1[0]];
						count = 0;
						int allocated = 2 * opts1[0];
						if (opts1[0] > 0) {
							do {
								// Each pass decodes a position, stores the symbol found there, and
								// only then updates the model, because updateModel may move that
								// symbol to another position.
								int symbol = decodeSymbol(opts1, model1Adaptive, curBlock);
								int stats = getSymbol(model1Adaptive, symbol);

								if (opts1[15] >= allocated) {
									int[] oldarr = Arrays.copyOf(firstStream, allocated);
									allocated <<= 1;
									firstStream = new int[allocated];
									firstStream = Arrays.copyOf(oldarr, allocated);
								}
								firstStream[(opts1[15])++] = stats;

								updateModel(model1Adaptive, symbol);
								count++;
							} while (count < opts1[0]);
						}

						// count is the number of first-stream symbols actually stored.
						count = opts1[15];
						releaseModel(model1Adaptive);

						// The second stream is decoded only when it has symbols; its model uses
						// the larger frequency limit 0x3fff.
						if (bwtHead[6] > 0) {
							initParams(opts2, bwtHead[6], bwtHead[5]);
							initModel(model2Adaptive, bwtHead[5], 0x3fff);
							opts2[17] = bwtHead[7];
							resetModel(model2Adaptive);
							resetBitState(opts2);
							decodeValue(opts2, curBlock2);
							secondStream = new int[2 * opts2[0]];
							int decoded = 0;
							allocated = 2 * opts2[0];
							if (opts2[0] > 0) {
								do {
									int symbol = decodeSymbol(opts2, model2Adaptive, curBlock2);

									int stats = getSymbol(model2Adaptive, symbol);
									if (opts2[15] >= allocated) {
										int[] oldarr = Arrays.copyOf(secondStream, allocated);
										allocated <<= 1;
										secondStream = new int[allocated];
										secondStream = Arrays.copyOf(oldarr, allocated);
									}
									secondStream[(opts2[15])++] = stats;

									updateModel(model2Adaptive, symbol);
									decoded++;
								} while (decoded < opts2[0]);
							}

							releaseModel(model2Adaptive);
						}

						// Merge: a nonzero first-stream value v stands for v - 1, while 0 takes
						// the next second-stream value s as s + bwtHead[2] - 1; with bwtHead[2] =
						// 10, s = 3 yields 12. If the second stream runs out, the block ends with
						// no output.
						int sk = bwtHead[2];
						// secondStream

						int ss = 0;
						// firstStream
						for (int u = 0; u < count; u++) {
							if (firstStream[u] != 0)
								firstStream[u] -= 1;
							else {
								if (secondStream == null || ss >= opts2[15]) {
									firstStream = null;
									secondStream = null;
									return 0;
								}
								firstStream[u] = secondStream[ss++] + sk - 1;
							}
						}

						// Starts at twice the merged count and doubles whenever a write would pass
						// the end.
						allocated = 2 * count;
						bwtBuffer = new int[allocated];
						int temp;
						int written = 0;
						if (count > 0) {
							int pos = 0;
							decode: do {
								temp = firstStream[pos];
								if (firstStream[pos] == 0 || temp == 1) {
									// a run of zeros, its length written in bijective base 2 with the symbols 0 and 1
									int runLength = 0;
									// The first symbol is the most significant digit, so the pair
									// 0, 1 gives 1 * 2 + 2 = 4 zeros.
									do {
										runLength <<= 1;
										if (temp == 0) {
											runLength += 1;
										} else if (temp == 1) {
											runLength += 2;
										}
										if (++pos >= count) {
											break;
										}
										temp = firstStream[pos];
									} while (firstStream[pos] == 0 || temp == 1);
									// The scan stopped on the first value after the run, so pos
									// steps back and the later pos += 1 resumes there; at the end
									// of input it lands on count and the loop ends.
									pos -= 1;

									if (runLength <= 0) {
										pos += 1;
										continue;
									}
									for (int k = 0; k < runLength; k++) {
										if (written >= allocated) {
											int[] oldarr = Arrays.copyOf(bwtBuffer, allocated);

											allocated = 2 * allocated;

											bwtBuffer = new int[allocated];
											for (int j = 0; j < oldarr.length; j++) {
												bwtBuffer[j] = oldarr[j];
											}
										}
										if (bwtBuffer == null) {
											written = -5;
											break decode;
										} else {
											bwtBuffer[(written++)] = 0;
										}
									}
									pos += 1;
								} else if (temp >= 255) {
									// A value of 255 or more consumes the value after it: nonzero
									// writes -1 and zero writes -2, which the move-to-front step
									// turns into indexes 255 and 254. If no value follows, the
									// block fails.
									pos += 1;
									if (pos >= count) {
										written = -5;
										break decode;
									}
									if (firstStream[pos] != 0) {
										if (written >= allocated) {
											int[] oldarr = Arrays.copyOf(bwtBuffer, allocated);

											allocated = 2 * allocated;

											bwtBuffer = new int[allocated];
											for (int j = 0; j < oldarr.length; j++) {
												bwtBuffer[j] = oldarr[j];
											}
										}
										if (bwtBuffer == null) {
											written = -5;
											break decode;
										} else {
											bwtBuffer[(written++)] = -1;
										}
									} else {
										if (written >= allocated) {
											int[] oldarr = Arrays.copyOf(bwtBuffer, allocated);
											allocated = 2 * allocated;
											bwtBuffer = new int[allocated];
											for (int j = 0; j < oldarr.length; j++) {
												bwtBuffer[j] = oldarr[j];
											}
										}
										if (bwtBuffer == null) {
											written = -5;
											break decode;
										} else {
											bwtBuffer[(written++)] = -2;
										}
									}
									pos += 1;
								} else {
									// The remaining values 2..254 become move-to-front indexes
									// 1..253.
									temp -= 1;
									if (written >= allocated) {
										int[] oldarr = Arrays.copyOf(bwtBuffer, allocated);

										allocated = 2 * allocated;

										bwtBuffer = new int[allocated];
										for (int j = 0; j < oldarr.length; j++) {
											bwtBuffer[j] = oldarr[j];
										}
									}
									if (bwtBuffer == null) {
										written = -5;
										break decode;
									} else {
										bwtBuffer[(written++)] = temp;
									}
									pos += 1;
								}
							} while (pos < count);
						}
						// -5 marks failure from any branch above; on success bwtHead[0] becomes
						// the decoded length used by the inverse transform.
						count = written;
						bwtHead[0] = count;
						
						if (count == -5) {
							if (firstStream != null)
								firstStream = null;

							if (secondStream != null)
								secondStream = null;

						} else {

							// Move-to-front table, starting as the identity on 0..255.
							int[] outputArr = new int[0x100];
							for (i = 0; i < 0x100; i++)
								outputArr[i] = i;

							// inverse move-to-front; a decoded symbol moves to position 1
							if (count > 0) {
								// second mirrors outputArr[1] so the index 1 case can swap the
								// first two entries.
								int second = outputArr[1];
								i = 0;
								do {
									temp = bwtBuffer[i];
									if (temp == -1) {
										temp = 255;
									} else if (temp == -2) {
										temp = 254;
									}
									bwtBuffer[i] = outputArr[temp];
									// Index 0 leaves the table unchanged, and index 1 swaps
									// entries 0 and 1.
									if (temp <= 1) {
										if (temp == 1) {
											int first = outputArr[0];
											outputArr[1] = outputArr[0];
											outputArr[0] = second;
											second = first;
										}
									} else {
										// Larger indexes shift entries 1..temp-1 up one place;
										// index 3 on a, b, c, d decodes d and leaves a, d, b, c.
										int shifts = temp - 1;
										do {
											outputArr[temp] = outputArr[temp - 1];
											temp--;
										} while (--shifts != 0);
										second = bwtBuffer[i];
										outputArr[1] = bwtBuffer[i];
									}
								} while (++i < count);
							}

							int length = bwtHead[0];
							int primaryIndex = bwtHead[1];
							// The primary index must fall inside the block.
							if (primaryIndex >= length) {
								firstStream = null;
								secondStream = null;
								return 0;
							}
							// One extra row holds the end marker, and stored values are shifted up
							// by one so that 0 is free for it.
							int limitPos = length + 1;
							int[] arrayParam = new int[limitPos * 4];
							for (int k = length; k > 0; k--) {
								arrayParam[k] = bwtBuffer[k - 1] + 1;
							}

							// symbol 0 marks the end of the block at the primary index
							int index = primaryIndex + 1;
							// The value displaced from the primary index moves to row 0, so every
							// value still appears exactly once.
							arrayParam[0] = arrayParam[index];
							arrayParam[index] = 0;

							// Counts per value; 0x404 slots cover the values 0..256.
							int[] tempBuffer = new int[0x404];
							int[] links = new int[limitPos << 2];
							int[] arrayParam3 = new int[0x404];

							for (int k = 0; k < limitPos; k++) {
								tempBuffer[arrayParam[k]] += 1;
							}

							// Prefix sums give the first sorted row of each value, so after the
							// next loop links[k] is the sorted rank of row k, with equal values
							// kept in row order.
							arrayParam3[0] = 0;
							for (int k = 0; k < 0x100; k++) {
								arrayParam3[k + 1] = arrayParam3[k] + tempBuffer[k];
							}

							for (int k = 0; k < limitPos; k++) {
								links[k] = arrayParam3[arrayParam[k]];
								arrayParam3[arrayParam[k]] += 1;
							}

							// inverse BWT, filling the output from the end
							int outPos = length;
							// Step 1 starts on the end-marker row and writes nothing; each later
							// step writes the current row's value less one into the next slot
							// down, so the last step writes bwtBuffer[0]. Overwriting bwtBuffer
							// here works because its values were already copied into arrayParam.
							for (int step = 1; step <= limitPos; step++) {
								if (step > 1) {
									bwtBuffer[outPos] = (arrayParam[index] & 0x000000ff) - 1;
								}
								index = links[index];
								outPos--;
							}

							// Each value 0..255 becomes one char, and encoding those chars as
							// ISO-8859-1 gives back the original bytes, which are then read as
							// EUC-KR.
							char[] tempString = new char[bwtHead[0]];
							for (i = 0; i < bwtHead[0]; i++) {
								tempString[i] = (char) bwtBuffer[i];
							}

							String buffer = new String(tempString);
							String buffer2 = new String(buffer.getBytes("iso-8859-1"), "euc-kr");
							// The text is kept only when it contains "B|A"; the printed lines just
							// report which case occurred.
							int loc = buffer2.indexOf("B|A");
							if (loc == -1) {
								System.out.println("reverseBwtTransform 실패!");
							} else {
								System.out.println("reverseBwtTransform 성공!");
								decodedText = buffer2;
							}

							if (firstStream != null)
								firstStream = null;
						}
						// Clearing the static streams after each block leaves nothing for the next
						// call to read.
						if (secondStream != null)
							secondStream = null;

						return 0;
					}
				}
			}

		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();

		}
		// Reached on header or bounds failures and on encoding errors, leaving decodedText null.
		return 0;
	}

	/**
	 * Arithmetic decoding with 16-bit registers: option[7] is low, option[8] is high and
	 * option[10] is the code value. The scaled target u is located by a linear scan for the
	 * position k with cumFreqs[k] <= u < cumFreqs[k-1], since cumFreqs falls as position rises.
	 * The method returns the 1-based position k, not a symbol.
	 */
	private static int decodeSymbol(int[] option, StatisticModel model, int[] codeBuffer) {

		// std is the range width, at most 0x10000, so std * cumFreqs fits in an int while
		// totalFreq stays below 0x8000.
		int std = option[8] - option[7] + 1;
		int u = (((option[10] - option[7]) + 1) * model.totalFreq - 1) / std;
		int j = 1;
		int k = j;
		if (model.cumFreqs[1] > u) {

			do {
				j += 1;
			} while (model.cumFreqs[j] > u);
			k = j;
		}
		option[8] = option[7] + std * model.cumFreqs[k - 1] / model.totalFreq - 1;
		option[7] = option[7] + std * model.cumFreqs[j] / model.totalFreq;
		do {
			// While the range lies in the lower half, both bounds and the code double and take a
			// new bit. A range in the upper half first drops HALF, and one inside
			// FIRST_QTR..THIRD_QTR drops FIRST_QTR. Any other range ends the loop.
			while (option[8] < option[5]) {
				option[8] = option[8] * 2 + 1;
				option[7] <<= 1;
				option[10] = option[10] * 2 + readBit(option, codeBuffer);
			}
			int offset;
			if (option[7] >= option[5]) {
				offset = option[5];
			} else {
				if (option[7] < option[4] || option[8] >= option[6]) {
					break;
				}
				offset = option[4];
			}
			option[10] -= offset;
			option[7] = option[7] - offset;
			option[8] = option[8] - offset;
			option[8] = option[8] * 2 + 1;
			option[7] <<= 1;
			option[10] = option[10] * 2 + readBit(option, codeBuffer);
		} while (true);
		return k;
	}

	/**
	 * Loads CODE_BITS (16) bits into the code register, first bit most significant, and opens the
	 * full range from low 0 to high 0xffff.
	 */
	private static int decodeValue(int[] option, int[] codeBuffer) {

		int mod;
		int bitCount;
		int j = 0;
		bitCount = option[2];
		option[10] = 0;
		if (bitCount > 0) {
			do {
				mod = option[10];
				j += 1;
				mod = mod * 2 + readBit(option, codeBuffer);
				option[10] = mod;
			} while (j < option[2]);
		}
		option[7] = 0;
		mod = option[3];
		option[8] = mod;

		return mod;
	}

	/**
	 * Puts symbol i at position i + 1 with frequency 1, so cumFreqs[i] counts the positions above
	 * i; for maxSymbol 3, cumFreqs is 3, 2, 1, 0 and totalFreq is 3. freqs[0] becomes freqLimit +
	 * 1 and serves as a sentinel that ends the search in updateModel.
	 */
	private static StatisticModel resetModel(StatisticModel statModel) {
		for (int i = 0; i < statModel.maxSymbol; i++) {
			int k = i + 1;
			statModel.symbolPositions[i] = k;
			statModel.positionSymbols[k] = i;
		}
		for (int i = 0; i <= statModel.maxSymbol; i++) {
			int k2 = statModel.maxSymbol & 0xffff;
			statModel.freqs[i] = 1;
			statModel.cumFreqs[i] = k2 - i;
		}
		statModel.freqs[0] = (statModel.freqLimit & 0xffff) + 1;
		statModel.totalFreq = statModel.cumFreqs[0];

		return statModel;
	}

	// statistical memory structure
	private static void initModel(StatisticModel statModel, int SymbolNumber, int freqLimit) {
		statModel.freqLimit = freqLimit;
		statModel.maxSymbol = SymbolNumber;
		statModel.increment = 1;
		statModel.totalFreq = 0;
		int size = (SymbolNumber + 1) * 0x2;

		statModel.cumFreqs = new int[size];
		statModel.freqs = new int[size];
		statModel.symbolPositions = new int[SymbolNumber + 1];
		statModel.positionSymbols = new int[SymbolNumber + 1];
		Arrays.fill(statModel.cumFreqs, 0);
		Arrays.fill(statModel.freqs, 0);
		Arrays.fill(statModel.symbolPositions, 0);
		Arrays.fill(statModel.positionSymbols, 0);

		resetModel(statModel);
	}

	// arithmetic decoder state setup
	private static int[] initParams(int[] optionParams, int inputLen, int maxSymbol) {

		// number of symbols to decode
		optionParams[0] = inputLen;
		// max symbol
		optionParams[1] = maxSymbol;
		// CODE_BITS
		optionParams[2] = 16;

		// TOP_VALUE
		optionParams[3] = 0xffff;

		// FIRST_QTR
		optionParams[4] = 0x4000;

		// HALF
		optionParams[5] = 0x8000;

		// THIRD_QTR;
		optionParams[6] = 0xC000;

		optionParams[7] = 0;

		optionParams[8] = 0;

		optionParams[9] = 0;

		optionParams[10] = 0;

		optionParams[11] = 0;

		optionParams[12] = 0;

		optionParams[13] = 0;

		optionParams[14] = 0;

		// output index
		optionParams[15] = 0;

		// input buffer read index
		optionParams[16] = 0;

		// input buffer length
		optionParams[17] = 0;

		return optionParams;
	}

	// bit processing
	private static int readBit(int[] option, int[] codeBuffer) {
		// Slot 11 holds the current byte, 12 its unread bits, 16 the read index, 17 the block
		// length and 13 the reads past the end. Bits are taken least significant first. Past the
		// end, the byte has already been shifted down to 0, so every further bit is 0. After more
		// than CODE_BITS - 2 such reloads, 0 is returned directly.
		if (option[12] != 0) {
			int temp = option[11];
			option[11] >>= 1;
			option[12] -= 1;
			return (temp & 0x01);
		} else {
			if (option[16] < option[17]) {
				option[11] = codeBuffer[option[16]];
				option[16] += 1;
				option[12] = 0x08;
				int temp = option[11];
				option[11] >>= 1;
				option[12] -= 1;
				return (temp & 0x01);
			} else {
				option[13] += 1;
				if (option[13] > (option[2] - 2))
					return 0;
				option[12] = 0x08;
				int temp = option[11];
				option[11] >>= 1;
				option[12] -= 1;
				return (temp & 0x01);
			}
		}
	}

	/**
	 * The model must pass through initModel again before any other call uses it.
	 */
	private static void releaseModel(StatisticModel statModel) {
		statModel.cumFreqs = null;
		statModel.freqs = null;
		statModel.symbolPositions = null;
		statModel.positionSymbols = null;
	}

	/**
	 * symbol is a position from decodeSymbol. When the next increment would reach freqLimit, every
	 * frequency is halved (rounding up), and cumFreqs[i] is rebuilt as the sum of the frequencies
	 * above position i.
	 */
	private static int[] updateModel(StatisticModel mod, int symbol) {
		if (mod.increment + mod.totalFreq >= mod.freqLimit) {
			int counter = mod.maxSymbol;
			if (mod.maxSymbol >= 0) {
				int sums = 0;
				do {
					mod.freqs[counter] = (mod.freqs[counter] + 1) / 0x2;
					mod.cumFreqs[counter] = sums;
					sums += mod.freqs[counter];
					counter--;

				} while (counter >= 0);
			}

			mod.freqs[0] = (mod.freqLimit & 0xffff) + 1;
		}
		int newCum = symbol;
		// Finds the lowest position with the same frequency and swaps the symbols there, so
		// frequencies never rise with position; freqs 9, 3, 2, 2 updating position 3 move to
		// position 2 and become 9, 3, 3, 2.
		if (mod.freqs[newCum] + mod.increment > mod.freqs[newCum - 1]) {
			do {
				newCum -= 1;
			} while (mod.freqs[newCum] + mod.increment > mod.freqs[newCum - 1]);
		}

		int i;
		if (newCum < symbol) {
			i = mod.positionSymbols[symbol];
			int t = mod.positionSymbols[newCum];

			mod.positionSymbols[newCum] = i;
			mod.positionSymbols[symbol] = t;
			mod.symbolPositions[t] = symbol;
			mod.symbolPositions[i] = newCum;
		}

		mod.freqs[newCum] = (mod.freqs[newCum] + (mod.increment & 0xffff));

		while (newCum > 0) {
			newCum -= 1;
			mod.cumFreqs[newCum] = (mod.cumFreqs[newCum] + (mod.increment & 0xffff));
		}

		mod.totalFreq = mod.cumFreqs[0];

		return mod.cumFreqs;
	}

	/**
	 * Clears the bit counters so that the first readBit loads a fresh byte.
	 */
	private static int[] resetBitState(int[] params) {
		params[12] = 0;
		params[13] = 0;
		return params;
	}

	public static void main(String[] args) {
	}
}
