/*
 * Tests the Android spectrum surface against a RadioBus. setUp registers the view, lays it out at
 * 800 x 600, and then sends the rate, centre, dB span, filter width and VFO that fix its
 * pixel-to-frequency mapping. The tests feed FFT frames and OSD messages and compare pixels with a
 * baseline. They also drive taps, drags, pinches, keys and a mouse wheel, and read from the bus
 * the tuning messages the view sent.
 */
package lorvoro.tools.gui;

import static lorvoro.tools.gui.RadioBus.isBright;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import lorvoro.sdr.javasdr.SDRMessage;

/**
 * The spectrum surface on its own, fed by a bus that plays the radio: 800 x 600 px showing
 * 2.048 MHz around 100 MHz, so 2560 Hz a pixel; the spectrum takes the top 240 rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SDRAreaDisplayRobolectricTest {

	/**
	 * FFT frames have 2048 bins over the 2.048 MHz rate, 1000 Hz per bin.
	 */
	private static final int W = 800, H = 600, FFT = 2048;
	private final RadioBus bus = new RadioBus();
	private SDRAreaDisplay_Android view;

	@Before
	public void setUp() {
		// The view is built with the bus's host context so that it queues for registration;
		// connect then registers it.
		view = new SDRAreaDisplay_Android(bus.host(RuntimeEnvironment.getApplication()));
		bus.connect();
		RadioBus.layoutAndDraw(view, W, H);
		bus.send(SDRMessage.SAMPLERATE, 2048000);
		bus.send(SDRMessage.CENTR_FREQ, 100000000);
		bus.send(SDRMessage.SPECTRUM_DB_SPAN, -80, -20, null);
		bus.send(SDRMessage.BASEBAND_LP_WIDTH, 50000);
		bus.send(SDRMessage.VFO_FREQ, 0);
	}

	/** FFT frames with a -25 dB carrier at +500 kHz over a -75 dB floor. */
	private void sendFrames(int count) {
		final float[] fft = new float[FFT];
		Arrays.fill(fft, -75);
		// Bin 0 is -1.024 MHz, so +500 kHz falls at (500000 + 1024000) * 2048 / 2048000 = 1524.
		fft[(int) ((500000L + 1024000) * FFT / 2048000)] = -25;
		for (int i = 0; i < count; i++)
			bus.send(SDRMessage.FFT_ARRAY_READY, FFT, 0, fft);
	}

	@Test
	public void drawsSpectrumWaterfallScaleVfoBandAndOsd() {
		final Bitmap before = RadioBus.draw(view);
		sendFrames(40);
		bus.send(SDRMessage.RECORDING_TIME, 10, 0, 2500000L);
		bus.send(SDRMessage.PRO_VERSION, 0);
		final Bitmap b = RadioBus.draw(view);

		// 400 + 500000 / 2560 ≈ 595 is the carrier's column; x 200 is -512 kHz, on the floor.
		final int carrier = 595, elsewhere = 200;
		// spectrum: the carrier's column is filled high up, the floor's is not
		assertNotEquals(b.getPixel(elsewhere, 100), b.getPixel(carrier, 100));
		assertEquals(before.getPixel(elsewhere, 100), b.getPixel(elsewhere, 100));
		// waterfall: 40 new lines under the scale's ticks, hot at the carrier, cold elsewhere
		final int line = 275;
		assertNotEquals(before.getPixel(carrier, line), b.getPixel(carrier, line));
		assertNotEquals(before.getPixel(elsewhere, line), b.getPixel(elsewhere, line));
		assertNotEquals(b.getPixel(elsewhere, line), b.getPixel(carrier, line));
		assertEquals(before.getPixel(elsewhere, line + 20), b.getPixel(elsewhere, line + 20));

		// frequency scale: ticks every 10 kHz (about 4 px) on the waterfall's top lines
		int ticks = 0;
		// Counts the columns where row 245 differs from row 270; 10 kHz ticks about 4 px apart
		// give roughly 200 over 800 px, and the test needs more than 100.
		for (int x = 0; x < W; x++)
			if (b.getPixel(x, 245) != b.getPixel(x, 270))
				ticks++;
		assertTrue("ticks " + ticks, ticks > 100);

		// VFO band: the marker at the centre and the shaded band 50 kHz (about 20 px) to each side
		// (both drawn in grey over the black background, the band faintly)
		final int marker = b.getPixel(400, 500) & 0xFF, band = b.getPixel(410, 500) & 0xFF;
		assertTrue("marker " + marker + " band " + band, marker > 0x40 && band > 0 && band < marker);
		assertEquals(b.getPixel(elsewhere, 500), b.getPixel(430, 500));

		// OSD: the recording text at the bottom right, the demo text at the bottom left
		assertTrue(brightIn(b, W - 250, W, H - 40, H) > 20);
		assertTrue(brightIn(b, 0, 250, H - 40, H) > 20);
		// The baseline has no bright pixels there, so the text seen after RECORDING_TIME is new.
		assertEquals(0, brightIn(before, W - 250, W, H - 40, H));
	}

	private static int brightIn(Bitmap b, int x0, int x1, int y0, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (isBright(b.getPixel(x, y)))
					n++;
		return n;
	}

	@Test
	public void tapRetunesDragOfBandEdgeSetsWidthPinchZooms() {
		// tap at 600 px = +512 kHz
		RadioBus.tap(view, 600, 400);
		assertEquals(Long.valueOf(512000), bus.last(SDRMessage.VFO_FREQ));

		// the band is now 580..619 px; grab the left edge just outside it and drag it left
		RadioBus.touch(view, MotionEvent.ACTION_DOWN, 559, 300);
		RadioBus.touch(view, MotionEvent.ACTION_MOVE, 530, 300);
		RadioBus.touch(view, MotionEvent.ACTION_UP, 530, 300);
		final Long width = bus.last(SDRMessage.BASEBAND_LP_WIDTH);
		assertNotNull(width);
		assertEquals(50000 + 29 * 2560, width.longValue());

		// 100 px is -768 kHz; spreading two fingers zooms in around them, bringing it nearer the centre
		RadioBus.twoFingers(view, 300, 500, 400);
		RadioBus.twoFingers(view, 280, 520, 400);
		RadioBus.tap(view, 100, 400);
		final long zoomed = bus.last(SDRMessage.VFO_FREQ);
		assertTrue("zoomed " + zoomed, zoomed > -768000 && zoomed < 0);
	}

	@Test
	public void rightArrowAtTheBandsEdgeTunesOnByOneHertz() {
		// 1023999 Hz is 1 Hz short of half the 2.048 MHz span.
		bus.send(SDRMessage.VFO_FREQ, 1023999);
		// centre gives the arrows to the surface; the right arrow moves 1 Hz to 101.024 MHz
		for (int key : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT})
			view.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		// One more hertz moves the centre by 1024000 Hz to 101.024 MHz and puts the VFO back at 0.
		assertEquals(Long.valueOf(101024000), bus.last(SDRMessage.CENTR_FREQ));
		assertEquals(Long.valueOf(0), bus.last(SDRMessage.VFO_FREQ));
	}

	@Test
	public void wheelZoomIsDrawn() throws Exception {
		RadioBus.attach(view);
		final MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
		final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].x = 100;
		coords[0].y = 100;
		// One mouse-sourced scroll event with a vertical wheel value of 1 at (100, 100).
		coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, 1);
		final MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_MOUSE, 0);
		view.onGenericMotionEvent(e);
		e.recycle();
		assertTrue(RadioBus.redrawn(view));
	}
}
