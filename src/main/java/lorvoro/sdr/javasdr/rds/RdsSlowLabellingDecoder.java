package lorvoro.sdr.javasdr.rds;

import lorvoro.sdr.javasdr.rds.RDSDecoder.RDSDecoderCallback;

public class RdsSlowLabellingDecoder implements IRdsGroup {
	private Integer lastECCCountryCode = null;

	@Override
	public void handle(RdsData data, int pi_lsb, int rds1, boolean hasRds1, int rds2, boolean hasRds2, int rds3, final boolean hasRds3, final RDSDecoderCallback callback) {
		if(!hasRds2) {
			return;
		}
		// Bits 12..14 of block 2 select the variant. Only variant 0 is handled.
		final int var = (rds2>>12) & 0x7;
		if (var == 0) {
			parseCountry(data, rds2, callback);
		}
	}
	
	private final void parseCountry(final RdsData data, final int rds2, final RDSDecoderCallback callback) {
		final int pi;
		synchronized(data) {
			pi = data.PI;
		}
		if (pi == 0xFF00000) {
			return;
		}
		// With a 16-bit PI, its top nibble fills the low 4 bits. For example, block 2 low byte
		// 0xE0 with PI 0xD3xx gives 0xE0D.
		final Integer code = ((rds2 & 0xFF) << 4) | (pi >> 12);
		if (code.equals(lastECCCountryCode)) {
			return;
		}
		// Stored even when no country matches, so a repeated unknown code is not looked up again.
		lastECCCountryCode = code;
		final RdsCountry country = RdsCountry.of(code);
		if (country == null) {
			return;
		}
		synchronized (data) {
			data.country = country;
		}
		callback.onChanged(8, data);
	}
	
	@Override
	public void reset(final RdsData data, final RDSDecoderCallback callback) {
		lastECCCountryCode = null;
		synchronized (data) {
			data.country = null;
		}
	}
}
