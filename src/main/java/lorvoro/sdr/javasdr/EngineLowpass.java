/*
 * Filters, resamples and measures one channel. An optional IIR biquad runs first, then the
 * resampler, whose taps are the normalised FIR or, in IIR mode, a single unit tap. Input and
 * output power accumulate until a tenth of a second of input has passed; then the SNR is
 * recomputed and sent through onParamChanged. While squelch is on, each output block is zeroed
 * whenever the last SNR is below the level.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * Engine side of SDRFilter_lowpass (type 5, type 4 alike): a FIR (taps, normalised here to unity
 * gain) or IIR biquad (a1, a2, b0, b1, b2 as SDRFilter_lowpass sends them) low-pass on complex or
 * real blocks, resampling from the input to the output rate. Every 100 ms it reports the SNR:
 * the power it passes relative to the power it gets, in dB times 1000 (0 when all of the band's
 * power is in the channel); with squelch on, output is muted while that is below the level.
 */
final class EngineLowpass extends EngineNode {
	private static final int PARAM_INRATE = 0;
	private static final int PARAM_OUTRATE = 1;
	private static final int PARAM_SQUELCH_LEVEL = 2;
	private static final int PARAM_SQUELCH_ENABLED = 3;
	private static final int PARAM_FLOAT_ARRAY_TAPS = 0;
	private static final int PARAM_FLOAT_ARRAY_IIR = 1;
	private static final int PARAM_SNR_VALUE = 0;
	private static final int SNR_MIN = -100000;

	private long inrate = 1, outrate = 1;
	private boolean iir, squelch;
	private int squelchLevel = SNR_MIN, snr = SNR_MIN;
	private final float[] biquad = new float[5];
	/**
	 * Biquad state per channel: x1, x2, y1, y2.
	 */
	private final double[][] state = new double[2][4];
	private final Resampler resampler = new Resampler();
	private final Block out = new Block();
	private float[] tmp = new float[0];
	private double powerIn, powerOut;
	private long samplesIn, samplesOut;

	EngineLowpass(SDRRunnerNative runner, SDRFilter filter) {
		super(runner, filter);
	}

	@Override
	void setParam(int index, long val1, long val2, Object obj) throws SDRException {
		switch (index) {
		case PARAM_INRATE:
			inrate = Math.max(1, val1);
			break;
		case PARAM_OUTRATE:
			outrate = Math.max(1, val1);
			break;
		case PARAM_SQUELCH_LEVEL:
			squelchLevel = (int) val1;
			break;
		case PARAM_SQUELCH_ENABLED:
			squelch = val1 != 0;
			break;
		default:
			throw wrongParameter(index);
		}
		// The step is input samples per output sample: 1024000 in and 256000 out give 4, one
		// output per four filtered positions.
		resampler.setStep((double) inrate / outrate);
	}

	@Override
	void setFloats(int index, float[] array, int size) throws SDRException {
		switch (index) {
		case PARAM_FLOAT_ARRAY_TAPS: {
			float[] t = new float[size];
			double sum = 0;
			for (int i = 0; i < size; i++)
				sum += array[i];
			for (int i = 0; i < size; i++)
				t[i] = (float) (array[i] / sum);
			resampler.setTaps(t);
			iir = false;
			break;
		}
		case PARAM_FLOAT_ARRAY_IIR:
			// Only the first five values are used, in the order a1, a2, b0, b1, b2 that process
			// reads.
			System.arraycopy(array, 0, biquad, 0, 5);
			// A single unit tap leaves the resampler only interpolating the biquad output.
			resampler.setTaps(new float[] { 1f });
			iir = true;
			break;
		default:
			throw wrongParameter(index);
		}
	}

	@Override
	void start() {
		resampler.reset();
		powerIn = powerOut = samplesIn = samplesOut = 0;
		// Until the first report, snr is at the minimum, so any squelch level above it mutes
		// output from the start.
		snr = SNR_MIN;
	}

	@Override
	Block process(Block in) throws SDRException {
		int ch = in.complex ? 2 : 1, len = in.count * ch;
		float[] src = in.data;
		if (iir) {
			if (tmp.length < len)
				tmp = new float[len];
			float a1 = biquad[0], a2 = biquad[1], b0 = biquad[2], b1 = biquad[3], b2 = biquad[4];
			for (int c = 0; c < ch; c++) {
				double[] s = state[c];
				for (int i = c; i < len; i += ch) {
					// Direct form I: s holds this channel's last two inputs and outputs, kept
					// across blocks, and the feedback terms are subtracted.
					double x = src[i], y = b0 * x + b1 * s[0] + b2 * s[1] - a1 * s[2] - a2 * s[3];
					s[1] = s[0];
					s[0] = x;
					s[3] = s[2];
					s[2] = y;
					tmp[i] = (float) y;
				}
			}
			src = tmp;
		}
		for (int i = 0; i < len; i++)
			powerIn += in.data[i] * in.data[i];
		samplesIn += in.count;
		resampler.run(src, in.count, in.complex, out);
		float[] o = out.data;
		int olen = out.count * ch;
		for (int i = 0; i < olen; i++)
			powerOut += o[i] * o[i];
		samplesOut += out.count;
		// inrate / 10 input samples is 100 ms. The check runs once per block, so at 1024000 Hz the
		// report comes at the first block end at or after 102400 samples.
		if (samplesIn >= inrate / 10) {
			// Mean output power over mean input power.
			double ratio = powerIn > 0 && samplesOut > 0 ? (powerOut / samplesOut) / (powerIn / samplesIn) : 0;
			// The result is dB times 1000: a ratio of 0.01 gives 10000 · -2 = -20000. No power at
			// all gives SNR_MIN.
			snr = ratio > 0 ? (int) Math.max(SNR_MIN, Math.round(10000 * Math.log10(ratio))) : SNR_MIN;
			powerIn = powerOut = samplesIn = samplesOut = 0;
			filter.onParamChanged(PARAM_SNR_VALUE, snr, 0, null);
		}
		// Muting follows the report, so a block that completes a period is judged by the fresh
		// value.
		if (squelch && snr < squelchLevel)
			java.util.Arrays.fill(o, 0, olen, 0f);
		return out;
	}
}
