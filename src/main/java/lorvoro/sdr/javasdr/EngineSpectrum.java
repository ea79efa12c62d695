/*
 * Computes the averaged spectrum as samples pass, without changing the block. Samples are windowed
 * into re/im until a frame is full; spectrum() transforms the frame and adds its dB values into
 * acc, and after average frames send() packs and delivers them. Collection then pauses until the
 * interval counter wraps, which spaces results rate / fps samples apart. Any parameter change
 * restarts the accumulation. Without the pro version, licensed() charges demo time for each block
 * before any work.
 */
package lorvoro.sdr.javasdr;

import lorvoro.localization.MagicString;
import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * Engine side of SDRFilter_fft (type 9): while enabled and watched by at least one client,
 * fps times a second it averages the Hann-windowed power spectra of "average" consecutive
 * blocks of fft size samples and sends them as fft size / 2 ints (array index 0), each holding
 * two bins as signed 16-bit values: bin 2k in the low and bin 2k+1 in the high half. Bins run
 * from -rate/2 to +rate/2 (index fft size / 2 is the centre); a value is the sum over the
 * averaged spectra of 4 x the power in dB relative to a full-scale tone, which FFTAutoResizer
 * reads. Without PRO_VERSION, spectrum time is a demo of SDRRunnerNative.SPECTRUM_DEMO_SECONDS:
 * the seconds left are reported each second, and at the end the spectrum stops
 * (EXCEPTION_NATIVE_SPECTRUM_LICENSE; EXCEPTION_NATIVE_SPECTRUM_NEEDS_KEY when enabled again).
 */
final class EngineSpectrum extends EngineNode {

	private long rate = 1024000, fps = 20;
	private boolean enabled, justExpired;
	private int size = 1024, average = 1, clients;
	private float[] re, im, window, cos, sin;
	private int[] acc, packed;
	private int filled, done;
	private long sinceFrame;
	private boolean collecting = true;
	private long lastSecond = -1;

	EngineSpectrum(SDRRunnerNative runner, SDRFilter filter) {
		super(runner, filter);
		resize();
	}

	@Override
	void setParam(int index, long val1, long val2, Object obj) throws SDRException {
		switch (index) {
		case SDRFilter_fft.PARAM_SAMPLERATE:
			rate = Math.max(1, val1);
			// val2 carries the frame rate together with the sample rate.
			fps = Math.max(1, val2);
			break;
		case SDRFilter_fft.PARAM_ENABLED:
			enabled = val1 == 1;
			break;
		case SDRFilter_fft.PARAM_FFT_SIZE:
			// Only powers of two from 512 to 8192 are accepted, as the radix-2 transform in
			// spectrum() needs.
			if (val1 < 512 || val1 > 8192 || Integer.bitCount((int) val1) != 1)
				throw wrongParameter(index);
			size = (int) val1;
			resize();
			break;
		case SDRFilter_fft.PARAM_FFT_AVERAGE:
			average = (int) Math.max(1, val1);
			break;
		case SDRFilter_fft.PARAM_CALLBACKS_COUNT:
			clients = (int) val1;
			break;
		case SDRFilter_fft.PARAM_WORKPOOL_SIZE:
			// Accepted without effect.
			break;
		default:
			throw wrongParameter(index);
		}
		// Drops a partly gathered frame and any partial averages, so a result never mixes
		// settings.
		filled = done = 0;
		collecting = true;
		java.util.Arrays.fill(acc, 0);
	}

