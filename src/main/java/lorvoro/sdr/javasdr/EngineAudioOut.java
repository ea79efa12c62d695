/*
 * Converts each audio block to 16-bit stereo frames for the filter's int-array callback, then
 * hands the input block unchanged to the next node.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * Engine side of SDRFilter_ctojava (type 7): hands each block of real audio to the filter as
 * one int per stereo frame, left in the low 16 bits and right in the high 16 bits (both the
 * same sample), and passes the block on unchanged.
 */
final class EngineAudioOut extends EngineNode {
	/**
	 * Audio level 1.0 becomes half of the 16-bit range, leaving room for louder peaks.
	 */
	static final float SCALE = 16384f;

	private int[] frames = new int[0];

	EngineAudioOut(SDRRunnerNative runner, SDRFilter filter) {
		super(runner, filter);
	}

	@Override
	Block process(Block in) throws SDRException {
		int n = in.count;
		if (frames.length < n)
			frames = new int[n];
		for (int i = 0; i < n; i++) {
			int s = toShort(in.complex ? in.data[2 * i] : in.data[i], SCALE);
			// Masking keeps the sign bits of s out of the high half; s = -1 fills both halves with
			// 0xffff.
			frames[i] = (s & 0xffff) | (s << 16);
		}
		filter.onIntArrayReady(frames, 0, n);
		return in;
	}
}
