package lorvoro.sdr.javasdr.rds;

import lorvoro.sdr.javasdr.rds.RDSDecoder.RDSDecoderCallback;

public class RdsSlowLabellingDecoder implements IRdsGroup {
	private Integer lastECCCountryCode = null;

	@Override
	public void handle(RdsData data, int group_type, int blockB, boolean blockB_ok, int blockC, boolean blockC_ok, int blockD, final boolean blockD_ok, final RDSDecoderCallback callback) {
		if(!blockC_ok) {
			return;
		}
		// Bits 12..14 of block C select the variant. Only variant 0 is handled.
		final int var = (blockC>>12) & 0x7;
		if (var == 0) {
			parseCountry(data, blockC, callback);
		}
	}
	
	private final void parseCountry(final RdsData data, final int blockC, final RDSDecoderCallback callback) {
		final int pi;
		synchronized(data) {
			pi = data.PI;
		}
		if (pi == RdsData.PI_UNKNOWN) {
			return;
		}
		// With a 16-bit PI, its top nibble fills the low 4 bits. For example, block C low byte
		// 0xE0 with PI 0xD3xx gives 0xE0D.
		final Integer code = ((blockC & 0xFF) << 4) | (pi >> 12);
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
		callback.onChanged(RdsData.RDS_EVENT_COUNTRY_CHANGED, data);
	}
	
	@Override
	public void reset(final RdsData data, final RDSDecoderCallback callback) {
		lastECCCountryCode = null;
		synchronized (data) {
			data.country = null;
		}
	}
}
