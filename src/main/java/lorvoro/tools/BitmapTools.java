package lorvoro.tools;

import android.graphics.Bitmap;

/**
 * Drawing helpers implemented in native code; their library must be loaded before any of these is
 * called.
 */
public class BitmapTools {
    public static native void drawCtfToBitmap(final Bitmap bitmap, final short[] ctf, int width, final float[] finterpolators, final int whichFi, final int vals);
    public static native void fillBitmap(final Bitmap bitmap, int offset, int width, short color);
    public static native void drawSpectrumWithCtf(Bitmap bitmap, short[] spectrum, int whichFi, final float[] finterpolators, int width, final int vals, short color);
}
