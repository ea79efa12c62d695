/*
 * Draws the VFO on the spectrum with AWT and turns clicks and drags into VFO_FREQ requests.
 * onReceiveFromServer keeps the tuning state under locker and asks for a redraw. draw, handleClick
 * and handleTouchDown read that state under the same lock, through band for the filter edges.
 * Positions on the x scale are relative to the centre; only the shown text adds centr_freq. A drag
 * must start with handleTouchDown inside the band, which sets drag_offset_px for handleMove.
 */
package lorvoro.tools.gui.areas;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.rds.RdsData;

/**
 * The VFO marker, the shaded filter band and, at the top, the tuned frequency or the station's
 * RDS programme service name. A click outside the band tunes there; dragging the band moves the
 * VFO.
 */
public class VFOArea extends GuiArea {
	private static final SDRMessage[] messages_to_handle = new SDRMessage[] {SDRMessage.VFO_FREQ, SDRMessage.BASEBAND_LP_WIDTH,
			SDRMessage.CENTR_FREQ, SDRMessage.RDS_EVENT, SDRMessage.VFO_OFFSET, SDRMessage.PLAYING, SDRMessage.MODULATION,
			SDRMessage.SAMPLERATE};
	private static final int SLOP_PX = 4;

	private final Color color, shaded;
	private final Object locker = new Object();
	/**
	 * halfsamplerate stays -1 until SAMPLERATE arrives, and tune does not clamp until then.
	 */
	private long centr_freq, vfo_freq, lpwidth, vfo_offset, halfsamplerate = -1;
	private int sideband;
	private String ps;
	/** While dragging: the pixel distance from the press to the VFO, so the band does not jump. */
	private int drag_offset_px;

	public VFOArea(Color color) {
		super(messages_to_handle);
		this.color = color;
		this.shaded = new Color(color.getRed(), color.getGreen(), color.getBlue(), 48);
	}

	@Override
	protected void onReceiveFromServer(SDRMessage msg, long val1, long val2, Object obj) {
		synchronized (locker) {
			switch (msg) {
			case VFO_FREQ:
				vfo_freq = val1;
				// A new tuning makes the RDS name stale, so the frequency is shown until a new
				// name arrives.
				ps = null;
				break;
			case VFO_OFFSET:
				vfo_offset = val1;
				sideband = (int) val2;
				break;
			case SAMPLERATE:
				// Half the sample rate is the widest offset either side of the centre: 256000
				// gives 128000.
				halfsamplerate = val1 >> 1;
				break;
			case BASEBAND_LP_WIDTH:
				lpwidth = val1;
				break;
			case CENTR_FREQ:
				centr_freq = val1;
				ps = null;
				break;
			case PLAYING:
			case MODULATION:
				ps = null;
				break;
			// Only a change of the programme service name is drawn; other RDS events return before
			// the redraw.
			case RDS_EVENT:
				// 3: programme service name
				if (val1 == RdsData.RDS_EVENT_PS_CHANGED) {
					final RdsData rds = (RdsData) obj;
					synchronized (rds) {
						ps = rds.getPS() == null ? null : rds.getPS().trim();
					}
				} else
					return;
				break;
			default:
				super.onReceiveFromServer(msg, val1, val2, obj);
				// Returns past the redraw, because the message was none of this area's.
				return;
			}
		}
		requestRedraw();
	}

	/**
	 * The band's edges in pixels: sideband -1 lies above the VFO, 1 below, 0 on both sides; all
	 * shifted by the VFO offset.
	 */
	private int[] band() {
		// The band is laid around the VFO shifted by the offset, while the marker stays at
		// vfo_freq. Example with sideband 0: VFO 50,000, offset 0 and width 5,000 give 45,000 to
		// 55,000.
		final long f = vfo_freq - vfo_offset;
		final long left = sideband == -1 ? f : f - lpwidth, right = sideband == 1 ? f : f + lpwidth;
		return new int[] {xscale.value_to_pixel_absolute(left), xscale.value_to_pixel_absolute(right)};
	}

	@Override
	public void draw(Graphics2D g) {
		if (xscale == null || !xscale.isReady())
			return;
		synchronized (locker) {
			final int[] b = band();
			final int vfopx = xscale.value_to_pixel_absolute(vfo_freq);
			final Font normal = g.getFont();
			g.setFont(normal.deriveFont(Font.BOLD, normal.getSize2D() * 2f));
			final FontMetrics fm = g.getFontMetrics();
			final int texth = fm.getHeight();
			g.setColor(shaded);
			// The band starts below the text row and is at least 1 px wide.
			g.fillRect(b[0], texth, Math.max(1, b[1] - b[0]), height - texth);
			g.setColor(color);
			// Two lines leave a one-pixel gap at the VFO itself.
			g.drawLine(vfopx - 1, texth, vfopx - 1, height);
			g.drawLine(vfopx + 1, texth, vfopx + 1, height);
			final String text = (ps != null && !ps.isEmpty()) ? ps : getFreqDescription(centr_freq + vfo_freq);
			g.drawString(text, vfopx - fm.stringWidth(text) / 2, fm.getAscent());
			// Restores the caller's font after the bold text.
			g.setFont(normal);
		}
	}

	private void tune(long vfo) {
		if (halfsamplerate > 0)
			vfo = Math.max(-halfsamplerate, Math.min(halfsamplerate, vfo));
		sendMessageToServer(SDRMessage.VFO_FREQ, vfo);
	}

	/**
	 * Whether x is off the band by more than SLOP_PX.
	 */
	private boolean offBand(int x) {
		final int[] b = band();
		return x < b[0] - SLOP_PX || x > b[1] + SLOP_PX;
	}

	@Override
	public boolean handleClick(int x, int y) {
		if (xscale == null || !xscale.isReady())
			return false;
		synchronized (locker) {
			if (offBand(x)) {
				tune(xscale.pixels_to_value_absolute(x));
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean handleTouchDown(int x, int y) {
		if (xscale == null || !xscale.isReady())
			return false;
		synchronized (locker) {
			// Presses off the band start no drag.
			if (offBand(x))
				return false;
			// Example: a press at 210 px with the VFO at 200 px keeps 10, so moving to 260 tunes
			// to the value at 250.
			drag_offset_px = x - xscale.value_to_pixel_absolute(vfo_freq);
			return true;
		}
	}

	@Override
	public boolean handleMove(int x, int y) {
		tune(xscale.pixels_to_value_absolute(x - drag_offset_px));
		return true;
	}

	/**
	 * 10 MHz and up in MHz, within ±100 kHz in Hz, otherwise in kHz; the remainder is taken from the
	 * absolute value.
	 */
	private static String getFreqDescription(long freq) {
		final long absfreq = freq > 0 ? freq : -freq;
		if (freq >= 10000000)
			return String.format("%d.%06d MHz", freq / 1000000, absfreq % 1000000);
		if (freq < 100000 && freq > -100000)
			return String.format("%d Hz", freq);
		// Example: -150,250 gives "-150.250 kHz" and 1,234,567 gives "1234.567 kHz".
		return String.format("%d.%03d kHz", freq / 1000, absfreq % 1000);
	}
}
