/*
 * Draws a frequency ruler along the horizontal scale with ticks every 10,000, 100,000 and
 * 1,000,000 units, labelling the larger two. CENTR_FREQ messages and horizontal scale changes call
 * recalc, which, under the lock, derives each tick set's start and end from the scale's edge
 * values plus the central frequency, turns them into pixel positions and caches the labels. Draw
 * reads the same arrays under that lock and does nothing until recalc has completed once. Resizes
 * and the position and tick setters only move the vertical rows. Near maximum zoom, scale drags
 * retune by sending CENTR_FREQ instead.
 */
package lorvoro.tools.gui.areas;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Locale;

import lorvoro.sdr.javasdr.SDRMessage;

public class ScalePainter_Android extends GuiArea_Android {
		
	private static final long minor_tic_every = 10000;
	private static final long major_tic_every = 100000;
	private static final long mega_major_tic_every = 1000000;
	
	private static final String tic_label_format_float_one_digit = "%.1f";
	private static final String tic_label_format_int = "%d";
	
	private int minor_start_px, y, yminustic_height, yplustic_height, yplustic_height2, yminustic_height32;
	
	public ScalePainter_Android(final long central_freq, final float y_frac, final float tic_frac) {
		super(messages_to_handle);
		this.central_freq = central_freq;
		
		// parent_height is still 0 here, so y starts at 0 until the first resize recomputes it
		// from y_frac.
		setPosition(y_frac);
		setTicFrac(tic_frac);
	}
	
	@Override
	public void setColors(final int col_foreground, final int col_background, final int col_shaded, final Paint paint_text,
			final Paint paint_background, final Paint paint_shaded) {
		super.setColors(col_foreground, col_background, col_shaded, paint_text, paint_background, paint_shaded);
		
		large_paint.set(paint_text);
		large_paint.setTextSize(paint_text.getTextSize() * 2.0f);
		large_paint.setTextAlign(Paint.Align.CENTER);
		
		normal_paint.set(paint_text);
		normal_paint.setTextAlign(Paint.Align.CENTER);
	}

	private float tic_frac, y_frac;
	
	private long overtotal = 0;
	
	private String major_tic_labels[] = null, mega_major_tic_labels[] = null;
	private long major_tic_labels_frequencies[] = null, mega_major_tic_labels_frequencies[] = null;
	
	/**
	 * Each count is an inclusive last index: a count n makes draw visit entries 0 to n, so the
	 * arrays hold n+1 slots.
	 */
	private int minor_ticks_count = 1, major_ticks_count = 1, minor_span_px = 1, major_span_px = 1, major_start_px = 1;
	private int mega_major_ticks_count = 1, mega_major_span_px = 1;
	
	private int minor_tick_positions[], major_tick_positions[], mega_major_tick_positions[];
	
	private long major_tic_start_freq, minor_tic_start_freq, mega_major_tic_start_freq;
	private int mega_major_start_px;
	
	private static final Locale default_locale = Locale.getDefault();
	
	private static final SDRMessage[] messages_to_handle = new SDRMessage[] {
		SDRMessage.CENTR_FREQ,
	};
		
	@Override
	protected void onReceiveFromServer(final SDRMessage msg, final long data, final long data2, final Object recipient) {	
		switch (msg) {
			case CENTR_FREQ:
				central_freq = data;
				recalc();
				requestRedraw();
				break;
		default:
			super.onReceiveFromServer(msg, data, data2, recipient);
		}
	}
	
	/**
	 * Tick height is tic_frac of the parent height, truncated; e.g. tic_frac 0.05, height 400 and
	 * y 200 give 220 and 240 for the tick ends, and 180 and 170 for the major and mega label
	 * baselines.
	 */
	public void recalctic_height() {
		final int tic_height = (int)(this.tic_frac * this.parent_height);
		yplustic_height = y+tic_height;
		yplustic_height2 = y+(tic_height * 2);
		yminustic_height32 = y-(tic_height * 3 / 2);
		yminustic_height = y-tic_height;
	}
	
	public void setPosition(final float y_frac) {
		this.y_frac = y_frac;
		y = (int)(this.y_frac * parent_height);
		
		recalctic_height();
	}
	
	public void setTicFrac(final float tic_frac) {
		this.tic_frac = tic_frac;
		
		recalctic_height();
	}
	
	private boolean calculated = false; 
	
	private final Object locker = new Object();
	private final Paint large_paint = new Paint(), normal_paint = new Paint();
	
