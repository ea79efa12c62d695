/*
 * Decodes two RDS group 0 fields: programme service name characters from block D, placed by the
 * pair index in block B, and alternative frequency codes from block C. AF codes are buffered after
 * a count header until the next header arrives. The sequence is then validated, classified as
 * method A or B, converted to frequencies and stored in a Transmitter on the shared RdsData. PS
 * text is published before the new pair is written, and only if some character changed. reset
 * clears the PS position, the AF state and the AF list held in data.
 */
package lorvoro.sdr.javasdr.rds;

import static lorvoro.sdr.javasdr.rds.RdsAf.RDS_AF_ROOT_TRANSMITTER;

import lorvoro.sdr.javasdr.rds.RDSDecoder.RDSDecoderCallback;
import lorvoro.sdr.javasdr.rds.RdsAf.Frequency;
import lorvoro.sdr.javasdr.rds.RdsAf.Transmitter;

/**
 * Decodes the programme service name from block D, two characters per group, and the alternative
 * frequency list from block C when group_type is 0.
 */
public class RdsPsDecoder implements IRdsGroup {
	private final RDSTextBuilder PS = new CorrectableText(8);
	private boolean hasPsChanged = false;
	private int lastpos = 0;
	
	/**
	 * Raw AF codes: index 0 holds the count header, index 1 the first frequency code, then the
	 * rest in pairs; reaching index 50 drops the sequence through resetAf.
	 */
	private final int[] AF_BUFFER = new int[51];
	private final int[] FREQ_BUFFER = new int[51];
	private final Frequency.TYPE[] FREQ_TYPE_BUFFR = new Frequency.TYPE[51];
	private int FREQ_BUFF_ID = 0;
	/**
	 * Transmitter key: the root transmitter for method A, or the first frequency in hertz for
	 * method B.
	 */
	private Integer FREQ_BUFF_KEY = RDS_AF_ROOT_TRANSMITTER;
	/**
	 * -1 means no count header has been seen, so incoming codes are ignored.
	 */
	private int AF_BUFF_ID = -1;
	private int IDS_TO_FOLLOW = 0;
	private int ID = -1;
	private boolean LAST_FM = false;
	private static final int AF_FILLER_CODE = 0xCD;
	private static final int AF_LFMF_FREQ_TO_FOLLOW_CODE = 0xFA;
	
	@Override
	public void handle(final RdsData data, final int group_type, final int blockB, final boolean blockB_ok, final int blockC, final boolean blockC_ok, final int blockD, final boolean blockD_ok, final RDSDecoderCallback cb) {
		if(blockB_ok && blockD_ok) {
			decodePs(data, blockB, blockD, cb);
		}
		if (blockC_ok && (group_type == 0)) {
			decodeAf(data, blockC, cb);
		}
	}
	
	private final void decodePs(final RdsData data, final int blockB, final int blockD, final RDSDecoderCallback cb) {
		final char bc1 = (char) ((blockD>>8) & 0xFF);
		final char bc2 = (char) (blockD & 0xFF);
		// The low two bits pick a character pair, so the position is 0, 2, 4 or 6; for example,
		// blockB & 3 == 3 writes characters 6 and 7.
		final int charPos =  ( blockB & 3 ) << 1;
		// A wrap such as lastpos 6 followed by charPos 0 means the previous cycle is done, so its
		// text is published before the new pair overwrites it.
		if ((charPos < 3 && lastpos >= 3 || PS.isPartial()) && hasPsChanged) {
			final String ps = PS.createString();
			synchronized(data) {
				data.PS = ps;
				hasPsChanged = false;
			}
			cb.onChanged(RdsData.RDS_EVENT_PS_CHANGED, data);
		}
		hasPsChanged |= PS.addChar(bc1, charPos);
		hasPsChanged |= PS.addChar(bc2, charPos + 1);
		lastpos = charPos;
	}
	
