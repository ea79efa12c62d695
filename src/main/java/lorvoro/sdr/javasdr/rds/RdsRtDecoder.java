package lorvoro.sdr.javasdr.rds;

import lorvoro.sdr.javasdr.rds.RDSDecoder.RDSDecoderCallback;

public class RdsRtDecoder implements IRdsGroup {
	private final RDSTextBuilder RT = new CorrectableText(64);
	private int RT_AB = 0;	// Text A/B flag
	private boolean changed = false;
	private boolean RT_AB_reset = true;
	private boolean mode_display_characters_as_they_come = true;
	private int last_segment_code = 0;
	
	@Override
	public void handle(RdsData data, int group_type, int blockB, final boolean blockB_ok, int blockC, final boolean blockC_ok, int blockD, final boolean blockD_ok, final RDSDecoderCallback callback) {
		if (blockB_ok && blockC_ok && blockD_ok) {
			// Bit 0 set means only block D carries text, giving 2 characters per segment instead
			// of 4.
			boolean mode_2b_group = (group_type&1) == 1;
			int segment_code = blockB & 0xF;
			int AB = (blockB>>4) & 1;
			// The first group after a reset adopts its A/B flag, so it isn't taken as a new
			// message.
			if (RT_AB_reset) {
				RT_AB = AB;
				RT_AB_reset = false;
			}
			// Check end of previous 2x8 chars packet
			if (segment_code < 7 && last_segment_code >= 7) {
				if (!RT.isPartial()) {
					// All 2x8 segments received in one pass, so disable
					// 'display characters as they come' mode
					mode_display_characters_as_they_come = false;
				}
				if (changed) {
					showText(data, callback);
				}
			}
			// Checked on every group: a short message may never reach segment 7.
			if (AB != RT_AB) {
				RT_AB = AB;	//We have new message, better clean the previous RT letters including missing
				changed |= RT.clean();
				// its characters show as they come, as after a reset
				mode_display_characters_as_they_come = true;
			}
			last_segment_code = segment_code;
			final char b = (char) ((blockD>>8) & 0xff);
			final char c = (char) (blockD & 0xff);
			if (!mode_2b_group) {
				// Set position of characters
				final int text_pos = segment_code << 2;
				changed |= RT.addChar((char) ((blockC >> 8) & 0xff), text_pos);
				changed |= RT.addChar((char) (blockC & 0xff), text_pos + 1);
				changed |= RT.addChar(b, text_pos + 2);
				changed |= RT.addChar(c, text_pos + 3);
			} else {	// text position = segment_code*2
				final int text_pos = segment_code << 1;
				changed |= RT.addChar(b, text_pos);
				changed |= RT.addChar(c, text_pos + 1);
			}
			if (changed && mode_display_characters_as_they_come) {
				showText(data, callback);
			}
		}
	}
	
	private final void showText(final RdsData data, final RDSDecoderCallback callback) {
		synchronized(data) {
			data.RT = RT.createString();
		}
		callback.onChanged(RdsData.RDS_EVENT_RT_CHANGED, data);
		changed = false;
	}
	
	@Override
	public void reset(final RdsData data, final RDSDecoderCallback callback) {
		if (RT.clean()) {
			synchronized(data) {
				data.RT = null;
			}
		}
		// Set so the next pass publishes even if its characters match those just cleared.
		changed = true;
		mode_display_characters_as_they_come = true;
		RT_AB_reset = true;
		last_segment_code = 0;
	}
}