	@Override
	public void draw(final Canvas c) {
		synchronized (locker) {
			// Before the first completed recalc the arrays are still null, so nothing is drawn.
			if (!calculated) return;
				
			if (minor_ticks_count > 0) {
				// draw the minor ticks
				for (int i = 0; i <= minor_ticks_count; ++i) {
					final float x = minor_tick_positions[i];
					c.drawLine(x, y, x, yplustic_height, normal_paint);
				}
			}
			
			if (major_ticks_count > 0) {
				// draw the major ticks and labels
				for (int i = 0; i <= major_ticks_count; ++i) {
					final float x = major_tick_positions[i];
					c.drawLine(x, y, x, yplustic_height2, normal_paint);
					c.drawText(major_tic_labels[i], x, yminustic_height, normal_paint);
				}
			}
			
			if (mega_major_ticks_count > 0) {
				// draw the mega major ticks and labels
				for (int i = 0; i <= mega_major_ticks_count; ++i) {
					final float x = mega_major_tick_positions[i];
					c.drawLine(x, y, x, yplustic_height2, large_paint);
					c.drawText(mega_major_tic_labels[i], x, yminustic_height32, large_paint);
				}
			}
		}
	}
	
	@Override
	public void onParentResize(final int new_w, final int new_h) {
		parent_height = new_h;
		parent_width = new_w;

		// Only vertical geometry is updated here; tick positions keep the width from the last
		// recalc until the next CENTR_FREQ or scale change.
		y = (int)(this.y_frac * parent_height);
		recalctic_height();
	}
	
	private int parent_height, parent_width;
	private long central_freq = 0;
	
