/*
 * Plots batches of interleaved x,y integer pairs as dots in a custom Android view, with the origin
 * at the view centre. handleConstellationPoint holds dataLocker while it updates running averages
 * of absolute x and y. It scales every pair so the larger average lands at half the view's smaller
 * side, clamps the result to the view and then requests a redraw. onDraw takes the same lock and
 * draws the axes, four shaded guide lines at the ± averages, and the stored points. Until
 * onSizeChanged runs, the size and half-dimensions are zero, so every point scales to the centre.
 */
package lorvoro.tools.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import lorvoro.sdr.javasdr.rds.RdsData;

public class ConstellationDisplay extends View {
    private final Paint
            paint_foreground = new Paint(),
            paint_shaded = new Paint(),
            textpaint = new Paint(),
            textpaint_right = new Paint(),
            redPaint = new Paint();

    private boolean inSync;

    /**
     * Scaled offsets from the centre. The array only ever grows, so it can be longer than
     * dataSize, and only its first dataSize entries are drawn.
     */
    private float[] data;
    private int dataSize = -1;
    private int width2;
    private int height2;
    private int size;
    private float width2f;
    private float height2f;
    /**
     * Running averages that start at 0x3FFF. Each batch moves them halfway toward the batch
     * average: an old value of 16383 and a batch average of 1000 give 8691.
     */
    private int x_avg = 0x3FFF, y_avg = 0x3FFF;
    /**
     * Guards data, dataSize and the four guide positions, which are shared between the caller's
     * thread and the UI thread.
     */
    private final Object dataLocker = new Object();
    private float x_avg_neg, x_avg_pos;
    private float y_avg_neg, y_avg_pos;

    private int textColor;

    public ConstellationDisplay(final Context context) {
        super(context);
        init(context);
    }

    public ConstellationDisplay(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConstellationDisplay(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private static final int obtainColor(final Context context, int attrId) throws Throwable {
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Resolves the theme attribute to a style resource id, then reads the colour from that
        // style, with black as the default.
        theme.resolveAttribute(attrId, outValue, true);
        int attribute[] = new int[]{attrId};
        final TypedArray a = theme.obtainStyledAttributes(outValue.resourceId, attribute);
        final int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    private void init(final Context context) {
        int color;
        try {
            color = obtainColor(context, android.R.attr.textColor);
        } catch (Throwable t) {
            color = Color.BLACK;
        }
        textColor = color;

        paint_foreground.setColor(color);
        // These copies are taken before the stroke width is set, so only paint_foreground and
        // redPaint, which is copied afterwards, get width 3.
        paint_shaded.set(paint_foreground);
        textpaint.set(paint_foreground);
        textpaint.setTextAlign(Paint.Align.CENTER);
        textpaint_right.set(paint_foreground);
        textpaint_right.setTextAlign(Paint.Align.RIGHT);
        paint_foreground.setStrokeWidth(3);
        redPaint.set(paint_foreground);
        redPaint.setColor(0xFFFF0000);
    }

    //If the view size changes
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The integer halves act as clamp bounds for the points, and the float halves centre the
        // canvas.
        width2 = w >> 1;
        height2 = h >> 1;
        width2f = ((float) w) / 2f;
        height2f = ((float) h) / 2f;
        if (w > h) {
            size = h;
        } else {
            size = w;
        }
    }


    public void handleConstellationPoint(RdsData.Constellation c, boolean inSync) {
        int[] carray = c.getData();
        int length = c.getSize();
        // An empty or missing batch returns without changing the stored state or redrawing.
        if (length <= 0 || carray == null)
            return; //Not initialized / wrong data

        synchronized (dataLocker) {
            // A new array is allocated only for a larger batch; smaller batches reuse the existing
            // one.
            if (length > dataSize)
                data = new float[length];
            dataSize = length;
            long sum_x = 0, sum_y = 0;
            for (int i = 0; i < length; i += 2) {
                int x = carray[i];
                int y = carray[i + 1];
                if (y > 0)
                    sum_y += y;
                else
                    sum_y -= y;
                if (x > 0)
                    sum_x += x;
                else
                    sum_x -= x;
            }

            // length / 2 is the number of pairs, so length 4 averages over 2 pairs.
            int avg_x = (int) (sum_x / (length / 2));
            int avg_y = (int) (sum_y / (length / 2));
            avg_x = (x_avg+avg_x)>>1;
            x_avg = avg_x;
            avg_y = (y_avg+avg_y)>>1;
            y_avg = avg_y;
            int max = avg_x > avg_y ? avg_x : avg_y;
            // Doubling puts the larger average at half of size; with size 400, avg_x 1000 and
            // avg_y 500, max is 2000 and the guide lines sit at ±200 and ±100. Batches of zeros
            // (no signal) halve both averages down to 0; a max of 1 then keeps the points centred.
            max = max > 0 ? max << 1 : 1;

            final int msize = size,
                    maxxi = width2, maxxn = -width2,
                    maxyi = height2, maxyn = -height2;

            // Integer arithmetic runs before the float store: with avg_x 1000, size 400 and max
            // 2000, the guide lines are placed at ±200.
            x_avg_neg = (-avg_x) * msize / max;
            x_avg_pos = (avg_x) * msize / max;
            y_avg_neg = (-avg_y) * msize / max;
            y_avg_pos = (avg_y) * msize / max;

            // Scale each (x, y) pair and clamp it to the view bounds
            for (int i = 0; i < length; i += 2) {
                int v = carray[i];
                v = v * msize / max;
                // Clamps to the half-width: with width2 300, a value of 350 becomes 300 and -350
                // becomes -300.
                data[i] = v > maxxn ? (v >= maxxi ? maxxi : v) : maxxn;
                int i2 = i+1;
                v = carray[i2];
                v =  v * msize / max;
                data[i2] = v > maxyn ? (v >= maxyi ? maxyi : v) : maxyn;
            }
        }

        // inSync is written outside the lock, and postInvalidate allows this method to be called
        // from a non-UI thread.
        this.inSync = inSync;
        this.postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        synchronized (dataLocker) {
            canvas.save();
            // Moving the origin to the centre lets the signed offsets be drawn without any further
            // shift.
            canvas.translate(width2f, height2f);
            final Paint paint = inSync ? paint_foreground : redPaint;
            canvas.drawLine(-width2f, 0, width2f, 0, paint);
            canvas.drawLine(0, -height2f, 0, height2f, paint);
            // data stays null until the first valid batch arrives, and until then only the axes
            // are drawn.
            if (data != null && data.length > 0) {
                canvas.drawLine(x_avg_neg, -height2f, x_avg_neg, height2f, paint_shaded);
                canvas.drawLine(x_avg_pos, -height2f, x_avg_pos, height2f, paint_shaded);
                canvas.drawLine(-width2f, y_avg_neg, width2f, y_avg_neg, paint_shaded);
                canvas.drawLine(-width2f, y_avg_pos, width2f, y_avg_pos, paint_shaded);
                // dataSize counts floats, so dataSize / 2 points are drawn and any stale entries
                // past dataSize are ignored.
                canvas.drawPoints(data, 0, dataSize, paint);
            }
            canvas.restore();
        }
    }
}
