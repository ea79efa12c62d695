/*
 * All reception state lives in one Receiver, whose stages call each other sample by sample.
 * Listener calls therefore come on the thread calling process, none or several per call. reset
 * swaps the whole Receiver at once. constellationFps is the only field meant to be set between
 * process calls.
 */
package lorvoro.sdr.javasdr;

/**
 * RDS physical and block layers of the WFM demodulator: takes the FM discriminator output (the
 * composite MPX signal) and reports sync, PI, blocks, error rate and constellation points through
 * the demodulator filter's parameter indices.
 * <p>
 * The 57 kHz subcarrier is mixed to baseband, low-passed in two decimating FIR stages and
 * resampled to 16 samples per bit; a Costas loop recovers the carrier phase, a biphase matched
 * filter gives one symbol per bit, its timing taken at the strongest of the 16 sampling phases.
 * Symbols are decoded differentially; blocks are found by their offset words (sync after three
 * blocks in order), one- and two-bit bursts are corrected once in sync.
 */
final class RdsDemodulator {

	/**
	 * Receives what SDRFilter_Demodulator handles: onParam with its PARAM_RDS_SYNC, PARAM_RDS_PI,
	 * PARAM_RDS_BCD and PARAM_RDS_ERR_PER_SEC; onArray with its PARAM_RDS_DEBUG_CONST.
	 */
	interface Listener {
		void onParam(int param, long valLong, long valLong2);

		void onArray(int param, int[] array, int filled);
	}


	private static final double BIT_RATE = 1187.5;
	/** Samples per bit after resampling, 8 per biphase half. */
	private static final int SPB = 16;
	/** Blocks counted for each error rate report: 46 blocks of 26 bits last about one second. */
	private static final int BLOCKS_PER_REPORT = 46;
	/** Offset words of blocks A, B, C, D, then C' (C of version B groups). */
	private static final int[] OFFSETS = { 0x0FC, 0x198, 0x168, 0x1B4, 0x350 };
	/**
	 * Error pattern by syndrome, for the one- and two-bit bursts of the 26-bit block (a wrong symbol
	 * makes two wrong bits after differential decoding); 0 where none.
	 */
	private static final int[] CORRECTIONS = new int[1024];
	static {
		// Works because the syndrome is linear: a block with error e has syndrome offset ^
		// syndrome(e). Where two patterns share a syndrome, the one written last stays. Syndromes
		// no pattern reaches stay 0, meaning uncorrectable.
		for (int i = 25; i >= 0; i--) {
			CORRECTIONS[syndrome(1 << i)] = 1 << i;
			if (i < 25) {
				CORRECTIONS[syndrome(3 << i)] = 3 << i;
			}
		}
	}

	private final Listener listener;
	private final long sampleRate;
	/**
	 * Volatile, so a value set on another thread reaches process without locking.
	 */
	private volatile int constellationFps;
	private Receiver receiver;

	/**
	 * @param sampleRate rate of the MPX samples given to process
	 */
	RdsDemodulator(long sampleRate, Listener listener) {
		this.sampleRate = sampleRate;
		this.listener = listener;
		receiver = new Receiver();
	}

	/**
	 * @param mpx FM discriminator output, proportional to the instantaneous frequency (any scale)
	 */
	void process(float[] mpx, int count) {
		receiver.process(mpx, count);
	}

	/**
	 * PLL reset: retune, width or mode change. Sync, when held, is reported lost, and the PI of
	 * the next station is reported even when it is the same.
	 */
	void reset() {
		if (receiver.synced) {
			listener.onParam(SDRFilter_Demodulator.PARAM_RDS_SYNC, 0, 0);
		}
		receiver = new Receiver();
	}

	/**
	 * Constellation frames per second; 0 sends none.
	 */
	void setConstellationFps(int fps) {
		constellationFps = fps;
	}

	/**
	 * The checkword of a block without offset: info * x^10 modulo x^10+x^8+x^7+x^5+x^4+x^3+1.
	 */
	private static int checkword(int info) {
		int reg = 0;
		for (int i = 15; i >= 0; i--) {
			// Shifts the 16 info bits in from the top. 0x1B9 is the generator without its x^10
			// term, which the feedback from bit 9 stands for, and the mask keeps the 10-bit
			// remainder.
			final int feedback = ((reg >> 9) ^ (info >> i)) & 1;
			reg = (reg << 1) & 0x3FF;
			if (feedback != 0) {
				reg ^= 0x1B9;
			}
		}
		return reg;
	}