	private void resize() {
		re = new float[size];
		im = new float[size];
		window = new float[size];
		cos = new float[size / 2];
		sin = new float[size / 2];
		acc = new int[size];
		packed = new int[size / 2];
		for (int i = 0; i < size; i++)
			window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / size));
		for (int i = 0; i < size / 2; i++) {
			cos[i] = (float) Math.cos(2 * Math.PI * i / size);
			sin[i] = (float) -Math.sin(2 * Math.PI * i / size);
		}
	}

	@Override
	Block process(Block in) throws SDRException {
		if (!enabled || clients <= 0)
			return in;
		if (!runner.getProVersion() && !licensed(in.count))
			return in;
		float[] d = in.data;
		// At least one frame apart: at 1024000 Hz and 20 fps that is 51200 samples, of which 1024
		// × average are collected.
		long interval = Math.max(size, rate / fps);
		for (int i = 0; i < in.count; i++) {
			if (collecting) {
				re[filled] = d[2 * i] * window[filled];
				im[filled] = d[2 * i + 1] * window[filled];
				if (++filled == size) {
					filled = 0;
					spectrum();
					if (++done == average) {
						send();
						done = 0;
						collecting = false;
					}
				}
			}
			// sinceFrame counts every sample, collecting or not, so results come every interval
			// samples whenever the collection fits inside that interval.
			if (++sinceFrame >= interval) {
				sinceFrame = 0;
				collecting = true;
			}
		}
		return in;
	}

	/**
	 * Counts demo time; false once it is over (after the stop has been reported).
	 */
	private boolean licensed(int count) throws SDRException {
		// The demo time lives on the runner, so it outlasts this node and its enabled periods.
		if (runner.spectrumDemoSecondsLeft <= 0) {
			enabled = false;
			filter.onParamChanged(SDRFilter_fft.PARAM_STOPPED, 0, 0, null);
			// justExpired separates the block right after time ran out during this period (licence
			// message) from a later attempt with no time left (needs-key message).
			runner.report(SDRRunnerNative.engineException(3, justExpired ? MagicString.EXCEPTION_NATIVE_SPECTRUM_LICENSE
					: MagicString.EXCEPTION_NATIVE_SPECTRUM_NEEDS_KEY));
			justExpired = false;
			return false;
		}
		// Charges the block's duration: 4096 samples at 1024000 Hz cost 0.004 s.
		runner.spectrumDemoSecondsLeft -= (double) count / rate;
		long left = (long) Math.ceil(runner.spectrumDemoSecondsLeft);
		if (left != lastSecond) {
			lastSecond = left;
			filter.onParamChanged(SDRFilter_fft.PARAM_REMAINING_SECONDS, left, 0, null);
		}
		// Set once the rounded-up seconds reach 0, so the next block reports the licence message.
		justExpired = left <= 0;
		return true;
	}

	private void spectrum() {
		int n = size;
		// Bit-reversal permutation for the in-place radix-2 transform; j is i with its log2(n)
		// bits reversed.
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			if (i < j) {
				float t = re[i];
				re[i] = re[j];
				re[j] = t;
				t = im[i];
				im[i] = im[j];
				im[j] = t;
			}
		}
		// Butterflies with twiddles exp(-j 2 pi k / len), read from the size/2 tables at k ·
		// stride.
		for (int len = 2; len <= n; len <<= 1) {
			int half = len >> 1, stride = n / len;
			for (int i = 0; i < n; i += len)
				for (int k = 0; k < half; k++) {
					float c = cos[k * stride], s = sin[k * stride];
					int a = i + k, b = a + half;
					float tr = re[b] * c - im[b] * s, ti = re[b] * s + im[b] * c;
					re[b] = re[a] - tr;
					im[b] = im[a] - ti;
					re[a] += tr;
					im[a] += ti;
				}
		}
		// A full-scale complex tone under a Hann window peaks at magnitude n/2, so dividing by
		// n·n/4 puts it at 1, which is 0 dB.
		double norm = 1.0 / ((double) n * n / 4);
		for (int i = 0; i < n; i++) {
			// Swaps the halves so index 0 is -rate/2 and index n/2 is 0 Hz: for n = 1024, i = 0
			// reads bin 512.
			int bin = (i + n / 2) & (n - 1);
			double p = (re[bin] * re[bin] + im[bin] * im[bin]) * norm;
			// 40 log10 is 4 × dB: a power of 0.01 (-20 dB) adds -80; the 1e-20 keeps the log of
			// zero finite.
			acc[i] += (int) Math.round(40 * Math.log10(p + 1e-20));
		}
	}

	private void send() throws SDRException {
		for (int k = 0; k < size / 2; k++) {
			// Clamped to 16 bits because sums over many frames can exceed that range: -120 dB × 4
			// × 100 averages is -48000, clamped to -32768.
			int lo = Math.max(-32768, Math.min(32767, acc[2 * k])), hi = Math.max(-32768, Math.min(32767, acc[2 * k + 1]));
			// Masking lo removes its sign extension; shifting hi by 16 drops its upper bits.
			packed[k] = (lo & 0xffff) | (hi << 16);
		}
		java.util.Arrays.fill(acc, 0);
		filter.onIntArrayReady(packed, 0, size / 2);
	}
}
