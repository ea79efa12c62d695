/*
 * Draws the frequency scale with AWT. CENTR_FREQ updates the centre and asks for a redraw. draw
 * walks absolute frequencies in 10 kHz steps across the x scale's width, turning each back into a
 * pixel relative to the centre. It picks the tick and the label by the largest step that divides
 * the frequency.
 */
package lorvoro.tools.gui.areas;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Locale;

import lorvoro.sdr.javasdr.SDRMessage;

/**
 * Frequency scale at y_frac of the display: 10 kHz minor, 100 kHz major and 1 MHz mega-major
 * ticks, each frequency with only its largest tick; major and mega ticks are labelled. The
 * frequencies are absolute: the centre from CENTR_FREQ plus the x scale's relative value.
 */
public class ScalePainter extends GuiArea {
	private static final SDRMessage[] messages_to_handle = new SDRMessage[] {SDRMessage.CENTR_FREQ};
	private static final long minor_tic_every = 10000;
	private static final long major_tic_every = 100000;
	private static final long mega_major_tic_every = 1000000;
	/**
	 * Taken once, when the class loads; it sets the decimal mark of the MHz labels.
	 */
	private static final Locale default_locale = Locale.getDefault();

	private final Color color;
	private final double y_frac, tic_frac;
	private volatile long central_freq;

	public ScalePainter(long central_freq, Color color, double y_frac, double tic_frac) {
		super(messages_to_handle);
		this.central_freq = central_freq;
		this.color = color;
		this.y_frac = y_frac;
		this.tic_frac = tic_frac;
	}

	@Override
	protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
		switch (msg) {
		case CENTR_FREQ:
			central_freq = val1;
			requestRedraw();
			break;
		default:
			super.onReceiveFromServer(msg, val1, val2, obj);
		}
	}

	@Override
	public void draw(Graphics2D g) {
		// There is no scale to map through yet.
		if (xscale == null || !xscale.isReady())
			return;
		// Read once, so every tick of this draw uses the same centre.
		final long centre = central_freq;
		final int y = (int) (y_frac * height), tic = Math.max(2, (int) (tic_frac * height));
		final long end = xscale.pixels_to_value_absolute(width) + centre;
		final Font normal = g.getFont(), large = normal.deriveFont(normal.getSize2D() * 1.5f);
		g.setColor(color);
		// floorDiv rounds down for negative values too, so the first tick is at or left of the
		// edge: an edge at 99,987,655 Hz starts at 99,980,000.
		for (long f = Math.floorDiv(xscale.pixels_to_value_absolute(0) + centre, minor_tic_every) * minor_tic_every; f <= end; f += minor_tic_every) {
			final int x = xscale.value_to_pixel_absolute(f - centre);
			// Tested from the largest step down, so each frequency gets only its largest tick.
			if (f % mega_major_tic_every == 0) {
				g.drawLine(x, y, x, y + tic * 2);
				g.setFont(large);
				drawCentered(g, getFreqStringMajor(f), x, y - tic * 3 / 2);
				// The normal font is restored so that the next labels are not drawn large.
				g.setFont(normal);
			} else if (f % major_tic_every == 0) {
				g.drawLine(x, y, x, y + tic * 2);
				drawCentered(g, getFreqStringMinor(f), x, y - tic);
			} else
				g.drawLine(x, y, x, y + tic);
		}
	}

	private static void drawCentered(Graphics2D g, String s, int x, int y) {
		final FontMetrics fm = g.getFontMetrics();
		g.drawString(s, x - fm.stringWidth(s) / 2, y);
	}

	/**
	 * Below 10 MHz in magnitude whole kHz, otherwise MHz with one decimal.
	 */
	private static String getFreqStringMinor(long x) {
		// Example: 1,100,000 gives "1100" and 95,100,000 gives "95.1".
		if (x < 10000000 && x > -10000000)
			return String.format(default_locale, "%d", x / 1000);
		return String.format(default_locale, "%.1f", x / 1000000.0);
	}

	/**
	 * Same kHz form below 10 MHz, otherwise whole MHz.
	 */
	private static String getFreqStringMajor(long x) {
		// Example: 96,000,000 gives "96" and 2,000,000 gives "2000".
		if (x < 10000000 && x > -10000000)
			return String.format(default_locale, "%d", x / 1000);
		return String.format(default_locale, "%d", x / 1000000);
	}
}
