/*
 * Turns complex baseband into real audio according to the mode: FM and NFM through a phase
 * discriminator, AM through a tracked envelope, and the sideband modes through sideband(). Rate,
 * filter size and mode changes rebuild the sideband filters in configure, and start clears per-run
 * state. Boost, PLL reset and the RDS constellation rate change in place without a rebuild. The
 * RDS decoder is created on the first WFM block and dropped whenever the sample rate changes.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * Engine side of SDRFilter_Demodulator (type 6): complex baseband in, real audio out at the same
 * rate. Modes by SDRRadio.MODULATION ordinal: WFM (75 kHz deviation, 50 us de-emphasis, the
 * discriminator output also goes to an RdsDemodulator), NFM (deviation half the filter size),
 * AM (envelope over its carrier; silent while squelched to zeros), USB and LSB (SDRRadio tunes
 * 600 Hz into the sideband; shifted back, decimated to about 16 kHz, one sideband kept by a
 * complex filter as wide as the filter size, up to 7 kHz) and CW (a 600 Hz tone for a carrier
 * at the VFO). SSB and CW have an AGC.
 */
final class EngineDemodulator extends EngineNode {
	private static final int FM = 0, NFM = 1, AM = 2, USB = 3, LSB = 4, CW = 5;
	private static final double SSB_OFFSET = 600, CW_TONE = 600, LOW_RATE = 16000;
	private static final double WFM_DEVIATION = 75000, DEEMPHASIS_S = 50e-6;

	/**
	 * These are the defaults until the filter sends its rate and size; the constructor's configure
	 * designs the first filters from them.
	 */
	private long rate = 256000, filterSize = 100000;
	private int mode = FM, rdsFps;
	private float boost = 1;
	private final Block out = new Block(), low = new Block(), side = new Block();
	// FM
	private float prevRe, prevIm, deemph;
	private float[] mpx = new float[0];
	private RdsDemodulator rds;
	// AM
	private double carrier = -1;
	// SSB and CW
	private final EngineDownconverter.Rotator shift = new EngineDownconverter.Rotator(), bfo = new EngineDownconverter.Rotator();
	private final Resampler decimator = new Resampler(), upsampler = new Resampler();
	private float[] sideRe, sideIm, hist = new float[0];
	private double agcPeak = 1e-3;

	EngineDemodulator(SDRRunnerNative runner, SDRFilter filter) {
		super(runner, filter);
		configure();
	}

	@Override
	void setParam(int index, long val1, long val2, Object obj) throws SDRException {
		switch (index) {
		case SDRFilter_Demodulator.PARAM_SAMPRATE:
			rate = Math.max(1, val1);
			// The decoder was built for the old rate, so it is dropped here and recreated on the
			// next WFM block.
			rds = null;
			break;
		case SDRFilter_Demodulator.PARAM_FILTER_SIZE:
			filterSize = val1;
			break;
		case SDRFilter_Demodulator.PARAM_TYPE:
			if (val1 < FM || val1 > CW)
				throw wrongParameter(index);
			mode = (int) val1;
			break;
		case SDRFilter_Demodulator.PARAM_PLL_RESET:
			deemph = 0;
			if (rds != null)
				rds.reset();
			// Returns instead of breaking, so the filters are not redesigned.
			return;
		case SDRFilter_Demodulator.PARAM_AUDIO_BOOST:
			// val1 is a percentage: 150 gives a gain of 1.5.
			boost = val1 / 100f;
			return;
		case SDRFilter_Demodulator.PARAM_RDS_CONST:
			rdsFps = (int) val1;
			if (rds != null)
				rds.setConstellationFps(rdsFps);
			return;
		default:
			throw wrongParameter(index);
		}
		configure();
	}

