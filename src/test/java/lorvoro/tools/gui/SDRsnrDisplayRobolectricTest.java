/*
 * Tests the SNR strip against a RadioBus. SQUELCH shows it (1) or hides it (0), SNR_LEVEL sets its
 * shading, and a tap or, with accessibility on, a hover sends SNR_SQUELCH_LEVEL for the touched
 * height. The bus echoes that value back so the view can draw its marker.
 */
package lorvoro.tools.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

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
		// SQUELCH 1 makes the strip visible; 0 sets it to GONE at the end of the test.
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

	@Test
	public void hoverSetsTheLevelOnlyWhileAccessibilityIsOn() throws Exception {
		final AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// The manager reports accessibility on, with one service enabled.
		shadowOf(am).setEnabled(true);
		shadowOf(am).setEnabledAccessibilityServiceList(Collections.singletonList(new AccessibilityServiceInfo()));
		final RadioBus bus = new RadioBus();
		final SDRsnrDisplay view = new SDRsnrDisplay(bus.host(RuntimeEnvironment.getApplication()));
		bus.connect();
		bus.send(SDRMessage.SQUELCH, 1);
		RadioBus.attach(view);
		hover(view);
		assertNotNull(bus.last(SDRMessage.SNR_SQUELCH_LEVEL));
		// the user turns accessibility off while the strip is shown
		bus.sent.clear();
		// Only the enabled flag changes; the service list stays as it was set above.
		shadowOf(am).setEnabled(false);
		hover(view);
		assertNull(bus.last(SDRMessage.SNR_SQUELCH_LEVEL));
	}

	/** The pointer enters the strip and leaves it again, as a screen reader's touch does. */
	private static void hover(View view) {
		// ENTER then EXIT at (100, 50), each passed to onGenericMotionEvent and recycled.
		for (int action : new int[] {MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_EXIT}) {
			final MotionEvent e = MotionEvent.obtain(0, 0, action, 100, 50, 0);
			view.onGenericMotionEvent(e);
			e.recycle();
		}
	}
}