	/**
	 * The offset word a 26-bit block carries when it holds no error.
	 */
	private static int syndrome(int block) {
		// The top 16 bits are the information and the low 10 the sent checkword plus offset.
		// XORing the recomputed checkword leaves the offset, or offset ^ syndrome(error) when bits
		// are wrong.
		return checkword(block >>> 10) ^ (block & 0x3FF);
	}

	/** Complex FIR filter; the output is computed on demand, so decimation costs nothing extra. */
	private static final class Fir {
		private final float[] taps, re, im;
		private int pos;
		float outRe, outIm;

		Fir(float[] taps) {
			this.taps = taps;
			// Each sample is stored twice, n apart, so filter reads taps.length contiguous entries
			// from pos without wrapping.
			re = new float[2 * taps.length];
			im = new float[2 * taps.length];
		}

		void put(float i, float q) {
			final int n = taps.length;
			// pos walks backwards, so re[pos] is always the newest sample and taps[0] weighs it.
			pos = pos == 0 ? n - 1 : pos - 1;
			re[pos] = re[pos + n] = i;
			im[pos] = im[pos + n] = q;
		}

		void filter() {
			float sr = 0, si = 0;
			for (int k = 0, p = pos; k < taps.length; k++, p++) {
				sr += taps[k] * re[p];
				si += taps[k] * im[p];
			}
			outRe = sr;
			outIm = si;
		}
	}

	/** All the state of one reception, replaced on reset. */
	private final class Receiver {
		// mixer: 57 kHz phasor and its step per sample
		private double ncoRe = 1, ncoIm = 0;
		private final double stepRe = Math.cos(2 * Math.PI * 57000 / sampleRate), stepIm = Math.sin(2 * Math.PI * 57000 / sampleRate);
		// stage 1 to about 32 kHz, stage 2 to the RDS band
		private final int decimation = (int) Math.max(1, Math.round(sampleRate / 32000.0));
		private final double rate1 = (double) sampleRate / decimation;
		private final Fir fir1 = new Fir(EngineNode.lowpassTaps(8 * decimation, 6000, sampleRate));
		private final Fir fir2 = new Fir(EngineNode.lowpassTaps(2 * (int) (rate1 / 1000) + 1, 2800, rate1));
		private int decimationCount;
		// linear resampler to SPB samples per bit
		private final double resampleStep = rate1 / (BIT_RATE * SPB);
		private double resamplePos;
		private float prevRe, prevIm;
		// Costas loop
		private double phase, frequency, power = 1e-20;
		// biphase matched filter and symbol timing
		private final float[] ringI = new float[SPB], ringQ = new float[SPB], energy = new float[SPB];
		private int ringPos, sampleIndex, bestIndex, sinceSymbol;
		private boolean lastSymbol;
		// constellation
		private double amplitude = 1e-20;
		private int[] points;
		private int filled;
		// block layer
		private int shift, bitIndex, blockIndex, blockBits, okMask, pi = -1, piCandidate = -1;
		private final int[] candidates = new int[26], candidateNext = new int[26], group = new int[4];
		private boolean synced;
		private long errorHistory;
		private int reportBlocks, reportOk;

		void process(float[] mpx, int count) {
			for (int n = 0; n < count; n++) {
				final float x = mpx[n];
				// Multiplying by the conjugate of the phasor (re, -im) moves the 57 kHz subcarrier
				// to 0 Hz.
				fir1.put((float) (x * ncoRe), (float) (-x * ncoIm));
				final double re = ncoRe * stepRe - ncoIm * stepIm;
				ncoIm = ncoRe * stepIm + ncoIm * stepRe;
				ncoRe = re;
				// Stage 1 is fed every sample but computed only on every decimation-th one; stage
				// 2 runs at rate1.
				if (++decimationCount == decimation) {
					decimationCount = 0;
					fir1.filter();
					fir2.put(fir1.outRe, fir1.outIm);
					fir2.filter();
					resample(fir2.outRe, fir2.outIm);
				}
			}
			// Repeated complex products let the phasor's magnitude drift from 1 by rounding;
			// renormalizing once per call keeps the mixer gain fixed.
			final double norm = 1 / Math.sqrt(ncoRe * ncoRe + ncoIm * ncoIm);
			ncoRe *= norm;
			ncoIm *= norm;
		}