	private void configure() {
		// Decimation factor that brings the sideband path near 16 kHz. At 256000 Hz, d = 16 and
		// lowRate = 16000; at 240000 Hz, d = 15 and lowRate is again 16000; below 24000 Hz, d
		// stays 1.
		int d = (int) Math.max(1, Math.round(rate / LOW_RATE));
		// wa is the sideband width: the filter size, but at least 500 Hz and at most 44% of the
		// low rate (7040 Hz at 16000 Hz), which keeps the passband below that rate's Nyquist
		// limit.
		double lowRate = (double) rate / d, wa = Math.max(500, Math.min(filterSize, 0.44 * lowRate));
		// Anti-alias low-pass cutting at 42% of the low rate; its 16·d+1 taps grow with the
		// decimation factor.
		decimator.setTaps(lowpassTaps(16 * d + 1, 0.42 * lowRate, rate));
		decimator.setStep(d);
		upsampler.setStep(1.0 / d);
		// Passband edges after the shift: USB keeps 100..wa, LSB keeps -wa..-100, and any other
		// mode (CW) keeps -400..400 Hz.
		double lo = mode == USB ? 100 : mode == LSB ? -wa : -400, hi = mode == USB ? wa : mode == LSB ? -100 : 400;
		float[] lp = lowpassTaps(127, (hi - lo) / 2, lowRate);
		sideRe = new float[lp.length];
		sideIm = new float[lp.length];
		for (int i = 0, m = lp.length >> 1; i < lp.length; i++) {
			// Shifts the low-pass prototype to the passband centre, which turns it into a complex
			// band-pass. For USB with wa = 3000, the centre is 1550 Hz and the cutoff (the
			// half-width) is 1450 Hz.
			double w = 2 * Math.PI * (hi + lo) / 2 * (i - m) / lowRate;
			sideRe[i] = (float) (lp[i] * Math.cos(w));
			sideIm[i] = (float) (lp[i] * Math.sin(w));
		}
		// Holds lp.length complex samples, interleaved, as the convolution in sideband() expects.
		hist = new float[lp.length * 2];
		// For CW the shift is zero; the BFO later moves a carrier at 0 Hz up to the 600 Hz tone.
		shift.setFrequency(mode == USB ? SSB_OFFSET : mode == LSB ? -SSB_OFFSET : 0, rate);
		bfo.setFrequency(CW_TONE, lowRate);
	}

	@Override
	void start() {
		prevRe = prevIm = deemph = 0;
		carrier = -1;
		agcPeak = 1e-3;
		decimator.reset();
		upsampler.reset();
		java.util.Arrays.fill(hist, 0);
	}

	@Override
	Block process(Block in) {
		int n = in.count;
		float[] d = in.data;
		switch (mode) {
		case FM:
		case NFM: {
			float[] o = out.ensure(n, false);
			if (mpx.length < n)
				mpx = new float[n];
			// Converts the phase step in radians per sample into a deviation fraction. For WFM at
			// 256000 Hz, a 75 kHz swing is a step of 1.84 rad, and that step times this scale
			// gives 1.0. NFM uses half the filter size, but at least 1000 Hz.
			double scale = rate / (2 * Math.PI * (mode == FM ? WFM_DEVIATION : Math.max(1000, filterSize / 2)));
			// One-pole de-emphasis coefficient from the 50 us time constant: at 256000 Hz, k = 1 -
			// exp(-1/12.8), about 0.075.
			float k = (float) (1 - Math.exp(-1 / (rate * DEEMPHASIS_S)));
			for (int i = 0; i < n; i++) {
				float re = d[2 * i], im = d[2 * i + 1];
				// Phase of the current sample times the conjugate of the previous one, which is
				// the phase change in -pi..pi. The previous sample carries across blocks; after
				// start it is 0, and atan2(0, 0) gives 0.
				float ph = (float) Math.atan2(im * prevRe - re * prevIm, re * prevRe + im * prevIm);
				prevRe = re;
				prevIm = im;
				// The RDS decoder gets the raw discriminator output, before scaling, de-emphasis
				// and boost.
				mpx[i] = ph;
				float a = (float) (ph * scale);
				if (mode == FM)
					a = deemph += k * (a - deemph);
				o[i] = a * boost;
			}
			if (mode == FM) {
				if (rds == null) {
					rds = new RdsDemodulator(rate, rdsListener);
					rds.setConstellationFps(rdsFps);
				}
				rds.process(mpx, n);
			}
			return out;
		}
		case AM: {
			float[] o = out.ensure(n, false);
			// Carrier tracking coefficient with a time constant of 0.05 s of samples (1/12800 at
			// 256000 Hz).
			double a = 1 / (0.05 * rate);
			for (int i = 0; i < n; i++) {
				double env = Math.sqrt(d[2 * i] * d[2 * i] + d[2 * i + 1] * d[2 * i + 1]);
				// The first sample after start seeds the estimate, because carrier is -1 until
				// then.
				carrier = carrier < 0 ? env : carrier + a * (env - carrier);
				// Output is the envelope's relative deviation from the carrier, so a steady
				// carrier gives silence; an all-zero block or a vanished carrier gives 0.
				o[i] = carrier > 1e-9 && env > 0 ? (float) ((env / carrier - 1) * boost) : 0;
			}
			return out;
		}
		default:
			return sideband(in);
		}
	}

