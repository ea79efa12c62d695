/*
 * Gives sources a real-time pacing clock and two sample converters; process only passes blocks
 * through, because a source's block comes from read. pace and resetPace share delivered and
 * startNanos, so a paced source calls resetPace in start and pace after each block, as
 * EngineFileSource does.
 */
package lorvoro.sdr.javasdr;

/**
 * Engine side of a SDRSourceFilter: the first node of the first thread segment, which the
 * runner asks for blocks of complex samples (floats in -1..1) instead of calling process. A new
 * kind of source is a sibling class of EngineFileSource plus one case in
 * SDRRunnerNative.createNode.
 */
abstract class EngineSource extends EngineNode {

	private long startNanos, delivered;

	EngineSource(SDRRunnerNative runner, SDRFilter filter) {
		super(runner, filter);
	}

	/**
	 * Called by the source's own thread without the node's monitor. Returns the next block, or
	 * null when the stream has ended (the runner then stops the chain). Reads should return
	 * within a fraction of a second so that a stop is noticed; a failure is thrown.
	 */
	abstract Block read() throws Exception;

	@Override
	final Block process(Block in) {
		return in;
	}

	/**
	 * Holds the caller until count more samples are due at the given rate, counted from the
	 * first call after resetPace.
	 */
	final void pace(int count, long rate) throws InterruptedException {
		if (delivered == 0)
			startNanos = System.nanoTime();
		delivered += count;
		// The deadline covers everything delivered since the reset, so sleep overshoot does not
		// accumulate; 4096 samples at 1024000 Hz add 4 ms.
		long due = startNanos + delivered * 1000000000L / rate;
		long wait;
		while ((wait = due - System.nanoTime()) > 0 && runner.shouldRun())
			Thread.sleep(Math.min(wait / 1000000L + 1, 20));
	}

	final void resetPace() {
		delivered = 0;
	}

	/**
	 * count signed 16-bit little-endian values of b into d, scaled to -1..1.
	 */
	static void int16(byte[] b, float[] d, int count) {
		for (int i = 0, j = 0; i < count; i++, j += 2)
			d[i] = (short) ((b[j] & 0xff) | (b[j + 1] << 8)) / 32768f;
	}

	/**
	 * count unsigned 8-bit values of b into d, scaled to -1..1.
	 */
	static void uint8(byte[] b, float[] d, int count) {
		for (int i = 0; i < count; i++)
			d[i] = ((b[i] & 0xff) - 127.5f) / 127.5f;
	}
}
