/*
 * Keeps two RGB_565 bitmaps under locker. onParentResize sizes and clears them. onFFT maps the
 * bins to pixel columns lazily through mapBins and hands the levels to the natives, while draw
 * only copies the finished bitmaps. Clearing uses the background converted in setColors, so
 * bitmaps sized before setColors are cleared to 0. Any scale change or new FFT length forces a
 * remap before the next line.
 */
package lorvoro.tools.gui.areas;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.BitmapTools;
import lorvoro.tools.ColorTransferFunctionCreator;
import lorvoro.tools.ColorTransferFunctionCreator.ColorIndexPair;

/**
 * The spectrum in the top spectrum_frac of the surface and the waterfall below it. Each
 * FFT_ARRAY_READY (val1 values, obj a float[] of dB from the lowest to the highest frequency of
 * the band) is turned into one level per pixel column, 0 at the bottom and 1 at the top of the dB
 * span that SPECTRUM_DB_SPAN gives, and drawn by the BitmapTools natives through a colour transfer
 * function: the spectrum as columns filled up to their level, and a new waterfall line on top
 * that pushes the older ones down. A pixel column shows the strongest FFT bin that falls under it,
 * so a narrow carrier is not lost when the band is wider than the screen.
 */
public class ImageDrawerArea_Android extends GuiArea_Android {

	private static final int CTF_SIZE = 256;

	private static final SDRMessage[] messages_to_handle = new SDRMessage[] {
		SDRMessage.FFT_ARRAY_READY, SDRMessage.SPECTRUM_DB_SPAN, SDRMessage.FFT_SIZE
	};

	/**
	 * Weak to strong: dark blue, blue, cyan, yellow, red.
	 */
	private static final short[] ctf = new short[CTF_SIZE];
	static {
		ColorTransferFunctionCreator.createCTFRGB_565(ctf,
				new ColorIndexPair(0x000040, 0.0),
				new ColorIndexPair(0x0000FF, 0.3),
				new ColorIndexPair(0x00FFFF, 0.55),
				new ColorIndexPair(0xFFFF00, 0.75),
				new ColorIndexPair(0xFF0000, 1.0));
	}

	private final float spectrum_frac;
	private final Object locker = new Object();

	private Bitmap spectrum, waterfall;
	private int width, spectrum_height;
	/**
	 * RGB_565 form of col_background; 0 until setColors runs.
	 */
	private short background = 0;

	private float min_db = -100, max_db = 0;

	/**
	 * The FFT bins under pixel column x are bin_start[x] up to, not including, bin_start[x + 1],
	 * and at least bin_start[x] itself (zoomed in, neighbouring columns share a bin). Rebuilt when
	 * the scale, the width or the FFT length changes.
	 */
	private int[] bin_start = new int[1];
	/**
	 * -1 matches no FFT length, so the next onFFT rebuilds bin_start.
	 */
	private int mapped_bins = -1;
	private float[] levels = new float[0];

	public ImageDrawerArea_Android(final float spectrum_frac) {
		super(messages_to_handle);
		this.spectrum_frac = spectrum_frac;
	}

	@Override
	public void setColors(final int col_foreground, final int col_background, final int col_shaded, final android.graphics.Paint paint_foreground,
			final android.graphics.Paint paint_background, final android.graphics.Paint paint_shaded) {
		super.setColors(col_foreground, col_background, col_shaded, paint_foreground, paint_background, paint_shaded);
		// Converted because both bitmaps and the colour table use RGB_565.
		background = ColorTransferFunctionCreator.toRGB_565(col_background);
	}

	@Override
	public void onParentResize(final int width, final int height) {
		synchronized (locker) {
			this.width = width;
			// Example: height 800 and spectrum_frac 0.25 give 200 rows of spectrum and 600 rows of
			// waterfall.
			spectrum_height = (int) (spectrum_frac * height);
			final int waterfall_height = height - spectrum_height;
			spectrum = spectrum_height > 0 && width > 0 ? Bitmap.createBitmap(width, spectrum_height, Bitmap.Config.RGB_565) : null;
			waterfall = waterfall_height > 0 && width > 0 ? Bitmap.createBitmap(width, waterfall_height, Bitmap.Config.RGB_565) : null;
			clear(spectrum);
			clear(waterfall);
			levels = new float[width];
			// The extra entry holds the right edge of the last column.
			bin_start = new int[width + 1];
			mapped_bins = -1;
		}
	}

