package lorvoro.sdr.javasdr;

/**
 * RDS physical and block layers of the WFM demodulator: takes the FM discriminator output (the
 * composite MPX signal) and reports sync, PI, blocks, error rate and constellation points through
 * the demodulator filter's parameter indices.
 * (Skeleton: the RDS layers are filled in separately.)
 */
final class RdsDemodulator {

	/**
	 * Receives what SDRFilter_Demodulator handles: onParam with PARAM_RDS_SYNC 101, PARAM_RDS_PI 102,
	 * PARAM_RDS_BCD 103, PARAM_RDS_ERR_PER_SEC 104; onArray with PARAM_RDS_DEBUG_CONST 150.
	 */
	interface Listener {
		void onParam(int param, long valLong, long valLong2);

		void onArray(int param, int[] array, int filled);
	}

	private final Listener listener;
	private final long sampleRate;

	/**
	 * @param sampleRate rate of the MPX samples given to process
	 */
	RdsDemodulator(long sampleRate, Listener listener) {
		this.sampleRate = sampleRate;
		this.listener = listener;
	}

	/**
	 * @param mpx FM discriminator output, proportional to the instantaneous frequency (any scale)
	 */
	void process(float[] mpx, int count) {
	}

	/**
	 * PLL reset: retune, width or mode change.
	 */
	void reset() {
	}

	/**
	 * Constellation frames per second; 0 sends none.
	 */
	void setConstellationFps(int fps) {
	}
}
