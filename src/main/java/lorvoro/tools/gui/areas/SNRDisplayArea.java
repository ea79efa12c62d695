/*
 * Draws the latest SNR reading as centred text over a shaded block reaching from the reading's
 * height to the bottom. SNR_LEVEL messages store the reading, and calc converts the raw value to a
 * pixel row through yscale after each reading, resize or scale change, so draw only uses cached
 * numbers.
 */
package lorvoro.tools.gui.areas;

import android.graphics.Canvas;
import android.graphics.Paint;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.ResourcedString;
import lorvoro.tools.ResourcedStringBuilder;

public class SNRDisplayArea  extends GuiArea_Android {

	private static final ResourcedString SNR_TEXT = ResourcedStringBuilder.buildFor(R.string.snr_text);
	
	private final Paint centered_paint = new Paint();
	
	public SNRDisplayArea() {
		super(messages_to_handle);
	}

	@Override
	public void setColors(final int col_foreground, final int col_background, final int col_shaded, final Paint paint_text,
			final Paint paint_background, final Paint paint_shaded) {
		super.setColors(col_foreground, col_background, col_shaded, paint_text, paint_background, paint_shaded);
	
		// Copies the text paint's settings into a separate Paint so that centring does not change
		// the shared one.
		centered_paint.set(paint_text);
		centered_paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(final Canvas c) {
		c.drawColor(col_background);
		c.drawText(SNR_TEXT.getText(snr_val), parent_width2, ypx, centered_paint);
		c.drawRect(0, ypx, parent_width, parent_height, paint_shaded);
	}
	
	private float snr_val =  0;
	private long val;
	
	private static final SDRMessage[] messages_to_handle = new SDRMessage[] {
		SDRMessage.SNR_LEVEL
	};
	
	@Override
	protected void onReceiveFromServer(final SDRMessage msg, final long data, final long data2, final Object recipient) {
		switch (msg) {
			case SNR_LEVEL:
				// The text shows data/data2 as a float (125 over 10 gives 12.5), while calc
				// positions by the raw data; a zero data2 yields infinity or NaN rather than an
				// exception.
				snr_val = (float)data / data2;
				val = data;
				
				calc();
				requestRedraw();
				break;
		default:
			super.onReceiveFromServer(msg, data, data2, recipient);
		}
	}
	
	private float ypx;
	private float parent_width, parent_height, parent_width2;
	
	@Override
	public void onParentResize(final int new_w, final int new_h) {
		parent_height = new_h;
		parent_width = new_w;
		// Integer halving rounds odd widths down, e.g. 801 gives 400.
		parent_width2 = new_w / 2;

		calc();
	}
	
	@Override
	public void onParentScaleChanged(final long dx, final long dy, final boolean isLongClicked) {
		calc();
	}

	private void calc() {
		// Without a vertical scale, ypx keeps its last value, which is 0 at first.
		if (yscale == null) return;
		
		ypx = yscale.value_to_pixel_absolute(val);
	}
	
}
