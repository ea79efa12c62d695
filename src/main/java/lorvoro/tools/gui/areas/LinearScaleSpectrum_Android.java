/*
 * Feeds the vertical scale with the spectrum's dB span: every SPECTRUM_DB_SPAN message sets the
 * range and requests a redraw through setRange, and other messages are ignored.
 */
package lorvoro.tools.gui.areas;

import lorvoro.sdr.javasdr.SDRMessage;

/**
 * The dB scale beside the spectrum, following the span the radio reports with SPECTRUM_DB_SPAN
 * (val1 the bottom, val2 the top, in dB).
 */
public class LinearScaleSpectrum_Android extends LinearScale_Android {

	public LinearScaleSpectrum_Android(final float y_start_frac, final float y_end_frac) {
		super(new SDRMessage[] {SDRMessage.SPECTRUM_DB_SPAN}, y_start_frac, y_end_frac);
	}

	@Override
	protected void onReceiveFromServer(final SDRMessage msg, final long min_db, final long max_db, final Object obj) {
		if (msg == SDRMessage.SPECTRUM_DB_SPAN)
			setRange(min_db, max_db);
	}
}
