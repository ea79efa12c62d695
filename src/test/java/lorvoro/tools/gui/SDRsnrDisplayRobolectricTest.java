package lorvoro.tools.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lorvoro.sdr.javasdr.SDRMessage;

/**
 * The SNR strip: y from -35 dB (bottom) to +1 dB (top) in the radio's fixed point of 1000 a dB.
 */
@RunWith(RobolectricTestRunner.class)
public class SDRsnrDisplayRobolectricTest {

	private static final int W = 200, H = 100;

	@Test
	public void showsSnrAndSetsSquelchLevelOnTouch() {
		final RadioBus bus = new RadioBus();
		final SDRsnrDisplay view = new SDRsnrDisplay(bus.host(RuntimeEnvironment.getApplication()));
		bus.connect();
		bus.send(SDRMessage.SQUELCH, 1);
		assertEquals(View.VISIBLE, view.getVisibility());
		RadioBus.layoutAndDraw(view, W, H);

		// -10 dB is 69 px above the bottom: the strip is shaded from there down
		bus.send(SDRMessage.SNR_LEVEL, -10000, 1000, null);
		Bitmap b = RadioBus.draw(view);
		assertNotEquals(b.getPixel(180, 10), b.getPixel(180, 60));
		assertEquals(b.getPixel(180, 40), b.getPixel(180, 90));

		// a tap half way up asks for -17 dB; the radio's answer moves the squelch marker there
		RadioBus.tap(view, 180, 50);
		assertEquals(Long.valueOf(-17000), bus.last(SDRMessage.SNR_SQUELCH_LEVEL));
		b = RadioBus.draw(view);
		assertTrue(RadioBus.isBright(b.getPixel(W / 2, 75)));
		assertTrue(!RadioBus.isBright(b.getPixel(W / 2, 12)));

		bus.send(SDRMessage.SQUELCH, 0);
		assertEquals(View.GONE, view.getVisibility());
	}
}
