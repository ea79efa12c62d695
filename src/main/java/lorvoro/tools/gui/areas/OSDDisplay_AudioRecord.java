/*
 * Turns recording progress into on-screen text: the constructor passes the two handled message
 * types to OSDDisplay, and each message either rebuilds or clears the inherited display text
 * before requesting a redraw.
 */
package lorvoro.tools.gui.areas;

import android.graphics.Paint;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.ResourcedString;
import lorvoro.tools.ResourcedStringBuilder;

public class OSDDisplay_AudioRecord extends OSDDisplay {

	public OSDDisplay_AudioRecord(final float x, final float y, final Paint.Align align, final boolean autosize) {
		super(messages_to_handle, x, y, align, autosize);
	}

	private static final String TIME = "%02d:%02d";
	private static final ResourcedString KB = ResourcedStringBuilder.buildFor("%d ", R.string.common_KB);
	private static final ResourcedString MB = ResourcedStringBuilder.buildFor("%.1f ", R.string.common_MB);
	private static final ResourcedString FINAL = ResourcedStringBuilder.buildFor("\u25cf ", R.string.recording_text, " %s (%s)");
	
	private static final SDRMessage[] messages_to_handle = new SDRMessage[] {
		SDRMessage.RECORDING_TIME, SDRMessage.RECORDING_STATE
	};

	@Override
	protected void onReceiveFromServer(final SDRMessage msg, final long data, final long data2, final Object recipient) {	
		switch (msg) {
			case RECORDING_TIME:
				// The recipient object must be a Long here; any other type makes the cast throw.
				final long size = (Long)recipient;
				
				// Odd time values clear the text, so it shows only on even values: 125 hides it,
				// while 124 gives "02:04".
				if ((data & 1L) == 1L) {
					display = null;
				} else {
					display =
						FINAL.getText(
							String.format(TIME, data / 60L, data % 60L),
							size < 1e6 ? KB.getText(size / 1000L) : MB.getText(size / 1e6)
						);
				}
				
				requestRedraw();
				break;
			case RECORDING_STATE:
				display = null;
				requestRedraw();
				break;
		default:
			super.onReceiveFromServer(msg, data, data2, recipient);
		}
	}
	
}
