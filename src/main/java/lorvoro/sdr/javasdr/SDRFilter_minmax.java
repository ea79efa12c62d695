/*
 * Passes a native min/max parameter callback on to onMinMaxReady, cutting both longs to int; any
 * other parameter id raises SDRException.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

abstract class SDRFilter_minmax extends SDRFilter {
	private final static int TYPE = 10;
	SDRFilter_minmax(String name) {
		super(name, TYPE);
	}

	private static final int PARAM_MINMAX = 0;
	
	@Override
	void onParamChanged(int param_id, long val1, long val2, Object ptr)
			throws SDRException {
		switch (param_id)
		{
		case PARAM_MINMAX:
			// The int casts keep only the low 32 bits of each long.
			onMinMaxReady((int)val1, (int)val2);
			break;
		default:
			throw new SDRException("Unexpected parameter_id for long parameter.");
		}
	}

	protected abstract void onMinMaxReady(int min, int max);
}
