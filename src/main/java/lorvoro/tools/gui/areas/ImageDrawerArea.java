/*
 * Swing spectrum and waterfall layer. Under locker, each FFT_ARRAY_READY message is reduced to one
 * peak dB value per pixel column. draw turns those values into a polyline. The same columns go
 * through a 256-entry colour table to form a new top row of the waterfall image. onParentResize
 * must run before any FFT is drawn, since it sizes the column arrays and the image.
 */
package lorvoro.tools.gui.areas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.ColorTransferFunctionCreator;
import lorvoro.tools.ColorTransferFunctionCreator.ColorIndexPair;

/**
 * Spectrum and waterfall. The spectrum fills the top spectrum_frac of the display on the
 * background colour, its trace drawn in the foreground colour; below it the waterfall scrolls down
 * one row per FFT_ARRAY_READY. The FFT bins (dB, lowest frequency first) cover the whole sample
 * rate; SPECTRUM_DB_SPAN gives the dB range that maps to the spectrum's height and to the colours.
 */
public class ImageDrawerArea extends GuiArea {
	private static final SDRMessage[] messages_to_handle = new SDRMessage[] {SDRMessage.FFT_ARRAY_READY, SDRMessage.SPECTRUM_DB_SPAN};
	private static final int[] ctf = new int[256];
	static {
		// black, blue, cyan, yellow, red, white: weak signals dark, strong ones bright
		ColorTransferFunctionCreator.createCTF(ctf, new ColorIndexPair(0x000010, 0), new ColorIndexPair(0x0000C0, 0.25),
				new ColorIndexPair(0x00C0C0, 0.45), new ColorIndexPair(0xE0E000, 0.65), new ColorIndexPair(0xFF0000, 0.85),
				new ColorIndexPair(0xFFFFFF, 1));
	}

	private final Color background, foreground;
	private final double spectrum_frac;
	private final Object locker = new Object();
	/**
	 * Used until a SPECTRUM_DB_SPAN message arrives.
	 */
	private int min_db = -100, max_db = 0;
	private float[] columns = new float[0];
	private int[] ypoints = new int[0], xpoints = new int[0];
	private boolean has_data = false;
	private BufferedImage waterfall;

	public ImageDrawerArea(Color background, Color foreground, double spectrum_frac) {
		super(messages_to_handle);
		this.background = background;
		this.foreground = foreground;
		this.spectrum_frac = spectrum_frac;
	}

	@Override
	public void onParentResize(int width, int height) {
		synchronized (locker) {
			super.onParentResize(width, height);
			// Example: height 400 and spectrum_frac 0.3 give a 120-pixel spectrum and a 280-row
			// waterfall.
			final int wh = height - (int) (spectrum_frac * height);
			waterfall = (width > 0 && wh > 0) ? new BufferedImage(width, wh, BufferedImage.TYPE_INT_RGB) : null;
			columns = new float[width];
			xpoints = new int[width];
			ypoints = new int[width];
			// A resize drops the old trace, so nothing is drawn until the next FFT arrives.
			has_data = false;
		}
	}

	@Override
	protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
		switch (msg) {
		case SPECTRUM_DB_SPAN:
			synchronized (locker) {
				// Only a span with val2 above val1 is kept, so dspan stays positive in onFFT and
				// draw.
				if (val2 > val1) {
					min_db = (int) val1;
					max_db = (int) val2;
				}
			}
			break;
		case FFT_ARRAY_READY:
			// val1 is the bin count and obj the float array; the redraw is requested outside the
			// lock.
			onFFT((float[]) obj, (int) val1);
			requestRedraw();
			break;
		default:
			super.onReceiveFromServer(msg, val1, val2, obj);
		}
	}

	/**
	 * Each pixel column takes the strongest bin that falls under it; the newest row goes on top of
	 * the waterfall.
	 */
	private void onFFT(float[] fft, int size) {
		synchronized (locker) {
			if (xscale == null || !xscale.isReady() || size <= 0 || columns.length == 0)
				return;
			final long min = xscale.getMinVal(), span = xscale.getMaxVal() - min;
			if (span <= 0)
				return;
			// With a range of -1024000 to 1024000 and 2048 bins, value -1024000 maps to bin 0 and
			// value 0 to bin 1024.
			int bin = binOf(xscale.pixels_to_value_absolute(0), min, span, size);
			for (int x = 0; x < columns.length; x++) {
				final int next = binOf(xscale.pixels_to_value_absolute(x + 1), min, span, size);
				float max = fft[bin];
				// When zoomed in, next can equal bin, so the column shows that single bin.
				for (int b = bin + 1; b < next; b++)
					if (fft[b] > max)
						max = fft[b];
				columns[x] = max;
				bin = next;
			}
			has_data = true;
			if (waterfall != null) {
				final Graphics2D g = waterfall.createGraphics();
				// Shifts all but the bottom row down by one; row 0 is then overwritten with the
				// new line.
				g.copyArea(0, 0, waterfall.getWidth(), waterfall.getHeight() - 1, 0, 1);
				g.dispose();
				final float dspan = max_db - min_db;
				for (int x = 0; x < columns.length; x++) {
					// Example: min -100, max 0 and a column at -50 give 50 * 255 / 100 = 127, the
					// middle of the table.
					int c = (int) ((columns[x] - min_db) * (ctf.length - 1) / dspan);
					waterfall.setRGB(x, 0, ctf[c < 0 ? 0 : c >= ctf.length ? ctf.length - 1 : c]);
				}
			}
		}
	}

	private static int binOf(long value, long min, long span, int size) {
		// The long product avoids int overflow, and results outside the bins are clamped to the
		// first or last bin.
		final long b = (value - min) * size / span;
		return b < 0 ? 0 : b >= size ? size - 1 : (int) b;
	}

	@Override
	public void draw(Graphics2D g) {
		synchronized (locker) {
			final int sh = (int) (spectrum_frac * height);
			g.setColor(background);
			g.fillRect(0, 0, width, sh);
			if (waterfall != null)
				g.drawImage(waterfall, 0, sh, null);
			if (!has_data)
				return;
			final float dspan = max_db - min_db;
			final int n = columns.length;
			for (int x = 0; x < n; x++) {
				float v = (columns[x] - min_db) / dspan;
				v = v < 0 ? 0 : v > 1 ? 1 : v;
				xpoints[x] = x;
				// A level of 1 lands on y 0, and a level of 0 lands on sh, the spectrum's bottom
				// edge.
				ypoints[x] = sh - (int) (v * sh);
			}
			g.setColor(foreground);
			g.drawPolyline(xpoints, ypoints, n);
		}
	}
}
