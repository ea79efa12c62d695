/*
 * Draws one line of text on an Android canvas. setColors takes the foreground paint but keeps the
 * constructor's alignment, and records the base text size. onParentResize records the surface
 * size. When display is not null, draw fits the text to the width if autosize is on, then places
 * it by the fractions.
 */
package lorvoro.tools.gui.areas;

import android.graphics.Canvas;
import android.graphics.Paint;

import lorvoro.sdr.javasdr.SDRMessage;

/**
 * On-screen text. Subclasses set display (null hides it) and call requestRedraw. x and y are
 * fractions of the surface: 0 puts the text against the left or top edge, 1 against the right or
 * bottom edge, and align says which end of the text x is. With autosize the text shrinks until it
 * fits the surface's width.
 */
public class OSDDisplay extends GuiArea_Android {

	protected volatile String display = null;

	private final float x_frac, y_frac;
	private final boolean autosize;
	private final Paint paint = new Paint();
	private float text_size;
	private int width, height;

	public OSDDisplay(final SDRMessage[] messages, final float x, final float y, final Paint.Align align, final boolean autosize) {
		super(messages);
		this.x_frac = x;
		this.y_frac = y;
		this.autosize = autosize;
		paint.setTextAlign(align);
	}

	@Override
	public void setColors(final int col_foreground, final int col_background, final int col_shaded, final Paint paint_foreground,
			final Paint paint_background, final Paint paint_shaded) {
		super.setColors(col_foreground, col_background, col_shaded, paint_foreground, paint_background, paint_shaded);
		// paint.set would replace the alignment given to the constructor, so it is saved and put
		// back.
		final Paint.Align align = paint.getTextAlign();
		paint.set(paint_foreground);
		paint.setTextAlign(align);
		text_size = paint_foreground.getTextSize();
	}

	@Override
	public boolean isVisible() {
		return display != null;
	}

	@Override
	public void onParentResize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void draw(final Canvas c) {
		final String text = display;
		if (text == null)
			return;
		// Each draw starts again from the base size, so a shrink made for a long text does not
		// carry over to a shorter one.
		paint.setTextSize(text_size);
		if (autosize && width > 0) {
			final float w = paint.measureText(text);
			if (w > width)
				paint.setTextSize(text_size * width / w);
		}
		final Paint.FontMetrics fm = paint.getFontMetrics();
		final float text_height = fm.descent - fm.ascent;
		// The ascent is negative, so subtracting it puts the text's top at y_frac times the free
		// height: 0 touches the top edge, and 1 puts the descent on the bottom edge.
		c.drawText(text, x_frac * width, y_frac * (height - text_height) - fm.ascent, paint);
	}
}
