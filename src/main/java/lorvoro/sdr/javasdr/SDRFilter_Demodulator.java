/*
 * Demodulator filter of type 6. It stores initial filter size, sample rate, modulation and audio
 * boost, and pushes them to the runner once bound. Each setter sends one parameter and caches the
 * value for the getters. Incoming RDS notifications and debug constellation arrays are decoded and
 * passed to an RDSDecoder built from the given callback.
 */
package lorvoro.sdr.javasdr;

import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.rds.RDSDecoder;

class SDRFilter_Demodulator extends SDRFilter{
	private static final int TYPE=6;
	static final int PARAM_SAMPRATE=0;
	static final int PARAM_FILTER_SIZE=1;
	static final int PARAM_PLL_RESET=3;
	static final int PARAM_TYPE=2;
	static final int PARAM_AUDIO_BOOST =4;
	static final int PARAM_RDS_BCD=103;
	static final int PARAM_RDS_PI=102;
	static final int PARAM_RDS_ERR_PER_SEC=104;
	static final int PARAM_RDS_SYNC=101;
	static final int PARAM_RDS_CONST=5;
	static final int PARAM_RDS_DEBUG_CONST=150;
	/**
	 * Holds -1 until a sample rate is first sent successfully; filtersize behaves the same way.
	 */
	private long samprate=-1;
	private final long init_samprate;
	private final long init_filtersize;
	private long filtersize=-1;
	private final SDRRadio.MODULATION init_type;
	/**
	 * Default of 100 that is sent when the filter is bound, unless changed earlier.
	 */
	private long audio_boost=100;
	private SDRRadio.MODULATION type=SDRRadio.MODULATION.FM;
	private int rdsConstellationFps;

	private final RDSDecoder rds;
	SDRFilter_Demodulator(String name, long init_samprate,  long init_filtersize, SDRRadio.MODULATION init_type, RDSDecoder.RDSDecoderCallback rdsCallback){
		super(name, TYPE);
		this.init_filtersize=init_filtersize;
		this.init_samprate=init_samprate;
		this.init_type=init_type;
		rds=new RDSDecoder(rdsCallback);
	}
	@Override
	protected void onReadyToChangeParameters() throws SDRException{
		// Initial values go out in this order: filter size, sample rate, demodulation, audio
		// boost.
		setFilterSize(init_filtersize);
		setSamprate(init_samprate);
		setDemodulation(init_type);
		setAudioBoost(audio_boost);
	}
	@Override
	void onParamChanged(int param, long valLong, long valLong2, Object valObj) throws SDRException{
		switch(param){
			case PARAM_RDS_PI:
				rds.onPi((int)valLong);
				break;
			case PARAM_RDS_SYNC:
				rds.onSyncStatusChanged(valLong!=0);
				break;
			case PARAM_RDS_BCD:
			{
				// valLong packs three values in bits 0-15, 16-31 and 32 up; e.g. 0x000300020001
				// gives block B 1, block C 2, block D 3. valLong2 bits 0-2 hold the flags.
				int blockB=(int)(0xFFFF&(valLong));
				boolean blockB_ok=(valLong2&0x01)==0x01;
				int blockC=(int)(0xFFFF&(valLong>>16));
				boolean blockC_ok=((valLong2>>1)&0x01)==0x01;
				// Block D takes every bit from 32 up, without a 16-bit mask.
				int blockD=(int)(valLong>>32);
				boolean blockD_ok=((valLong2>>2)&0x01)==0x01;
				rds.onDataReceived(blockB, blockB_ok, blockC, blockC_ok, blockD, blockD_ok);
			}
				break;
			case PARAM_RDS_ERR_PER_SEC:
				rds.onErrorPerSecondCalculated(valLong, valLong2);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onIntArrayReady(int[] array, int arraytype, int filled)
			throws SDRException {
		switch(arraytype){
			// Only debug constellation arrays go to the decoder; other types fall through to the
			// base no-op.
			case PARAM_RDS_DEBUG_CONST:
				rds.onConstellationData(array, filled);
				break;
			default:
				super.onIntArrayReady(array, arraytype, filled);
		}
	}
	/**
	 * The cached field changes only after changeParam returns, so a thrown SDRException leaves the
	 * getter showing the previous value.
	 */
	void setFilterSize(long filtersize)throws SDRException{
		changeParam(PARAM_FILTER_SIZE, filtersize);
		this.filtersize=filtersize;
	}
	void setSamprate(long samprate)throws SDRException{
		changeParam(PARAM_SAMPRATE, samprate);
		this.samprate=samprate;
	}
	void setAudioBoost(long audio_boost)throws SDRException{
		changeParam(PARAM_AUDIO_BOOST, audio_boost);
		this.audio_boost=audio_boost;
	}
	void setDemodulation(SDRRadio.MODULATION type)throws SDRException{
		// The modulation is sent as its enum ordinal, so reordering the MODULATION constants
		// changes the numbers sent.
		changeParam(PARAM_TYPE, type.ordinal());
		this.type=type;
	}
	void setRdsConstellationFps(int val)throws SDRException{
		changeParam(PARAM_RDS_CONST, val);
		rdsConstellationFps=val;
	}
	void pllReset()throws SDRException{
		// The reset applies only in FM; in other modes neither the runner nor the RDS decoder is
		// touched.
		if(type==null||type!=SDRRadio.MODULATION.FM){
			return;
		}
		// The runner reset is sent first, and the RDS decoder state is cleared only if that call
		// does not throw.
		changeParam(PARAM_PLL_RESET, 1);
		rds.reset();
	}
	long getFilterSize(){
		return this.filtersize;
	}
	long getSamprate(){
		return samprate;
	}
	SDRRadio.MODULATION getDemodulation(){
		return type;
	}
	int getConstellationFps(){
		return rdsConstellationFps;
	}
}
