package lorvoro.tools.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a {@value #NUMBER_BARS} bar quality indicator
 */
public class QualityIndicator extends View {

	private static final int NUMBER_BARS = 30;
	private static final int HALF_NUMB_BARS = NUMBER_BARS / 2;
	private final Paint pactive = new Paint();
	private final Paint pinactive = new Paint();
	private final Paint pshadow = new Paint();
	private float bar_width_px = 1;
	private float gap_and_bar_width_px = 1;
	private float height = 1;
	private static final float GAP_RATIO = 0.3f;
	private static final float GAP_AND_BAR = 1 + GAP_RATIO;
	private int barsToDraw = 0;

	public QualityIndicator(final Context context) {
		super(context);
		init();
	}

	public QualityIndicator(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public QualityIndicator(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		pactive.setColor(Color.BLACK);
		pinactive.setColor(Color.LTGRAY);
		pshadow.setColor(Color.DKGRAY);
	}

	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		final float width = w;
		//Recalculates the size of all bars: NUMBER_BARS bars and NUMBER_BARS - 1 gaps
		bar_width_px = width / 38.7f;
		gap_and_bar_width_px = bar_width_px * GAP_AND_BAR;
		height = h;
	}

	/**
	 * Sets the new percentage and posts an onDraw. Routed through
	 * postInvalidate, so it is safe to be called by callbacks.
	 */
	public void setPercentage(final int perc, final int color) {
		// Integer arithmetic truncates: 50 gives 15 bars and 3 gives 0. The result is then clamped
		// to 0..30, so out-of-range percentages are accepted.
		barsToDraw = perc * NUMBER_BARS / 100;
		if (barsToDraw < 0) {
			barsToDraw = 0;
		}
		if (barsToDraw >= NUMBER_BARS) {
			barsToDraw = NUMBER_BARS;
		}
		// color is used directly as the ARGB color of the lit bars.
		pactive.setColor(color);
		postInvalidate();
	}

	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Bars are lit from the left, so bar i is active only while i < barsToDraw.
		for (int i = 0; i < NUMBER_BARS; ++i) {
			final float xs = i * gap_and_bar_width_px;
			final float xf = xs + (bar_width_px);
			final int centerDistance = i - HALF_NUMB_BARS;
			// Only bar 15 counts as the center. On the bars to either side, the shadow is offset
			// by one pixel toward the center.
			if ((centerDistance < 1) && (centerDistance > -1)) {
				// center
				canvas.drawRect(xs, 1, xf, height, pshadow);
				canvas.drawRect(xs, 0, xf, height - 1, (i < barsToDraw) ? pactive
						: pinactive);
			} else if (centerDistance > 0) {
				// right
				canvas.drawRect(xs, 1, xf - 1, height, pshadow);
				canvas.drawRect(xs + 1, 0, xf, height - 1,
						(i < barsToDraw) ? pactive : pinactive);
			} else {
				// left
				canvas.drawRect(xs + 1, 1, xf, height, pshadow);
				canvas.drawRect(xs, 0, xf - 1, height - 1, (i < barsToDraw) ? pactive
						: pinactive);
			}
		}
	}
}
