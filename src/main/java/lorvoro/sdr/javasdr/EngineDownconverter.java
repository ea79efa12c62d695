/*
 * Frequency-shifts complex blocks in place with a Rotator set to -freq, so a station at +freq
 * moves to 0 Hz. At 0 Hz blocks pass untouched. EngineDemodulator reuses Rotator for its shift and
 * BFO.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * Engine side of SDRFilter_Downconv (type 3): shifts the complex band down by the frequency
 * given, so that a station at +freq lands at 0 Hz.
 */
final class EngineDownconverter extends EngineNode {

	private long rate = 1, freq;
	private final Rotator rotator = new Rotator();

	EngineDownconverter(SDRRunnerNative runner, SDRFilter filter) {
		super(runner, filter);
	}

	@Override
	void setParam(int index, long val1, long val2, Object obj) throws SDRException {
		switch (index) {
		case SDRFilter_Downconv.PARAM_SAMPLERATE:
			rate = Math.max(1, val1);
			break;
		case SDRFilter_Downconv.PARAM_FREQ:
			freq = val1;
			break;
		default:
			throw wrongParameter(index);
		}
		// Recomputed after either parameter so the step always matches the current pair; the
		// running phase is kept.
		rotator.setFrequency(-freq, rate);
	}

	@Override
	Block process(Block in) {
		if (freq != 0)
			rotator.mix(in.data, in.count);
		return in;
	}

	/**
	 * Multiplies complex samples by exp(j 2 pi f t), phase continuous across blocks.
	 */
	static final class Rotator {
		/**
		 * c, s is the current phase as a unit vector and dc, ds is the per-sample step; the
		 * defaults mean 0 Hz.
		 */
		private double c = 1, s, dc = 1, ds;

		void setFrequency(double f, double rate) {
			double w = 2 * Math.PI * f / rate;
			dc = Math.cos(w);
			ds = Math.sin(w);
		}

		void mix(float[] d, int count) {
			double c = this.c, s = this.s;
			for (int i = 0, len = count << 1; i < len; i += 2) {
				float re = d[i], im = d[i + 1];
				d[i] = (float) (re * c - im * s);
				d[i + 1] = (float) (re * s + im * c);
				double nc = c * dc - s * ds;
				s = c * ds + s * dc;
				c = nc;
			}
			// Renormalising once per block stops rounding from slowly changing the amplitude on
			// long runs.
			double r = 1 / Math.sqrt(c * c + s * s);
			this.c = c * r;
			this.s = s * r;
		}
	}
}
