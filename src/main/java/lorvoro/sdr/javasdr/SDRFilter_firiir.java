/*
 * Base for type-5 filters that use either FIR taps or IIR coefficients, plus an SNR squelch.
 * Setting the input rate, output rate or width goes through setInrateOutrateWidth. That method has
 * the subclass recompute coefficients for the new input rate and width, sends both rates, and only
 * then stores all three values. SNR readings reported by the filter are passed to an optional
 * callback. onReadyToChangeParameters pushes the constructor's values and disables squelch.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

abstract class SDRFilter_firiir extends SDRFilter
{
	private static final int TYPE_2 = 5;

	/**
	 * Float-array parameter indices; they are numbered separately from the numeric indices below.
	 */
	private static final int PARAM_FLOAT_ARRAY_TAPS_UNNORMALIZED = 0;
	private static final int PARAM_FLOAT_ARRAY_IIR = 1;

	private static final int PARAM_INRATE = 0;
	private static final int PARAM_OUTRATE = 1;

	private static final int PARAM_SNR_VALUE = 0;
	private static final int PARAM_SQUELCH_LEVEL = 2;
	private static final int PARAM_SQUELCH_ENABLED = 3;

	interface SnrCallback
	{
		static final int SQUELCH_LEVEL_FIXED_POINT_DIVIDER = 1000;

		public void onSnrChanged(int snr);
	}

	protected long inrate, width, outrate;
	/**
	 * Returned by getSquelchLevel until setSquelchLevel has been called. It is not sent to the
	 * filter at startup.
	 */
	private int squelch_level = -100000;
	/**
	 * Reused buffer holding a0, a1, a2, b1, b2 in that order. It is overwritten on each call to
	 * setIIRcoeff.
	 */
	private final float[] IIR_VALS = new float[5];
	private final SnrCallback callback;

	SDRFilter_firiir(String name, long inrate, long outrate, long width, SnrCallback callback)
	{
		super(name, TYPE_2);

		this.inrate = inrate;
		this.width = width;
		this.outrate = outrate;
		this.callback = callback;
	}

	@Override
	protected void onReadyToChangeParameters() throws SDRException
	{
		setInrateOutrateWidth(this.inrate, this.outrate, this.width);
		setSquelchEnabled(false);
	}

	protected final void setFIRTaps(float[] taps) throws SDRException
	{
		changeParamFloatArray(PARAM_FLOAT_ARRAY_TAPS_UNNORMALIZED, taps, taps.length);
	}

	@Override
	void onParamChanged(int index, long lval1, long lval2, Object extra) throws SDRException
	{
		switch (index)
		{
		// Only SNR events are handled. Other indices are ignored, and the value is truncated to
		// int.
		case PARAM_SNR_VALUE:

			if (callback != null) callback.onSnrChanged((int) lval1);

			break;
		}
	}

	protected final void setIIRcoeff(float a0, float a1, float a2, float b1, float b2) throws SDRException
	{
		IIR_VALS[0] = a0;
		IIR_VALS[1] = a1;
		IIR_VALS[2] = a2;
		IIR_VALS[3] = b1;
		IIR_VALS[4] = b2;

		changeParamFloatArray(PARAM_FLOAT_ARRAY_IIR, IIR_VALS, IIR_VALS.length);
	}

	/**
	 * The new values are passed to calcCoeffFor explicitly because the fields still hold the old
	 * ones at that point. If any step throws, the fields keep their old values.
	 */
	protected final void setInrateOutrateWidth(long new_inrate, long new_outrate, long new_filter_width) throws SDRException
	{
		calcCoeffFor(new_inrate, new_filter_width);

		changeParam(PARAM_INRATE, new_inrate);
		changeParam(PARAM_OUTRATE, new_outrate);

		this.inrate = new_inrate;
		this.width = new_filter_width;
		this.outrate = new_outrate;
	}

	/**
	 * Each single-value setter reuses the other two current values, so coefficients are recomputed
	 * on every change.
	 */
	void setFilterWidth(long filter_width) throws SDRException
	{
		setInrateOutrateWidth(this.inrate, this.outrate, filter_width);
	}

	void setInrate(long new_rate) throws SDRException
	{
		setInrateOutrateWidth(new_rate, this.outrate, this.width);
	}

	void setOutrate(long new_rate) throws SDRException
	{
		setInrateOutrateWidth(this.inrate, new_rate, this.width);
	}

	long getFilterWidth()
	{
		return this.width;
	}

	long getInrate()
	{
		return this.inrate;
	}

	long getOutrate()
	{
		return this.outrate;
	}

	void setSquelchEnabled(boolean enabled) throws SDRException
	{
		changeParam(PARAM_SQUELCH_ENABLED, enabled ? 1 : 0);
	}

	void setSquelchLevel(int snr_level) throws SDRException
	{
		changeParam(PARAM_SQUELCH_LEVEL, snr_level);
		this.squelch_level = snr_level;
	}

	int getSquelchLevel()
	{
		return this.squelch_level;
	}

	/**
	 * Implementations compute coefficients for the given rate and width and send them through
	 * setFIRTaps or setIIRcoeff.
	 */
	abstract void calcCoeffFor(long incomingRate, long width) throws SDRException;
}
