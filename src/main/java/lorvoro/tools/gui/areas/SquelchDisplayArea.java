/*
 * Shows the squelch threshold as a label and a line at its scaled height, with a filled block
 * below it in the middle of the area, and lets taps and drags set a new threshold. Incoming
 * SNR_SQUELCH_LEVEL messages update the label and the raw value; calc maps that raw value to a
 * pixel row through yscale after updates, resizes and scale changes, and touches convert a row
 * back to a value and send it.
 */
package lorvoro.tools.gui.areas;

import android.graphics.Canvas;
import android.graphics.Paint;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.ResourcedString;
import lorvoro.tools.ResourcedStringBuilder;

public class SquelchDisplayArea extends GuiArea_Android {

	private static final ResourcedString SQUELCH_FORMAT = ResourcedStringBuilder.buildFor(R.string.squelch_value_text);
	
	private final Paint centered_paint = new Paint();
	
	public SquelchDisplayArea() {
		super(messages_to_handle);
	}

	@Override
	public void setColors(final int col_foreground, final int col_background, final int col_shaded, final Paint paint_text,
			final Paint paint_background, final Paint paint_shaded) {
		super.setColors(col_foreground, col_background, col_shaded, paint_text, paint_background, paint_shaded);
	
		centered_paint.set(paint_text);
		centered_paint.setTextAlign(Paint.Align.CENTER);
		centered_paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(final Canvas c) {
		c.drawText(squelch_val, parent_width2, ypx, centered_paint);
		c.drawLine(0, ypx, parent_width, ypx, centered_paint);
		c.drawRect(squelch_rec_start, ypx, squelch_rec_end, parent_height, centered_paint);
	}
	
	private String squelch_val = "";
	private long val;
	
	private static final SDRMessage[] messages_to_handle = new SDRMessage[] {
		SDRMessage.SNR_SQUELCH_LEVEL
	};
	
	@Override
	protected void onReceiveFromServer(final SDRMessage msg, final long data, final long data2, final Object recipient) {
		switch (msg) {
			case SNR_SQUELCH_LEVEL:
				// The label formats data/data2, while the row comes from the raw data.
				squelch_val =SQUELCH_FORMAT.getText((float)data / data2);
				val = data;
				
				calc();
				requestRedraw();
				break;
		default:
			super.onReceiveFromServer(msg, data, data2, recipient);
		}
	}
	
	@Override
	public boolean handleMove(final int start_x, final int start_y, final int dx, final int dy, final int threshold, final boolean isLongClicked) {
		// Only start_y is used, and dx and dy are ignored; yscale must be set before any touch
		// arrives.
		sendMessageToServer(SDRMessage.SNR_SQUELCH_LEVEL, yscale.pixels_to_value_absolute(start_y));
		return true;
	}
	
	@Override
	public boolean handleClick(final int start_x, final int start_y, final int threshold) {
		sendMessageToServer(SDRMessage.SNR_SQUELCH_LEVEL, yscale.pixels_to_value_absolute(start_y));
		return true;
	}	
	
	private float ypx;
	private float parent_width, parent_height, parent_width2, squelch_rec_start, squelch_rec_end;
	
	@Override
	public void onParentResize(final int new_w, final int new_h) {
		parent_height = new_h;
		parent_width = new_w;
		// Integer halving rounds odd widths down, e.g. 801 gives 400.
		parent_width2 = new_w / 2;
		
		// The block covers the middle tenth of the width: for 800 pixels it runs from 360 to 440.
		squelch_rec_start = parent_width2 * 0.9f;
		squelch_rec_end = parent_width - squelch_rec_start;

		calc();
	}
	
	@Override
	public void onParentScaleChanged(final long dx, final long dy, final boolean isLongClicked) {
		calc();
	}

	private void calc() {
		if (yscale == null) return;
		
		ypx = yscale.value_to_pixel_absolute(val);
	}
	
}
