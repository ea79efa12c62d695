/*
 * Tracks smoothed extremes of packed FFT data to derive a dB display range of at least 30 dB, and
 * converts each packed value into two floats clamped to [-100, 0]. setFFTaveraged sets the divider
 * that every later division uses, and the constructor calls it first. analyzeFFT updates min_db,
 * max_db and the normalized buffer in one pass each call.
 */
package lorvoro.sdr.javasdr;

public class FFTAutoResizer{
	private static final float DAMPVAM1=0.95f;
	private static final float DAMPVAL=0.05f;
	private static final int MIN_DB=-100;//the lowest value for db which we still take through to drawing
	private int last_averaged;
	private int FFT_DB_DIVIDER;
	private float global_maxval;
	private float global_minval;
	private boolean global_set=false;
	public FFTAutoResizer(int fft_averaged){
		setFFTaveraged(fft_averaged);
	}
	public void setFFTaveraged(int fft_averaged){
		// fft_averaged must be nonzero, because every conversion divides by this value; averaging
		// 8 gives 32 raw units per dB.
		FFT_DB_DIVIDER=4*fft_averaged;
		if(last_averaged!=0){//i.e. not initialized for first time
			// Rescales the smoothed extremes so they keep the same dB meaning; going from 4 to 8
			// doubles them.
			float rat=(float)fft_averaged/(float)last_averaged;
			global_maxval*=rat;
			global_minval*=rat;
		}
		last_averaged=fft_averaged;
	}
	
	private static final int LOG_MIN_SPAN_DB=30;
	int normalized_data_size;
	float[] normalized_data;
	int min_db;
	int max_db;
	public void analyzeFFT(int[] rawdata, int size_data){
		int maxval=-32768;
		int minval=32767;
		// Only even indices feed the min/max search, and only their upper 16 bits.
		for(int ii=0,isze=size_data;ii<isze;ii+=2){
			int maxs=rawdata[ii]>>16;
			if(maxs>maxval){
				maxval=maxs;
			}
			if(maxs<minval){
				minval=maxs;
			}
		}

		if(!global_set){
			global_maxval=maxval;
			global_minval=minval;
			global_set=true;
		}else{
			// Exponential smoothing: each call moves the stored extremes 5% toward this frame's
			// values.
			global_maxval=global_maxval*DAMPVAM1+maxval*DAMPVAL;
			global_minval=global_minval*DAMPVAM1+minval*DAMPVAL;
		}
		int maxval_=(int)global_maxval;
		int minval_=(int)global_minval;

		int sdb=(maxval_-minval_)/FFT_DB_DIVIDER;
		// With divider 32, min -3200 and max -2400, the span is 25 dB, below 30, so max becomes
		// -3200+960=-2240, which gives min_db -100 and max_db -70.
		if(sdb<LOG_MIN_SPAN_DB){
			maxval_=FFT_DB_DIVIDER*LOG_MIN_SPAN_DB+minval_;
		}
		min_db=minval_/FFT_DB_DIVIDER;
		max_db=maxval_/FFT_DB_DIVIDER;
		
		//now normalize data
		int ln=(size_data<<1);
		// The buffer only grows and is reused when large enough; it needs two floats for each raw
		// int.
		if(normalized_data_size<ln){
			normalized_data=new float[ln];
		}
		normalized_data_size=ln;
		float[] dta=normalized_data;
		//each raw value packs two 16-bit halves; both are scaled and clamped to [MIN_DB, 0]
		for(int ii=0,isze=size_data,index=0;ii<isze;++ii){
			int val=rawdata[ii];
			// Shifting left then arithmetically right sign-extends the low 16 bits, while the
			// plain right shift takes the high half.
			float i=(float)(val<<16>>16)/(float)FFT_DB_DIVIDER;
			float q=(float)(val>>16)/(float)FFT_DB_DIVIDER;
			
			if(i>=0){
				i=0;
			}else if(i<=MIN_DB){
				i=MIN_DB;
			}
			dta[index++]=i;
			if(q>=0){
				q=0;
			}else if(q<=MIN_DB){
				q=MIN_DB;
			}
			dta[index++]=q;
		}
	}
}