		private void resample(float re, float im) {
			// Interpolates at t in [0, 1] between the previous and current stage-2 outputs;
			// subtracting 1 carries the remaining fraction into the next interval.
			while (resamplePos <= 1) {
				final float t = (float) resamplePos;
				sample(prevRe + (re - prevRe) * t, prevIm + (im - prevIm) * t);
				resamplePos += resampleStep;
			}
			resamplePos -= 1;
			prevRe = re;
			prevIm = im;
		}

		private void sample(float re, float im) {
			// Costas loop: the carrier phase that puts the biphase signal on I
			final double c = Math.cos(phase), s = Math.sin(phase);
			final float i = (float) (re * c + im * s), q = (float) (im * c - re * s);
			power += (i * i + q * q - power) * 0.002;
			final double error = Math.max(-1, Math.min(1, i * q / power));
			// Second-order loop: frequency integrates the error, and phase adds that frequency
			// plus a proportional term.
			frequency += 2e-5 * error;
			phase += frequency + 0.008 * error;
			if (phase > Math.PI) {
				phase -= 2 * Math.PI;
			} else if (phase < -Math.PI) {
				phase += 2 * Math.PI;
			}
			// matched filter: first half of the bit minus second half
			ringI[ringPos] = i;
			ringQ[ringPos] = q;
			// After the step, ringPos points at the oldest sample, so k < 8 adds the older half
			// bit and the rest subtracts the newer half.
			ringPos = (ringPos + 1) % SPB;
			float yi = 0, yq = 0;
			for (int k = 0; k < SPB; k++) {
				final int p = (ringPos + k) % SPB;
				if (k < SPB / 2) {
					yi += ringI[p];
					yq += ringQ[p];
				} else {
					yi -= ringI[p];
					yq -= ringQ[p];
				}
			}
			// timing: each of the 16 phases keeps its mean energy, the strongest gives the symbols; a
			// symbol is due there once half a bit has passed since the last one, so the best phase
			// may move either way across the wrap without losing or repeating a symbol
			energy[sampleIndex] += (yi * yi + yq * yq - energy[sampleIndex]) / 64;
			if (energy[sampleIndex] > energy[bestIndex]) {
				bestIndex = sampleIndex;
			}
			if (sampleIndex == bestIndex && sinceSymbol >= SPB / 2) {
				sinceSymbol = 0;
				symbol(yi, yq);
			}
			sinceSymbol++;
			sampleIndex = (sampleIndex + 1) % SPB;
		}

		private void symbol(float yi, float yq) {
			// Read once so that one symbol never mixes two rates.
			final int fps = constellationFps;
			if (fps > 0) {
				amplitude += (Math.sqrt(yi * yi + yq * yq) - amplitude) * 0.02;
				if (points == null) {
					// Holds round(1187.5 / fps) symbols as I, Q pairs: at 10 fps, 119 symbols and
					// 238 ints. A new array is made for each frame, and the sent one is not
					// written again here.
					points = new int[2 * (int) Math.max(1, Math.round(BIT_RATE / fps))];
					filled = 0;
				}
				// The running mean amplitude (weight 0.02) maps to 16384, leaving headroom below
				// the 32767 clamp.
				final double scale = 16384 / amplitude;
				points[filled++] = (int) Math.max(-32767, Math.min(32767, yi * scale));
				points[filled++] = (int) Math.max(-32767, Math.min(32767, yq * scale));
				if (filled == points.length) {
					listener.onArray(SDRFilter_Demodulator.PARAM_RDS_DEBUG_CONST, points, filled);
					points = null;
				}
			}
			final boolean positive = yi >= 0;
			bit(positive != lastSymbol ? 1 : 0);
			lastSymbol = positive;
		}

