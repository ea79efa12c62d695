package lorvoro.tools;

import android.graphics.Bitmap;

/**
 * Drawing helpers implemented in native code; their library must be loaded before any of these is
 * called.
 * Colours are RGB 565 (as ColorTransferFunctionCreator.createCTFRGB_565 makes them). A level in
 * finterpolators is a float where 0 is the bottom and 1 the top of the shown range; levels out of
 * 0..1 are clamped. Pixel column x (0 &lt;= x &lt; vals &lt;= width) takes the level
 * finterpolators[whichFi + x]; width is the bitmap's width.
 */
public class BitmapTools {
    /**
     * Waterfall line: moves every row of the bitmap one row down (the bottom row drops out), then
     * paints row 0: pixel x gets ctf[(int)(level * (ctf.length - 1))], pixels from vals on get
     * ctf[0].
     */
    public static native void drawCtfToBitmap(final Bitmap bitmap, final short[] ctf, int width, final float[] finterpolators, final int whichFi, final int vals);
    /**
     * Sets width pixels from pixel index offset on (index = y * bitmap width + x) to color.
     */
    public static native void fillBitmap(final Bitmap bitmap, int offset, int width, short color);
    /**
     * Spectrum: with h the bitmap's height, column x is filled from row h - (int)(level * h) down
     * to the bottom, row y with spectrum[(h - 1 - y) * spectrum.length / h] (so the fill's colour
     * tells the height, as in the waterfall); the rows above it, and columns from vals on, get
     * color.
     */
    public static native void drawSpectrumWithCtf(Bitmap bitmap, short[] spectrum, int whichFi, final float[] finterpolators, int width, final int vals, short color);
}