	private void recalc() {
		synchronized (locker) {
			if (xscale == null) return;
			
			final long max_val = xscale.getMaxVal();
			
			// find the start frequencies for the minor, major and mega-major ticks
			major_tic_start_freq = central_freq > max_val ? (xscale.pixels_to_value_absolute(0) + central_freq) / major_tic_every * major_tic_every : (xscale.pixels_to_value_absolute(0) + central_freq) / major_tic_every * major_tic_every - major_tic_every;
			// The right edge is cut the same way and moved one step higher when central_freq is at
			// least -max_val; the count is the number of whole steps between the two, e.g.
			// 6,700,000 to 7,300,000 gives 6.
			final long major_tic_end_freq = central_freq >= -max_val ? (xscale.pixels_to_value_absolute(parent_width) + central_freq) / major_tic_every * major_tic_every + major_tic_every : (xscale.pixels_to_value_absolute(parent_width) + central_freq) / major_tic_every * major_tic_every;
			major_ticks_count = (int) ((major_tic_end_freq - major_tic_start_freq) / major_tic_every);
			
			minor_tic_start_freq = central_freq > max_val ? (xscale.pixels_to_value_absolute(0) + central_freq) / minor_tic_every * minor_tic_every : (xscale.pixels_to_value_absolute(0) + central_freq) / minor_tic_every * minor_tic_every - minor_tic_every;
			final long minor_tic_end_freq = central_freq >= -max_val ? (xscale.pixels_to_value_absolute(parent_width) + central_freq) / minor_tic_every * minor_tic_every + minor_tic_every : (xscale.pixels_to_value_absolute(parent_width) + central_freq) / minor_tic_every * minor_tic_every;
			minor_ticks_count = (int) ((minor_tic_end_freq - minor_tic_start_freq) / minor_tic_every);
			
			mega_major_tic_start_freq = central_freq > max_val ? (xscale.pixels_to_value_absolute(0) + central_freq) / mega_major_tic_every * mega_major_tic_every : (xscale.pixels_to_value_absolute(0) + central_freq) / mega_major_tic_every * mega_major_tic_every - mega_major_tic_every;
			final long mega_major_tic_end_freq = central_freq >= -max_val ? (xscale.pixels_to_value_absolute(parent_width) + central_freq) / mega_major_tic_every * mega_major_tic_every + mega_major_tic_every : (xscale.pixels_to_value_absolute(parent_width) + central_freq) / mega_major_tic_every * mega_major_tic_every;
			mega_major_ticks_count = (int) ((mega_major_tic_end_freq - mega_major_tic_start_freq) / mega_major_tic_every);
			
			// calculate the pixel positions for the min/major/mega-major ticks
			minor_start_px = xscale.value_to_pixel_absolute(minor_tic_start_freq - central_freq);
			minor_span_px = xscale.value_to_pixel_absolute(minor_tic_end_freq - central_freq) - minor_start_px;
			if (minor_span_px == 0) minor_span_px = 1;
			
			major_start_px = xscale.value_to_pixel_absolute(major_tic_start_freq - central_freq);
			major_span_px = xscale.value_to_pixel_absolute(major_tic_end_freq - central_freq) - major_start_px;
			if (major_span_px == 0) major_span_px = 1;
			
			mega_major_start_px = xscale.value_to_pixel_absolute(mega_major_tic_start_freq - central_freq);
			mega_major_span_px = xscale.value_to_pixel_absolute(mega_major_tic_end_freq - central_freq) - mega_major_start_px;
			if (mega_major_span_px == 0) mega_major_span_px = 1;
			
			// Store the frequencies for each mega major tick and string value
			if (mega_major_ticks_count > 0) {
				long tmp_main_tic_start_freq = mega_major_tic_start_freq;
				
				// strings for each tic
				if (mega_major_tic_labels == null || mega_major_tic_labels.length < mega_major_ticks_count + 1) {
					mega_major_tic_labels = new String[mega_major_ticks_count + 1];
					mega_major_tic_labels_frequencies = new long[mega_major_ticks_count + 1];
				}
				
				if (mega_major_tick_positions == null || mega_major_tick_positions.length < mega_major_ticks_count + 1) {
					mega_major_tick_positions = new int[mega_major_ticks_count + 1];
				}
				
				for (int i = 0; i <= mega_major_ticks_count; ++i) {
					// A label is reformatted only when its slot's cached frequency differs, so
					// unchanged ticks keep their existing String.
					if (mega_major_tic_labels[i] == null || mega_major_tic_labels_frequencies[i] != tmp_main_tic_start_freq) {
						mega_major_tic_labels[i] = getFreqStringMajor(tmp_main_tic_start_freq);
						mega_major_tic_labels_frequencies[i] = tmp_main_tic_start_freq;
					}
					// Positions are spread linearly, multiplying by the span before dividing to
					// keep integer precision: span 600, count 6 and i 2 give the start plus 200.
					mega_major_tick_positions[i] = mega_major_span_px * i / mega_major_ticks_count + mega_major_start_px;
					
					tmp_main_tic_start_freq += mega_major_tic_every;
				}
			}
			
			// Store the frequencies for each major tick and string value
			if (major_ticks_count > 0) {
				long tmp_main_tic_start_freq = major_tic_start_freq;
				
				// strings for each tic
				if (major_tic_labels == null || major_tic_labels.length < major_ticks_count + 1) {
					major_tic_labels = new String[major_ticks_count + 1];
					major_tic_labels_frequencies = new long[major_ticks_count + 1];
				}
				
				if (major_tick_positions == null || major_tick_positions.length < major_ticks_count + 1) {
					major_tick_positions = new int[major_ticks_count + 1];
				}
				
				// Needs at least two slots to compare. freq1 and freq2 are the first two label
				// frequencies, skipping mega multiples just as the compacted slots do; slot 0
				// holding freq2 means the start moved one step lower, so labels move up a slot,
				// and slot 1 holding freq1 means it moved higher, so they move down, letting the
				// check below reuse them.
				if (major_ticks_count > 1) {
					// shift cached labels by one slot when the scale moved by a single major tick
					long freq1 = tmp_main_tic_start_freq, freq2;
					
					while (freq1 % mega_major_tic_every == 0) freq1 += major_tic_every;
					freq2 = freq1 + major_tic_every;

					while (freq2 % mega_major_tic_every == 0) freq2 += major_tic_every;

					if (major_tic_labels_frequencies[0] == freq2)
					{
						for (int i=major_ticks_count; i > 0; i--) {
							major_tic_labels[i] = major_tic_labels[i - 1];
							major_tic_labels_frequencies[i] = major_tic_labels_frequencies[i - 1];
						}
					} else if (major_tic_labels_frequencies[1] == freq1) {
						for (int i=0; i < major_ticks_count; i++) {
							major_tic_labels[i] = major_tic_labels[i + 1];
							major_tic_labels_frequencies[i] = major_tic_labels_frequencies[i + 1];
						}
					}
				}
				
				int last_entry_index = 0;
				for (int i = 0; i <= major_ticks_count; ++i) {
					// Major ticks on a mega multiple are skipped so that only the larger label is
					// drawn there; slots are compacted, but the position still uses i, which keeps
					// the spacing. From 900,000: 900,000 fills slot 0, 1,000,000 is skipped, and
					// 1,100,000 fills slot 1 at the third position.
					if (tmp_main_tic_start_freq % mega_major_tic_every == 0) {
						tmp_main_tic_start_freq += major_tic_every;
						continue;
					}
					
					if (major_tic_labels[last_entry_index] == null || major_tic_labels_frequencies[last_entry_index] != tmp_main_tic_start_freq) {
						major_tic_labels[last_entry_index] = getFreqStringMinor(tmp_main_tic_start_freq);
						major_tic_labels_frequencies[last_entry_index] = tmp_main_tic_start_freq;
					}
					major_tick_positions[last_entry_index] = major_span_px * i / major_ticks_count + major_start_px;
					
					tmp_main_tic_start_freq += major_tic_every;
					
					++last_entry_index;
				}
				
				// The count becomes the index of the last filled slot, which is the inclusive
				// bound draw loops to.
				major_ticks_count = last_entry_index - 1;
			}
			
			// Store the positions for each minor tick
			if (minor_ticks_count > 0) {
				long tmp_main_tic_start_freq = minor_tic_start_freq;
								
				if (minor_tick_positions == null || minor_tick_positions.length < minor_ticks_count + 1) {
					minor_tick_positions = new int[minor_ticks_count + 1];
				}
				
				int last_entry_index = 0;
				for (int i = 0; i <= minor_ticks_count; ++i) {
					// Minor ticks on any multiple of 100,000, which includes every mega multiple,
					// are skipped; only positions are stored, since minor ticks have no labels.
					if (tmp_main_tic_start_freq % major_tic_every == 0) {
						tmp_main_tic_start_freq += minor_tic_every;
						continue;
					}

					minor_tick_positions[last_entry_index] = minor_span_px * i / minor_ticks_count + minor_start_px;
					
					++last_entry_index;
					tmp_main_tic_start_freq += minor_tic_every;
				}
				
				minor_ticks_count = last_entry_index - 1;
			}
			
			calculated = true;
		}
	}
	
