/*
 * Holds a sample rate and a frequency for a type-3 filter. Each setter passes the value to the
 * base class through changeParam and stores it locally only after that call returns, so a throwing
 * call leaves the cached value unchanged. The constructor's values are not applied until
 * onReadyToChangeParameters, which sends the sample rate before the frequency.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

class SDRFilter_Downconv extends SDRFilter
{
	private static final int TYPE = 3;
	static final int PARAM_SAMPLERATE = 0;
	static final int PARAM_FREQ = 1;
	
	private long samplerate, freq;
	private final long init_freq, init_samplerate;
	
	SDRFilter_Downconv(String name, long init_samplerate, long init_freq) 
	{
		super(name, TYPE);

		// -1 marks both values as not yet applied, so the getters return -1 until
		// onReadyToChangeParameters has run.
		this.freq = this.samplerate = -1;
		
		this.init_samplerate = init_samplerate;
		this.init_freq = init_freq;
	}
	
	protected void onReadyToChangeParameters() throws SDRException
	{
		setSampleRate(init_samplerate);
		setFrequency(init_freq);
	}
	
	void setSampleRate (long newSampleRate) throws SDRException
	{
		changeParam(PARAM_SAMPLERATE, newSampleRate);
		samplerate = newSampleRate;
	}
	
	void setFrequency (long freq) throws SDRException
	{
		changeParam(PARAM_FREQ, freq);
		this.freq = freq;
	}
	
	long getSamplerate()
	{
		return samplerate;
	}

	long getFrequency()
	{
		return freq;
	}

}
