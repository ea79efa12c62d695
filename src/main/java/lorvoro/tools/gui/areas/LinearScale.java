/*
 * Draws the spectrum's dB scale with AWT. onReceiveFromServer stores the span from
 * SPECTRUM_DB_SPAN and asks for a redraw. draw maps each multiple of STEP_DB within that span
 * linearly onto the pixel band, with the span's bottom at the lower edge. Other messages go on to
 * GuiArea.
 */
package lorvoro.tools.gui.areas;

import java.awt.Color;
import java.awt.Graphics2D;

import lorvoro.sdr.javasdr.SDRMessage;

/**
 * The spectrum's dB scale: a tick and a label every 10 dB at the left edge, between y_start_frac
 * and y_end_frac of the display, for the range SPECTRUM_DB_SPAN gives.
 */
public class LinearScale extends GuiArea {
	private static final SDRMessage[] messages_to_handle = new SDRMessage[] {SDRMessage.SPECTRUM_DB_SPAN};
	private static final int STEP_DB = 10;

	private final Color color;
	private final double y_start_frac, y_end_frac;
	/**
	 * Both are 0 until the first span arrives, so draw paints nothing before then.
	 */
	private volatile int min_db, max_db;

	public LinearScale(Color color, double y_start_frac, double y_end_frac) {
		super(messages_to_handle);
		this.color = color;
		this.y_start_frac = y_start_frac;
		this.y_end_frac = y_end_frac;
	}

	@Override
	protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
		switch (msg) {
		case SPECTRUM_DB_SPAN:
			min_db = (int) val1;
			max_db = (int) val2;
			requestRedraw();
			break;
		default:
			super.onReceiveFromServer(msg, val1, val2, obj);
		}
	}

	@Override
	public void draw(Graphics2D g) {
		// Read once, so the whole loop uses one pair of values.
		final int min = min_db, max = max_db;
		if (max <= min)
			return;
		final int top = (int) (y_start_frac * height), bottom = (int) (y_end_frac * height);
		g.setColor(color);
		// the first multiple of STEP_DB at or above min (division truncates toward zero)
		int db = min >= 0 ? (min + STEP_DB - 1) / STEP_DB * STEP_DB : min / STEP_DB * STEP_DB;
		for (; db <= max; db += STEP_DB) {
			// Integer arithmetic: with min -100, max 0, top 0 and bottom 200, db -50 lands at 200
			// - 50*200/100 = 100.
			final int y = bottom - (db - min) * (bottom - top) / (max - min);
			g.drawLine(0, y, 6, y);
			g.drawString(db + " dB", 8, y + 4);
		}
	}
}
