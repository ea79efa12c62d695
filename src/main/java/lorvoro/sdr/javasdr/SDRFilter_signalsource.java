package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

/**
 * Control signal source - test filter.
 */
class SDRFilter_signalsource extends SDRFilter {

	private final static int TYPE = 11;
	private final static int PARAM_TYPE = 0;
	private final static int PARAM_SAMPLERATE = 1;
	private final static int PARAM_FREQ = 2;

	/**
	 * Stays -1 until the first successful setFrequency or setSamprate call.
	 */
	private long samprate = -1;
	private long freq = -1;
	private SRC_TYPE type;

	private final long init_freq;
	private final long init_samprate;
	private final SRC_TYPE init_type;

	SDRFilter_signalsource(String name, long samprate, long freq,
			SRC_TYPE type) {
		super(name, TYPE);
		init_freq = freq;
		init_samprate = samprate;
		init_type = type;
	}

	@Override
	protected void onIntArrayReady(int[] array, int param_id, int size) {

	}

	@Override
	protected void onFloatArrayReady(float[] array, int param_id, int size) {

	}

	@Override
	protected boolean onException(Exception e) {
		// Returns false for every exception it is handed.
		return false;
	}
	
	@Override
	protected void onReadyToChangeParameters() throws SDRException
	{
		// Initial values are sent here rather than in the constructor, in the order frequency,
		// sample rate, type.
		setFrequency(init_freq);
		setSamprate(init_samprate);
		setType(init_type);
	}

	/**
	 * Sets source's frequency.
	 */
	void setFrequency(long freq) throws SDRException {
		changeParam(PARAM_FREQ, freq);
		// The field is updated only after changeParam returns. If changeParam throws, getFrequency
		// keeps reporting the previous value.
		this.freq = freq;
	}

	/**
	 * Sets source's sample rate.
	 */
	void setSamprate(long samprate) throws SDRException {
		changeParam(PARAM_SAMPLERATE, samprate);
		this.samprate = samprate;
	}

	/**
	 * Sets source's signal type.
	 */
	void setType(SRC_TYPE type) throws SDRException {
		// The type is sent as its enum ordinal, so SIN is 0 and ADD_SIN is 1. Reordering SRC_TYPE
		// changes the values that are sent.
		changeParam(PARAM_TYPE, type.ordinal());
		this.type = type;
	}

	/**
	 * Gets this source's frequency.
	 */
	long getFrequency() {
		return freq;
	}

	/**
	 * Gets this source's sample rate.
	 */
	long getSamprate() {
		return samprate;
	}

	/**
	 * This source's signal type.
	 */
	SRC_TYPE getType() {
		return type;
	}

	/**
	 * This filter's signal type.
	 */
	enum SRC_TYPE {
		/**
		 * Sine wave.
		 */
		SIN,

		/**
		 * Additive sine wave.
		 */
		ADD_SIN
	}
}