	/**
	 * Used for major labels: magnitudes below 10,000,000 become whole thousands (7,150,000 gives
	 * 7150), and larger ones become millions with one decimal in the device locale's format
	 * (14,200,000 gives 14.2).
	 */
	private static final String getFreqStringMinor(final long x) {
		if (x < 10000000 && x > -10000000) {
			return String.format(default_locale, tic_label_format_int, x / 1000);
		} else {
			return String.format(default_locale, tic_label_format_float_one_digit,x / 1000000.0);
		}
	}
	
	/**
	 * Used for mega labels: below 10,000,000 as whole thousands (7,000,000 gives 7000), otherwise
	 * as whole millions; mega ticks are multiples of 1,000,000, so the truncation drops nothing.
	 */
	private static final String getFreqStringMajor(final long x) {
		if (x < 10000000 && x > -10000000) {
			return String.format(default_locale, tic_label_format_int, x / 1000);
		} else {
			
			return String.format(default_locale, tic_label_format_int, x / 1000000);
		}
	}
	
	private long centrFreqSnapshot = 0;
	
	@Override
	public boolean handleTouchDown(final int start_x, final int start_y, final int threshold) {
		// The centre at touch-down is the base that max-zoom retuning subtracts from.
		centrFreqSnapshot = central_freq;
		return false;
	}
	
	@Override
	public void onParentScaleChanged(final long dx, final long dy, final boolean isLongClicked) {
		// Long-click drags are ignored entirely and are not even counted in overtotal.
		if (isLongClicked) return;
		
		overtotal += dx;
		
		if (xscale == null) return;
		
		// At max zoom, scale movement retunes instead: the touch-down snapshot is reduced by
		// dx and sent as the new centre. The snapshot is not reset, so successive events
		// accumulate.
		if (xscale.isAroundMaxZoom()) {
			if (overtotal != 0) {
				// overtotal only gates this step; the snapshot moves by this event's dx alone,
				// e.g. snapshot 7,000,000 and dx 500 send 6,999,500.
				centrFreqSnapshot -= dx;
				sendMessageToServer(SDRMessage.CENTR_FREQ, centrFreqSnapshot);
				
				overtotal = 0;
			}
		}
		
		// recalc still uses the current central_freq, not the value just sent.
		recalc();
	}
	
}
