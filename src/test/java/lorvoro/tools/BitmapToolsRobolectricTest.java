/*
 * Checks three BitmapTools routines on Robolectric bitmaps: a run fill by linear pixel offset, a
 * waterfall line that pushes earlier lines down, and spectrum columns coloured by level. Colours
 * are passed as 16-bit RGB 565 values and read back through getPixel as opaque ARGB, so 0xFFFF
 * reads as white and 0 as black.
 */
package lorvoro.tools;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The natives of library SDRTouch (loaded by SDRTouchApplication, the manifest's application) draw
 * on a real Bitmap (graphicsMode NATIVE).
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapToolsRobolectricTest {
	private static final int W = 8, H = 6;
	private static final short BLACK = 0, WHITE = (short) 0xFFFF;
	/** RGB 565 blue, green, red: low, middle, high levels */
	private static final short[] CTF = { 0x001F, 0x07E0, (short) 0xF800 };
	/**
	 * The 565 colours as getPixel reports them, each channel widened to 8 bits: 0x001F reads as
	 * 0xFF0000FF.
	 */
	private static final int BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, RED = 0xFFFF0000;

	private static Bitmap filled(final Bitmap.Config config) {
		final Bitmap b = Bitmap.createBitmap(W, H, config);
		// Offset 0 with a count of W*H = 48 covers every pixel, so each test starts from black.
		BitmapTools.fillBitmap(b, 0, W * H, BLACK);
		return b;
	}

	@Test
	public void fillBitmapSetsTheRunOfPixelsFromTheOffset() {
		final Bitmap b = filled(Bitmap.Config.ARGB_8888);
		assertEquals(0xFF000000, b.getPixel(W - 1, H - 1));
		// from (3, 1) over the end of row 1 to (2, 2)
		BitmapTools.fillBitmap(b, W + 3, W, WHITE);
		assertEquals(0xFF000000, b.getPixel(2, 1));
		assertEquals(0xFFFFFFFF, b.getPixel(3, 1));
		assertEquals(0xFFFFFFFF, b.getPixel(W - 1, 1));
		assertEquals(0xFFFFFFFF, b.getPixel(2, 2));
		assertEquals(0xFF000000, b.getPixel(3, 2));
		// clipped to the bitmap
		BitmapTools.fillBitmap(b, W * H - 2, 10, WHITE);
		assertEquals(0xFFFFFFFF, b.getPixel(W - 1, H - 1));
	}

	@Test
	public void waterfallLineGoesOnTopAndPushesTheOlderDown() {
		final Bitmap b = filled(Bitmap.Config.RGB_565);
		// The levels map onto the table as 0 to blue, 0.5 to green and 1 to red; 7 and -3 test the
		// clamping at each end.
		final float[] levels = { 0f, 0.5f, 1f, 7f, -3f, Float.NaN, 1f, 1f };
		BitmapTools.drawCtfToBitmap(b, CTF, W, levels, 0, W);
		assertEquals(BLUE, b.getPixel(0, 0));
		assertEquals(GREEN, b.getPixel(1, 0));
		assertEquals(RED, b.getPixel(2, 0));
		assertEquals(RED, b.getPixel(3, 0)); // clamped
		assertEquals(BLUE, b.getPixel(4, 0));
		assertEquals(0xFF000000, b.getPixel(2, 1));
		// next line: levels from index 1 on, only 2 values; the rest gets ctf[0]
		BitmapTools.drawCtfToBitmap(b, CTF, W, levels, 1, 2);
		assertEquals(GREEN, b.getPixel(0, 0));
		assertEquals(RED, b.getPixel(1, 0));
		assertEquals(BLUE, b.getPixel(2, 0));
		assertEquals(RED, b.getPixel(2, 1));
		assertEquals(GREEN, b.getPixel(1, 1));
		assertEquals(0xFF000000, b.getPixel(2, 2));
	}

	@Test
	public void spectrumColumnsAreFilledUpToTheirLevel() {
		final Bitmap b = filled(Bitmap.Config.RGB_565);
		final float[] levels = { 1f, 0.5f, 0f, 1f };
		// Level 1 fills a column of all H = 6 rows, from blue at the bottom through green to red
		// at the top; only 3 values are read, so column 3 stays background.
		BitmapTools.drawSpectrumWithCtf(b, CTF, 0, levels, W, 3, WHITE);
		// full column: the bottom rows weak (blue), the top rows strong (red)
		assertEquals(RED, b.getPixel(0, 0));
		assertEquals(GREEN, b.getPixel(0, 2));
		assertEquals(BLUE, b.getPixel(0, H - 1));
		// half: rows 3..5 filled, rows above get the background
		assertEquals(0xFFFFFFFF, b.getPixel(1, 2));
		assertEquals(GREEN, b.getPixel(1, 3));
		assertEquals(BLUE, b.getPixel(1, H - 1));
		// level 0 and columns from vals on: background only
		assertEquals(0xFFFFFFFF, b.getPixel(2, H - 1));
		assertEquals(0xFFFFFFFF, b.getPixel(3, H - 1));
	}
}
