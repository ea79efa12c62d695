/*
 * Draws a labelled vertical scale on an Android canvas. setColors takes the foreground paint and
 * sets the tick length, onParentResize turns the fractions into pixel rows, and setRange stores
 * the values. draw, under the same lock, picks the step with chooseStep and places each tick
 * linearly between y_end (min) and y_start (max).
 */
package lorvoro.tools.gui.areas;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Locale;

import lorvoro.sdr.javasdr.SDRMessage;

/**
 * A vertical value scale along the left edge, between y_start_frac and y_end_frac of the surface's
 * height: the range's minimum is at the bottom and its maximum at the top. Ticks fall on round
 * multiples of a step (1, 2 or 5 times a power of ten) chosen so that labels do not overlap.
 * Subclasses give the range through setRange.
 */
public abstract class LinearScale_Android extends GuiArea_Android {

	private static final float TICK_LENGTH_MM = 2f;
	private static final int[] STEP_MANTISSAS = {1, 2, 5};

	private final float y_start_frac, y_end_frac;
	private final Paint paint = new Paint();
	/**
	 * Guards min, max, y_start and y_end, which setRange, onParentResize and draw may reach from
	 * different threads.
	 */
	private final Object locker = new Object();
	private double min = 0, max = 0;
	private float y_start, y_end;
	private int tick_length = 1;

	protected LinearScale_Android(final SDRMessage[] messages, final float y_start_frac, final float y_end_frac) {
		super(messages);
		this.y_start_frac = y_start_frac;
		this.y_end_frac = y_end_frac;
	}

	@Override
	public void setColors(final int col_foreground, final int col_background, final int col_shaded, final Paint paint_foreground,
			final Paint paint_background, final Paint paint_shaded) {
		super.setColors(col_foreground, col_background, col_shaded, paint_foreground, paint_background, paint_shaded);
		paint.set(paint_foreground);
		// paint.set also copies the foreground paint's alignment, so LEFT is set after it.
		paint.setTextAlign(Paint.Align.LEFT);
		tick_length = Math.max(mmToPixels(TICK_LENGTH_MM), 4);
	}

	@Override
	public void onParentResize(final int width, final int height) {
		synchronized (locker) {
			y_start = y_start_frac * height;
			y_end = y_end_frac * height;
		}
	}

	protected final void setRange(final double min, final double max) {
		synchronized (locker) {
			this.min = min;
			this.max = max;
		}
		requestRedraw();
	}

	@Override
	public void draw(final Canvas c) {
		synchronized (locker) {
			final double span = max - min;
			final float span_px = y_end - y_start;
			// Nothing is drawn before both a range and a size are known, or when the range is
			// empty or reversed.
			if (span <= 0 || span_px <= 0)
				return;
			final float label_height = paint.getTextSize() * 2;
			// The step must cover two text heights in value units. Example: a span of 100 over 500
			// px with a 40 px label height gives 100*40/500 = 8, so the step is 10.
			final double step = chooseStep(span * label_height / span_px);
			for (double v = Math.ceil(min / step) * step; v <= max; v += step) {
				final float y = (float) (y_end - (v - min) * span_px / span);
				c.drawLine(0, y, tick_length, y, paint);
				// Labels are rounded to whole numbers, which the step of at least 1 allows, and
				// sit 2 px above their tick.
				c.drawText(String.format(Locale.US, "%d", Math.round(v)), tick_length, y - 2, paint);
			}
		}
	}

	/**
	 * The smallest 1, 2 or 5 times a power of ten (at least 1) that is not below min_step.
	 */
	private static double chooseStep(final double min_step) {
		for (double decade = 1;; decade *= 10)
			for (final int m : STEP_MANTISSAS)
				if (m * decade >= min_step)
					return m * decade;
	}
}
