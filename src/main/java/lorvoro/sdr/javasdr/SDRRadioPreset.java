/*
 * Holds a modulation plus offset, central, VFO and low-pass width values, fixed at construction
 * and never checked.
 */
package lorvoro.sdr.javasdr;

public class SDRRadioPreset {
	final SDRRadio.MODULATION mod;
	final long offset, central, vfo, lp_width;
	public SDRRadioPreset(SDRRadio.MODULATION mod, long offset, long central, long vfo,
			long lp_width) {
		this.mod = mod;
		this.offset = offset;
		this.central = central;
		this.vfo = vfo;
		this.lp_width = lp_width;
	}

}