		private void bit(int bit) {
			// Keeps the last 26 bits, one block.
			shift = ((shift << 1) | bit) & 0x3FFFFFF;
			if (synced) {
				if (++blockBits == 26) {
					blockBits = 0;
					block();
				}
				return;
			}
			// searching: at each of the 26 bit positions count the blocks found in order
			final int position = bitIndex;
			bitIndex = (bitIndex + 1) % 26;
			final int offset = offsetIndex(syndrome(shift));
			// Counts blocks found exactly 26 bits apart at this position in the order A, B, C, D,
			// A; any other offset restarts the count at 1, and no offset at 0. Example: A, B and C
			// reach 3, and candidateNext then says D.
			if (offset >= 0 && candidates[position] > 0 && offset == candidateNext[position]) {
				candidates[position]++;
			} else {
				candidates[position] = offset >= 0 ? 1 : 0;
			}
			candidateNext[position] = (offset + 1) & 3;
			if (candidates[position] == 3) {
				synced = true;
				// The expected block ends 26 bits on, since blockBits starts at 0.
				blockIndex = candidateNext[position];
				blockBits = 0;
				okMask = 0;
				errorHistory = 0;
				java.util.Arrays.fill(candidates, 0);
				listener.onParam(SDRFilter_Demodulator.PARAM_RDS_SYNC, 1, 0);
			}
			// While searching, one block per 26 bits is counted as lost, so the error report keeps
			// its pace of blocks due.
			if (position == 0) {
				count(false);
			}
		}

		private int offsetIndex(int syndrome) {
			for (int k = 0; k < OFFSETS.length; k++) {
				if (OFFSETS[k] == syndrome) {
					// C' takes the place of C in the group.
					return k == 4 ? 2 : k;
				}
			}
			return -1;
		}

		private void block() {
			final int syndrome = syndrome(shift);
			int block = shift;
			boolean ok = syndrome == OFFSETS[blockIndex] || blockIndex == 2 && syndrome == OFFSETS[4];
			if (!ok) {
				// By linearity, syndrome ^ expected offset is the syndrome of the error alone. The
				// table gives its burst, or 0 when there is none. XORing 0 leaves the block as
				// received, and it is not ok.
				int error = CORRECTIONS[syndrome ^ OFFSETS[blockIndex]];
				if (error == 0 && blockIndex == 2) {
					error = CORRECTIONS[syndrome ^ OFFSETS[4]];
				}
				block ^= error;
				ok = error != 0;
			}
			final int info = block >>> 10;
			group[blockIndex] = info;
			if (ok) {
				okMask |= 1 << blockIndex;
			}
			errorHistory = (errorHistory << 1) | (ok ? 0 : 1);
			count(ok);
			// a new PI is reported once two blocks A in a row carry it
			if (blockIndex == 0 && ok && info != pi) {
				if (info == piCandidate) {
					pi = info;
					listener.onParam(SDRFilter_Demodulator.PARAM_RDS_PI, pi, 0);
				}
				piCandidate = info;
			}
			if (blockIndex == 3) {
				// B, C and D in bits 0-15, 16-31 and 32-47; their validity in bits 0, 1 and 2. Without B
				// the group type is unknown and RDSDecoder drops the group.
				if ((okMask & 2) != 0) {
					// The info fields are 16 bits each, so the three do not overlap; okMask >> 1
					// drops the bit of A.
					listener.onParam(SDRFilter_Demodulator.PARAM_RDS_BCD, group[1] | (long) group[2] << 16 | (long) group[3] << 32, okMask >> 1);
				}
				okMask = 0;
			}
			blockIndex = (blockIndex + 1) & 3;
			// Sync is dropped when more than 30 of the last 50 blocks failed. The search restarts
			// at bitIndex 0 with candidates already cleared when sync was found.
			if (Long.bitCount(errorHistory & ((1L << 50) - 1)) > 30) {
				synced = false;
				bitIndex = 0;
				listener.onParam(SDRFilter_Demodulator.PARAM_RDS_SYNC, 0, 0);
			}
		}

		/**
		 * Block error rate: blocks lost or uncorrectable and blocks due, sent about once a second.
		 */
		private void count(boolean ok) {
			reportBlocks++;
			if (ok) {
				reportOk++;
			}
			if (reportBlocks == BLOCKS_PER_REPORT) {
				// The first value is blocks failed or lost, the second the blocks due, 46 each
				// time.
				listener.onParam(SDRFilter_Demodulator.PARAM_RDS_ERR_PER_SEC, reportBlocks - reportOk, reportBlocks);
				reportBlocks = reportOk = 0;
			}
		}
	}
}