	private final void decodeAf(final RdsData data, final int blockC, final RDSDecoderCallback cb) {
		final int af_h = (blockC>>8) & 0xFF;
		final int af_l = blockC & 0xFF;
		if (validData(af_h) && validData(af_l)) {
			// Count headers 225..249 give 1..24 frequencies; for example 229 sets IDS_TO_FOLLOW to
			// 5.
			if (af_h > 224 && af_h < 250) {	// new number of frequencies to expect
				// The previous list is committed only if the count of valid frequencies matched
				// its header.
				if (ID == IDS_TO_FOLLOW && ID > 0) // committing previously read af if any
					commitAf(data, cb);
				IDS_TO_FOLLOW = af_h - 224;
				AF_BUFF_ID = 0;
				ID = 0;
				LAST_FM = true;
			}
			if (AF_BUFF_ID >= 0) {
				registerNext(af_h);
				registerNext(af_l);
				if (AF_BUFF_ID >= AF_BUFFER.length - 1)	// buffer full
					resetAf();
			}
		} else
			resetAf();
	}
	
	private final void registerNext(final int af) {
		if (validAf(af, LAST_FM))
			ID++;
		// After the LF/MF marker 250, the next code is checked against the LF/MF range (below 136)
		// instead of the FM range.
		LAST_FM = (af != AF_LFMF_FREQ_TO_FOLLOW_CODE);
		AF_BUFFER[AF_BUFF_ID++] = af;
	}
	
	private final void resetAf() {
		AF_BUFF_ID = -1;
		IDS_TO_FOLLOW = -1;
		ID = -1;
		LAST_FM = true;
	}
	
	private boolean validate() {
		if ((AF_BUFF_ID & 1) != 0)
			return false;
		if (!validAf(AF_BUFFER[1], true))
			return false;
		boolean after_lfmf = false;
		int filler_ctr = 0;
		for (int i = 2; i < AF_BUFF_ID; i++) {
			final int af = AF_BUFFER[i];
			if (af==250)
				if (after_lfmf) {
					return false;
				} else {
					after_lfmf = true;
					continue;
				}
			if (af==AF_FILLER_CODE) {
				filler_ctr++;
			}
			after_lfmf = false;
		}
		final boolean ids_to_follow_even = (IDS_TO_FOLLOW & 1) == 0;
		// An odd frequency count leaves no filler; an even count needs exactly one filler, as the
		// last byte. For example, four frequencies give header, f1, f2, f3, f4, filler.
		return (filler_ctr == 0 && !ids_to_follow_even)
				|| (filler_ctr == 1 && ids_to_follow_even && (AF_BUFFER[AF_BUFF_ID - 1] == AF_FILLER_CODE));
	}
	
	/**
	 * Returns true for method B, false for method A, and null when the list fits both or neither.
	 * Method B pairs hold the tuned frequency exactly once; method A pairs do not repeat it.
	 */
	private Boolean isTypeB() {
		final int freq1 = AF_BUFFER[1];
		boolean isA = true;
		boolean isB = true;
		for (int i = 2; i < AF_BUFF_ID; i+=2) {
			final int af1 = AF_BUFFER[i];
			final int af2 = AF_BUFFER[i + 1];
			if (af1 != AF_LFMF_FREQ_TO_FOLLOW_CODE) {
				final boolean lfmf = af2 == AF_LFMF_FREQ_TO_FOLLOW_CODE;
				if (lfmf)
					isB = false;
				if (af1 == AF_FILLER_CODE || af2 == AF_FILLER_CODE) {
					isB = false;
				}
				if (af1 != freq1 && af2 != freq1) {
					isB = false;
				}
				if (af1 == freq1 && af2 == freq1) {
					isB = false;
				}
				if (lfmf ? af2 == freq1 : af1 == freq1 || af2 == freq1) {
					isA = false;
				}
			}
		}
		if (isA == isB) {
			return null;
		}
		return isB;
	}
	
