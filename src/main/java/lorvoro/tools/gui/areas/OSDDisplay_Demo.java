/*
 * Shows a demo-mode notice depending on the pro-version flag from the server: that one message
 * sets or clears the inherited display text and requests a redraw, and every other message goes to
 * OSDDisplay.
 */
package lorvoro.tools.gui.areas;

import android.graphics.Paint;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.ResourcedString;
import lorvoro.tools.ResourcedStringBuilder;

public class OSDDisplay_Demo extends OSDDisplay {
	private boolean isDemo = false;
	
	public OSDDisplay_Demo(final float x, final float y, final Paint.Align align, final boolean autosize) {
		super(messages_to_handle, x, y, align, autosize);
	}

	private static final ResourcedString DEMO_TEXT = ResourcedStringBuilder.buildFor(R.string.osd_demo_mode);
	
	private static final SDRMessage[] messages_to_handle = new SDRMessage[] {
		SDRMessage.PRO_VERSION
	};

	@Override
	protected void onReceiveFromServer(final SDRMessage msg, final long data, final long data2, final Object recipient) {	
		switch (msg) {
			case PRO_VERSION:
				// Only a value of zero counts as demo; any nonzero value clears the notice.
				isDemo = (data == 0L);
				display = isDemo ? DEMO_TEXT.getText() : null;
	
				requestRedraw();
				break;
		default:
			super.onReceiveFromServer(msg, data, data2, recipient);
		}
	}
	
}