	@Override
	public void onParentScaleChanged(final long dx, final long dy, final boolean isLongClicked) {
		synchronized (locker) {
			// A pan or zoom moves the values under each pixel, so the map is rebuilt on the next
			// FFT.
			mapped_bins = -1;
		}
	}

	private void clear(final Bitmap b) {
		if (b != null)
			BitmapTools.fillBitmap(b, 0, b.getWidth() * b.getHeight(), background);
	}

	@Override
	protected void onReceiveFromServer(final SDRMessage msg, final long val1, final long val2, final Object obj) {
		switch (msg) {
			case SPECTRUM_DB_SPAN:
				synchronized (locker) {
					// Taken as given; onFFT falls back to a span of 1 when max is not above min.
					min_db = val1;
					max_db = val2;
				}
				break;
			case FFT_SIZE:
				// Older lines had another resolution.
				synchronized (locker) {
					clear(waterfall);
				}
				requestRedraw();
				break;
			case FFT_ARRAY_READY:
				onFFT((float[]) obj, (int) val1);
				requestRedraw();
				break;
			default:
				super.onReceiveFromServer(msg, val1, val2, obj);
		}
	}

	private void onFFT(final float[] fft, final int count) {
		synchronized (locker) {
			if (width <= 0 || count <= 0)
				return;
			if (mapped_bins != count)
				mapBins(count);
			// Example: min -100, max 0 and a peak of -25 dB give a level of 0.75.
			final float span = max_db > min_db ? max_db - min_db : 1;
			for (int x = 0; x < width; x++) {
				// mapBins can set an entry to count, so the first bin is capped at count - 1 to
				// stay inside fft.
				final int first = Math.min(bin_start[x], count - 1);
				float db = fft[first];
				for (int i = first + 1; i < bin_start[x + 1]; i++)
					if (fft[i] > db)
						db = fft[i];
				levels[x] = (db - min_db) / span;
			}
			if (spectrum != null)
				BitmapTools.drawSpectrumWithCtf(spectrum, ctf, 0, levels, width, width, background);
			if (waterfall != null)
				BitmapTools.drawCtfToBitmap(waterfall, ctf, width, levels, 0, width);
		}
	}

	/**
	 * The FFT covers the x scale's whole value range (the band the sample rate spans), so pixel x
	 * shows the bins from the value at x up to the value at x + 1.
	 */
	private void mapBins(final int count) {
		// Without a usable scale, pixels map linearly onto the bins as x * count / width.
		final boolean ready = xscale != null && xscale.isReady() && xscale.getMaxVal() > xscale.getMinVal();
		final long min = ready ? xscale.getMinVal() : 0;
		final long span = ready ? xscale.getMaxVal() - min : width;
		for (int x = 0; x <= width; x++) {
			final long value = ready ? xscale.pixels_to_value_absolute(x) - min : x;
			// Example: with a range of -1024000 to 1024000 and count 2048, the pixel at value 0
			// gives 1024000 * 2048 / 2048000 = 1024.
			final long bin = value * count / span;
			// Clamped to 0..count, since count itself is a valid end boundary; onFFT caps it when
			// it is used as a start.
			bin_start[x] = (int) (bin < 0 ? 0 : bin > count ? count : bin);
		}
		mapped_bins = count;
	}

	@Override
	public void draw(final Canvas c) {
		synchronized (locker) {
			if (spectrum != null)
				c.drawBitmap(spectrum, 0, 0, null);
			// The waterfall starts right under the spectrum, at the offset computed in the last
			// resize.
			if (waterfall != null)
				c.drawBitmap(waterfall, 0, spectrum_height, null);
		}
	}
}
