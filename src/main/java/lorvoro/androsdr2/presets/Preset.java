/*
 * Holds one stored radio preset and turns it into a PRESET message: setToRadio picks a center
 * frequency and an offset from that center that together reach freq within the hardware span.
 * Presets are ranked within a category by order, which swapPlaces exchanges and compareTo
 * compares.
 */
package lorvoro.androsdr2.presets;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadio;
import lorvoro.sdr.javasdr.SDRRadioPreset;
import lorvoro.tools.MessageClient;

public class Preset implements Comparable<Integer>
{
	/**
	 * -999 marks an unsaved preset; addOrEditPreset inserts a new row when no row in the category
	 * has this id.
	 */
	public int id = -999; // database id
	public String name;
	public long freq;
	public long centfreq;
	public long offset;
	public SDRRadio.MODULATION dem;
	public Category cat;
	public long filter;
	public int order;
	
	public Preset() { }

    public Preset(long freq, long centfreq, long offset, Category cat, int demodId, long filter) {
        this.freq = freq;
        this.centfreq = centfreq;
        this.offset = offset;
        this.cat = cat;
        this.filter = filter;
        setDemodId(demodId);
    }
	
	public void swapPlaces(Preset to) {
		int temp = order;
		order = to.order;
		to.order = temp;
	}

    public void setDemodId(int demodId) {
        SDRRadio.MODULATION[] values = SDRRadio.MODULATION.values();
        // Out-of-range ids fall back to the first modulation rather than throwing.
        dem = demodId >= 0 && demodId < values.length ? values[demodId] : values[0];
    }

    public int compareTo(Integer other) {
        return order>other ? 1 : order<other?-1 : 0;
    }

    protected Object clone() throws CloneNotSupportedException {
        Preset val = new Preset(freq, centfreq, offset, cat, dem.ordinal(), filter);
        val.id = id;
        val.name = name;
        val.order = order;
        return val;
    }

    public void setToRadio(long hwspan, MessageClient<SDRMessage> radio) {
        long hhwspan = hwspan>>1;
        long offcent = freq-centfreq;
        long retcent = centfreq;
        long retfreq = freq;
        // In every branch retcent plus retfreq equals freq. Example: hwspan 2,000,000 gives a
        // window of ±1,000,000; freq 100,500,000 with centfreq 100,000,000 is 500,000 off, inside,
        // so the center stays and the offset is 500,000.
        if(offcent>-hhwspan && offcent<hhwspan) {
            retfreq = offcent;
        } else {
            // Outside the window freq is placed a quarter span from a new center, on the same
            // side; if twice the filter would pass the span edge, the distance shrinks to half
            // span minus twice the filter. Example: freq 105,000,000, span 2,000,000, filter
            // 10,000 gives delta 500,000 and center 104,500,000.
            long desireddelta=hwspan>>2;
            if(offcent<=0) desireddelta=-desireddelta;
            if(desireddelta-filter*2<-hhwspan || desireddelta+filter*2>hhwspan) {
                if(offcent>0) desireddelta=(hhwspan-2*filter);
                else desireddelta=-(hhwspan-2*filter);
            }
            retcent = freq-desireddelta;

            if(desireddelta>-hhwspan && desireddelta<hhwspan && offcent*desireddelta>0) {
                retfreq = desireddelta;
            } else {
                retfreq = 0;
                retcent = freq;
            }
        }
        radio.sendMessageToServer(SDRMessage.PRESET, new SDRRadioPreset(dem, offset, retcent, retfreq, filter));
    }
}