	private final void commitAf(final RdsData data, final RDSDecoderCallback cb) {
		if (!validate()) {
			return;
		}
		final Boolean typeB = isTypeB();
		if (typeB == null) {
			return;
		}
		FREQ_BUFF_ID = 0;
		if (typeB) {
			parseB();
		} else {
			parseA();
		}
		if (FREQ_BUFF_ID <= 0) {
			return;
		}
		synchronized(data) {
			// Compare and replace happen under the data lock, and the event fires only when the
			// stored list differs.
			final Transmitter rec = data.getAf().buildTransmitterAtFrequency(FREQ_BUFF_KEY);
			if (!rec.compareTo(FREQ_BUFFER, FREQ_BUFF_ID)) {
				rec.clearAndSetTo(FREQ_BUFFER, FREQ_TYPE_BUFFR, FREQ_BUFF_ID);
				cb.onChanged(RdsData.RDS_EVENT_AF_CHANGED, data);
			}
		}
	}
	
	private final void parseA() {
		FREQ_BUFF_KEY = RDS_AF_ROOT_TRANSMITTER;
		putInFreqBuffer(getFreq(AF_BUFFER[1], true), Frequency.TYPE.FM);
		boolean isFMFreq = true;
		for (int i = 2; i < AF_BUFF_ID; i++) {
			final int af = AF_BUFFER[i];
			if (af == 250) {
				isFMFreq = false;
			} else if (af != AF_FILLER_CODE) {
				// After a 250 marker, codes below 16 are LF and the rest MF; any following code is
				// read as FM again.
				putInFreqBuffer(getFreq(af, isFMFreq), isFMFreq ? Frequency.TYPE.FM : af < 16 ? Frequency.TYPE.LF : Frequency.TYPE.MF);
				isFMFreq = true;
			}
		}
	}
	
	private final void parseB() {
		final int firstFreq = AF_BUFFER[1];
		FREQ_BUFF_KEY = getFreq(firstFreq, true);
		for (int i = 2; i < AF_BUFF_ID; i+=2) {
			final int af1 = AF_BUFFER[i];
			final int af2 = AF_BUFFER[i + 1];
			if (af1==AF_LFMF_FREQ_TO_FOLLOW_CODE) {
				putInFreqBuffer(getFreq(af2, false), af2 < 16 ? Frequency.TYPE.LF : Frequency.TYPE.MF);
			} else {
				// A pair in descending order marks a regional variant.
				final Frequency.TYPE o = af2 < af1 ? Frequency.TYPE.REGIONAL_VARIANT_FM : Frequency.TYPE.FM;
				if (af1==firstFreq)
					putInFreqBuffer(getFreq(af2, true), o);
				else
					putInFreqBuffer(getFreq(af1, true), o);
			}
		}
	}
	
	private final void putInFreqBuffer(final int freq, final Frequency.TYPE type) {
		FREQ_BUFFER[FREQ_BUFF_ID] = freq;
		FREQ_TYPE_BUFFR[FREQ_BUFF_ID++] = type;
	}
	
	@Override
	public void reset(final RdsData data, final RDSDecoderCallback cb) {
		lastpos = 0;
		// data.PS is rewritten only when clean returns true.
		if (PS.clean()) {
			synchronized(data) {
				data.PS = PS.createString();
				hasPsChanged = false;
			}
		}
		resetAf();
		synchronized (data) {
			data.rdsAf.clear();
		}
	}
	
	/**
	 * FM code 1 gives 87,600,000 Hz; LF code 1 gives 153,000 Hz; MF code 16 gives 531,000 Hz.
	 */
	private static final int getFreq(final int code, final boolean isFM) {
		if (isFM) {
			return (875 + code) * 100000;
		} else {
			if (code < 16) {
				return (144 + code * 9) * 1000;	//LW
			}
			return (387 + code*9) * 1000;	//MW
		}
	}
	
	private static final boolean validAf(final int freq, final boolean fm) {
		return freq > 0 && freq < (fm ? 205 : 136);
	}
	
	private static final boolean validData(final int b) {
		// Accepts 1..205 (frequencies and filler) and 225..250 (headers and the LF/MF marker); any
		// other byte aborts the current AF sequence.
		return (b > 0 && b < 206) || (b > 224 && b < 251);
	}
}
