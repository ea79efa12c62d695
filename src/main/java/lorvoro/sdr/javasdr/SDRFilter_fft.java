/*
 * Controls a type-9 FFT filter. Enabled state, FFT size, sample rate, worker pool size and an
 * averaging count derived from rate and size are sent through changeParam. FFT frames arrive
 * through onIntArrayReady, and stop and remaining-seconds events arrive through onParamChanged.
 * Each of these is relayed to the single registered callback. Changing the sample rate or the FFT
 * size recomputes the averaging count, so both values must be set before it is meaningful.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

class SDRFilter_fft extends SDRFilter 
{
	/**
	 * Target frames per second. It is sent with the sample rate and used as the divisor in setAvg.
	 */
	private static final int FPS = 20;
	private static final int MAX_AVG = 6;

	private static final int TYPE = 9;

	private static final int PARAM_READY = 0;
	/**
	 * Incoming event indices, handled in onParamChanged.
	 */
	static final int PARAM_REMAINING_SECONDS = 1;
	static final int PARAM_STOPPED = 2;
	
	/**
	 * Outgoing parameter indices for changeParam.
	 */
	static final int PARAM_SAMPLERATE = 0;
	static final int PARAM_ENABLED = 1;
	
	static final int PARAM_FFT_SIZE = 2;
	static final int PARAM_FFT_AVERAGE = 3;
	
	static final int PARAM_CALLBACKS_COUNT = 4;
	static final int PARAM_WORKPOOL_SIZE = 5;
	

	interface SDRFFTReadyCallback
	{
		public void onFFTReady (int [] fft, int fft_size);
		public void onFFTEnabled (boolean enabled);
		public void onFFTSizeChanged (final SDRRadio.FFT_SIZE fft_size);
		public void onFFTRemainingSeconds (long seconds);
	}
	
	private long samplerate = -1;
	private final SDRRadio.FFT_SIZE DEFAULT_FFT_SIZE = SDRRadio.FFT_SIZE.FFT_1024;
	protected SDRRadio.FFT_SIZE fft_size;
	protected int avg = 1;
	protected boolean enabled;

	protected SDRFFTReadyCallback callback;

	SDRFilter_fft(String name, boolean enabled, SDRRadio.FFT_SIZE fft_size)
	{
		super(name, TYPE);

		this.enabled = enabled;
		this.fft_size = fft_size;
	}

	SDRFilter_fft(String name, SDRRadio.FFT_SIZE fft_size)
	{
		this(name, false, fft_size);
	}

	@Override
	protected void onReadyToChangeParameters() throws SDRException
	{
		setEnabled(enabled);
		setFFTSize(fft_size);
	}

	@Override
	protected void onIntArrayReady(int[] array, int arr_index, int reported_array_length) throws SDRException
	{
		// Only array index 0 is accepted.
		if (arr_index != 0) throw new IllegalArgumentException();

		if (callback != null) callback.onFFTReady(array, reported_array_length);
	}

	@Override
	final void onParamChanged(int index, long lval1, long lval2, Object extra) throws SDRException
	{
		switch (index)
		{
		case PARAM_REMAINING_SECONDS:

			if (callback != null)
				callback.onFFTRemainingSeconds(lval1);

			break;

		case PARAM_STOPPED:

			// A stop reported by the filter clears the local flag and tells the callback.
			this.enabled = false;

			if (callback != null)
				callback.onFFTEnabled(false);

			break;
			
		default: throw new IllegalArgumentException();
		}
	}

	void setClientsCount(int clients) throws SDRException
	{
		changeParam(PARAM_CALLBACKS_COUNT, clients);
	}
	
	void registerCallback(SDRFFTReadyCallback callback) throws SDRException
	{
		this.callback = callback;
	}

	void removeCallback(SDRFFTReadyCallback callback) throws SDRException
	{
		if (callback == this.callback)
			this.callback = null;
	}

	/**
	 * Sends the rate together with FPS, then the pool size, stores the rate, and recomputes the
	 * averaging count from it.
	 */
	void setSamplerate(long samplerate, int workpool_size) throws SDRException
	{
		changeParam(PARAM_SAMPLERATE, samplerate, FPS);
		changeParam(PARAM_WORKPOOL_SIZE, workpool_size);
		this.samplerate = samplerate;
		
		setAvg();
	}

	/**
	 * A null size falls back to the current size, then to FFT_1024. The callback is told only
	 * after the new size and averaging count have been sent.
	 */
	void setFFTSize(SDRRadio.FFT_SIZE fft_size) throws SDRException
	{
		if (fft_size == null)
			fft_size = this.fft_size;

		if (fft_size == null)
			fft_size = DEFAULT_FFT_SIZE;

		changeParam(PARAM_FFT_SIZE, fft_size.fft_size);
		this.fft_size = fft_size;
		setAvg();

		if (callback != null)
			callback.onFFTSizeChanged(fft_size);
	}

	private void setAvg() throws SDRException
	{
		// Computed as rate / (size * FPS) / 2, clamped to 1..6. For example, 48000 / (1024 * 20) =
		// 2, and 2 / 2 = 1. For 2048000 the result is 50, clamped to 6. With the unset rate of -1
		// the result is 0, raised to 1.
		avg = (int) (samplerate / (fft_size.fft_size * FPS)) / 2;
		if (avg <= 0) avg = 1;
		else if (avg > MAX_AVG) avg = MAX_AVG;
		changeParam(PARAM_FFT_AVERAGE, avg);
	}
	
	long getSamplerate()
	{
		return this.samplerate;
	}

	SDRRadio.FFT_SIZE getFFTSize()
	{
		return this.fft_size;
	}

	int getAvg()
	{
		return this.avg;
	}

	boolean getEnabled()
	{
		return enabled;
	}

	void setEnabled(boolean enabled) throws SDRException
	{
		changeParam(PARAM_ENABLED, enabled ? 1 : 0);
		this.enabled = enabled;

		if (callback != null)
			callback.onFFTEnabled(enabled);
	}

	/**
	 * Returns the fixed FPS constant.
	 */
	double getFps()
	{
		return FPS;
	}
}
