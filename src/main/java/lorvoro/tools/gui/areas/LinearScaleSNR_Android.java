/*
 * Turns the SNR strip's y scale into the dB range of the vertical scale, and recomputes it on each
 * resize and on each zoom or pan of the parent.
 */
package lorvoro.tools.gui.areas;

import lorvoro.sdr.javasdr.SDRRadio;

/**
 * The dB scale of the SNR strip: the strip's y scale holds SNR in the radio's fixed point
 * (SQUELCH_LEVEL_FIXED_POINT_DIVIDER per dB), and the scale shows the part of it in view.
 */
public class LinearScaleSNR_Android extends LinearScale_Android {

	private int height;

	public LinearScaleSNR_Android() {
		super(null, 0f, 1f);
	}

	@Override
	public void onParentResize(final int width, final int height) {
		super.onParentResize(width, height);
		this.height = height;
		calc();
	}

	@Override
	public void onParentScaleChanged(final long dx, final long dy, final boolean isLongClicked) {
		calc();
	}

	private void calc() {
		if (yscale == null || !yscale.isReady())
			return;
		final double divider = SDRRadio.SQUELCH_LEVEL_FIXED_POINT_DIVIDER;
		// The bottom pixel row (height) gives the minimum and row 0 gives the maximum, each
		// divided down to dB.
		setRange(yscale.pixels_to_value_absolute(height) / divider, yscale.pixels_to_value_absolute(0) / divider);
	}
}
