/*
 * Holds the shared base of all processing nodes. Parameters arrive through four typed setters
 * keyed by the filter's own indices, and any unrecognised index throws a wrong-parameter exception
 * that names the filter. Subclasses build on Block for buffers, toShort for 16-bit output,
 * lowpassTaps for filter design and Resampler for FIR filtering with rate change.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWrongParameter;

/**
 * Engine side of one SDRFilter: receives the filter's parameters (by the filter's own indices),
 * processes the sample blocks of its thread segment and reports back through the filter's
 * on... methods. The runner calls every method of a node under the node's monitor, except
 * EngineSource.read.
 */
abstract class EngineNode {

	/**
	 * A block of samples: count complex samples (I, Q interleaved) or count real ones.
	 */
	static final class Block {
		float[] data = new float[0];
		int count;
		boolean complex;

		/**
		 * The buffer grows but never shrinks, so data can be longer than needed; readers must go
		 * by count, not data.length.
		 */
		float[] ensure(int count, boolean complex) {
			int len = complex ? count << 1 : count;
			if (data.length < len)
				data = new float[len];
			this.count = count;
			this.complex = complex;
			return data;
		}

		Block copy() {
			Block b = new Block();
			// Copies only the valid part into a new Block, so later ensure calls on either block
			// do not affect the other.
			System.arraycopy(data, 0, b.ensure(count, complex), 0, complex ? count << 1 : count);
			return b;
		}
	}

	final SDRRunnerNative runner;
	final SDRFilter filter;

	EngineNode(SDRRunnerNative runner, SDRFilter filter) {
		this.runner = runner;
		this.filter = filter;
	}

	/**
	 * The defaults reject every index; a subclass overrides only the setters its filter uses.
	 */
	void setParam(int index, long val1, long val2, Object obj) throws SDRException {
		throw wrongParameter(index);
	}

	void setString(int index, String val, long val2) throws SDRException {
		throw wrongParameter(index);
	}

	void setFloats(int index, float[] array, int size) throws SDRException {
		throw wrongParameter(index);
	}

	void setInts(int index, int[] array, int size) throws SDRException {
		throw wrongParameter(index);
	}

	/**
	 * Before the threads start: open files, reset state.
	 */
	void start() throws SDRException {
	}

	/**
	 * After the threads have ended: close files.
	 */
	void stop() {
	}

	/**
	 * Returns the block for the next node: the same one (changed in place or only read) or one
	 * the node owns.
	 */
	abstract Block process(Block in) throws Exception;

	final SDRExceptionWrongParameter wrongParameter(int index) {
		// Returned rather than thrown, so callers write throw wrongParameter(index) and the
		// compiler sees the branch end.
		return new SDRExceptionWrongParameter(filter.name + ": unknown parameter " + index);
	}

	/**
	 * v times scale, rounded and clamped to the 16-bit range.
	 */
	static int toShort(float v, float scale) {
		int s = Math.round(v * scale);
		// For example, v = 2.5 at scale 16384 gives 40960, clamped to 32767.
		return s > 32767 ? 32767 : s < -32768 ? -32768 : s;
	}

	/**
	 * Window-designed low-pass taps (Hamming) with cutoff cut/rate, normalised to unity gain; with
	 * an even count the centre falls between two taps.
	 */
	static float[] lowpassTaps(int count, double cut, double rate) {
		float[] t = new float[count];
		double sum = 0;
		for (int i = 0; i < t.length; i++) {
			// n is the offset from the centre: -63..63 for 127 taps, and -1.5..1.5 for 4 taps.
			double n = i - (t.length - 1) / 2.0;
			// Ideal sinc low-pass; at n = 0 its limit 2·cut/rate avoids 0/0.
			double h = n == 0 ? 2 * cut / rate : Math.sin(2 * Math.PI * cut / rate * n) / (Math.PI * n);
			h *= 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (t.length - 1));
			t[i] = (float) h;
			sum += h;
		}
		for (int i = 0; i < t.length; i++)
			t[i] /= sum;
		return t;
	}

	/**
	 * FIR filter with resampling: out gets the filtered input at every step-th input position
	 * (linear interpolation between two filtered values where a position falls between
	 * samples). One channel (real) or two (I/Q interleaved); the history carries across blocks.
	 */
	static final class Resampler {
		private float[] taps = { 1f }, hist = new float[0], work = new float[0];
		private double step = 1, pos;
		private int ch = 1;

		void setTaps(float[] taps) {
			this.taps = taps;
			hist = new float[0];
		}

		void setStep(double step) {
			this.step = step;
		}

		void reset() {
			hist = new float[0];
			pos = 0;
		}

		void run(float[] in, int count, boolean complex, Block out) {
			// h = taps - 1 history samples precede each block, so the filter at the first new
			// sample has a full span.
			int ch = complex ? 2 : 1, h = taps.length - 1, total = h + count;
			// A switch between real and complex input, or new taps (setTaps empties hist),
			// restarts with zeroed history and position 0.
			if (this.ch != ch || hist.length != h * ch) {
				hist = new float[h * ch];
				this.ch = ch;
				pos = 0;
			}
			if (work.length < total * ch)
				work = new float[total * ch];
			System.arraycopy(hist, 0, work, 0, h * ch);
			System.arraycopy(in, 0, work, h * ch, count * ch);
			// Room for every position that can fall in this block, plus 2 for rounding.
			float[] o = out.ensure((int) Math.max(0, (count - pos) / step) + 2, complex);
			int m = 0;
			while (true) {
				// pos is measured from the first new sample and offset by h into work. After the
				// pos -= count at the end it can be in -1..0, which points between the last
				// history sample and the first new one.
				double p = h + pos;
				int k = (int) p;
				double f = p - k;
				// Stops when the needed sample, or its neighbour for interpolation, has not
				// arrived; that position is produced in the next call.
				if (k > total - 1 || (f > 1e-9 && k + 1 > total - 1))
					break;
				for (int c = 0; c < ch; c++) {
					float y = dot(k, c);
					if (f > 1e-9)
						y += (float) f * (dot(k + 1, c) - y);
					o[m * ch + c] = y;
				}
				m++;
				pos += step;
			}
			out.count = m;
			pos -= count;
			// The last h input samples become the history for the next call.
			System.arraycopy(work, count * ch, hist, 0, h * ch);
		}

		private float dot(int k, int c) {
			float[] t = taps, w = work;
			int ch = this.ch;
			float y = 0;
			// Tap j meets the sample j steps before k in the same channel, walking back by ch.
			for (int j = 0, i = k * ch + c; j < t.length; j++, i -= ch)
				y += t[j] * w[i];
			return y;
		}
	}
}