	/**
	 * USB, LSB and CW: shift, decimate, complex sideband filter, real part (after the BFO for CW),
	 * AGC, back to the input rate.
	 */
	private Block sideband(Block in) {
		// Works in place: the shifted samples overwrite the caller's in.data, although the method
		// returns out.
		shift.mix(in.data, in.count);
		// low receives the complex samples at the low rate.
		decimator.run(in.data, in.count, true, low);
		int n = low.count, len = sideRe.length, last = 2 * len - 2;
		float[] x = low.data, o = side.ensure(n, false), w = hist;
		for (int i = 0; i < n; i++) {
			// Slides the history left by one complex sample, so the newest sample goes into the
			// last two slots.
			System.arraycopy(w, 2, w, 0, last);
			w[last] = x[2 * i];
			w[last + 1] = x[2 * i + 1];
			float re = 0, im = 0;
			// Complex convolution: tap j multiplies the sample j steps back, starting from the
			// newest at index last.
			for (int j = 0, k = last; j < len; j++, k -= 2) {
				re += sideRe[j] * w[k] - sideIm[j] * w[k + 1];
				im += sideRe[j] * w[k + 1] + sideIm[j] * w[k];
			}
			// The result overwrites low's data; each input sample has already been copied into the
			// history before its slot is written.
			x[2 * i] = re;
			x[2 * i + 1] = im;
		}
		// CW mixes the filtered signal with the BFO; for USB and LSB the real part below is taken
		// directly.
		if (mode == CW)
			bfo.mix(x, n);
		for (int i = 0; i < n; i++) {
			float y = x[2 * i];
			// Peak follower: it jumps to any larger sample and shrinks by 0.9998 per sample, about
			// 0.3 s per factor e at 16 kHz. The 1e-3 floor limits the gain to 500.
			agcPeak = Math.max(Math.abs(y), agcPeak * 0.9998);
			// Scales so the tracked peak sits at 0.5 before boost.
			o[i] = (float) (y * 0.5 / agcPeak) * boost;
		}
		// Steps back up by d to the input rate, with linear interpolation since the upsampler
		// keeps its single unit tap.
		upsampler.run(o, n, false, out);
		return out;
	}

	private final RdsDemodulator.Listener rdsListener = new RdsDemodulator.Listener() {
		@Override
		public void onParam(int param, long valLong, long valLong2) {
			try {
				// Decoder results reach the filter as its own callbacks; an exception goes to the
				// runner instead of propagating into the decoder.
				filter.onParamChanged(param, valLong, valLong2, null);
			} catch (SDRException e) {
				runner.report(e);
			}
		}

		@Override
		public void onArray(int param, int[] array, int filled) {
			try {
				filter.onIntArrayReady(array, param, filled);
			} catch (SDRException e) {
				runner.report(e);
			}
		}
	};
}
