/*
 * Lowpass filter that builds either Hamming-windowed sinc FIR taps or second-order IIR
 * coefficients from the input rate and cutoff width. It sends them through the base class, which
 * calls calcCoeffFor whenever the rates, width or type change.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;

class SDRFilter_lowpass extends SDRFilter_firiir
{
	public enum TYPE {FIR, IIR}

	private final float [] taps;
	private final int FILTER_SIZE, FILTER_SIZE2;
	private final int M;
	private TYPE type;

	SDRFilter_lowpass(String name,
			long inrate, long outrate, long width, TYPE type, SnrCallback callback, int taps_count)
	{
		super(name, inrate, outrate, width, callback);

		this.type = type;
		// Forces an odd tap count so there is one centre tap. For example, 64 becomes 65, giving
		// centre index 32 and M = 64.
		this.FILTER_SIZE = taps_count | 1;
		this.FILTER_SIZE2 = FILTER_SIZE >> 1;
		this.M = FILTER_SIZE-1;
		this.taps = new float[FILTER_SIZE];
	};

	private void setFIRTaps(long inrate, long filter_width) throws SDRException
	{
		//Hamming window
		float cutoff = (float)(2.0 * filter_width / inrate);
		final float k1 = (float) (2.0*Math.PI / M);
		float x,f;

		for (int i = 0; i < FILTER_SIZE2; i++)
		{
			// x is nonzero here because i stays below the centre.
			x = (float) ((i-FILTER_SIZE2)*Math.PI);
			f = cutoff*x;
			f = (float) Math.sin(f)/x;
			taps[i] = f*(0.54f - 0.46f*((float)Math.cos(i*k1)));
		}


		// The centre tap is the limit of sin(cutoff * x) / x as x approaches 0.
		taps[FILTER_SIZE2] = cutoff;//Lowpass creator code
		// Mirrors the left half. With 65 taps, taps[64] = taps[0].
		for (int i = FILTER_SIZE2 + 1; i < FILTER_SIZE; i++)
			taps[i] = taps[FILTER_SIZE - i - 1];

		setFIRTaps(taps);
	}

	private void setIIRCoeff(long inrate, long filter_width) throws SDRException
	{
		float part0, c, gain, part3;

		// part3 is the cotangent of pi * width / (2 * inrate). The results are sent as a0 = c, a1
		// = part0, a2 = gain, b1 = 2 * gain, b2 = gain.
		part3 = (float) (1.0 / Math.tan(filter_width / 2f * Math.PI / (float) inrate));
		gain = 1 / (1 + part3*0.9f + part3*part3);
		c = 2 * (1 - part3*part3) * gain;//n1...
		part0 = 1 - part3*0.9f + part3*part3;//n2
		part0 *= gain;

		setIIRcoeff(c, part0, gain, 2*gain, gain);
	}

	@Override
	void calcCoeffFor(long inrate, long width) throws SDRException
	{
		switch (type)
		{
		case FIR: 
			setFIRTaps(inrate, width);  
			break;
		case IIR: 
			setIIRCoeff(inrate, width);
			break;
		}
	}

	/**
	 * Recomputes and resends coefficients with the current rates and width under the new type.
	 */
	public void setType(TYPE type) throws SDRException
	{
		this.type = type;
		setInrateOutrateWidth(inrate, outrate, width);
	}
}
