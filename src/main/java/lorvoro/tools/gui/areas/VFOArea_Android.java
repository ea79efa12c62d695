/*
 * Draws the tuning overlay of a spectrum view: a frequency or RDS station label, a two-pixel VFO
 * marker, a shaded band for the baseband low-pass filter with tick lines along its bottom strip,
 * and wrapped RDS radio text. Server messages update the tuning fields under datalocker and
 * request a redraw, and draw reads the same fields under that lock. Touch, drag, click and D-pad
 * handlers turn pixels into frequencies through xscale and send VFO_FREQ, BASEBAND_LP_WIDTH or
 * CENTR_FREQ to the server. The filter width changes locally only when a BASEBAND_LP_WIDTH message
 * comes back. Cached pixel positions are recomputed whenever the VFO, offset, sideband, width or
 * scale changes. onParentResize derives the bottom strip from textfield_height, which setColors
 * computes, so it is correct only once setColors has run.
 */
package lorvoro.tools.gui.areas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.view.KeyEvent;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.rds.RdsData;
import lorvoro.tools.ResourcedString;
import lorvoro.tools.ResourcedStringBuilder;

public class VFOArea_Android extends GuiArea_Android {
    /**
     * Template for the spoken filter width, filled with the formatted width during a long-press
     * drag.
     */
    private static final ResourcedString ACCESIBILITY_FILTER_WIDTH = ResourcedStringBuilder.buildFor(R.string.accessibility_filter_width);
    /**
     * Messages this area handles. Any other message received falls through to the superclass in
     * onReceiveFromServer.
     */
    private static final SDRMessage[] messages_to_handle = new SDRMessage[]{SDRMessage.VFO_FREQ, SDRMessage.BASEBAND_LP_WIDTH, SDRMessage.CENTR_FREQ, SDRMessage.RDS_EVENT, SDRMessage.VFO_OFFSET, SDRMessage.PLAYING, SDRMessage.MODULATION, SDRMessage.SAMPLERATE};
    private static final float SLOW_LINE_WIDTH_MM = 1f;
    /**
     * Fraction-digit formats picked by getFreqDescription: six digits for MHz, three for kHz, none
     * for Hz.
     */
    private static final ResourcedString FORMAT_MHZ = ResourcedStringBuilder.buildFor("%d.%06d ", R.string.common_mhz);
    private static final ResourcedString FORMAT_KHZ = ResourcedStringBuilder.buildFor("%d.%03d ", R.string.common_khz);
    private static final ResourcedString FORMAT_HZ = ResourcedStringBuilder.buildFor("%d ", R.string.common_hz);
    /**
     * Extra grab margin beyond each filter edge in handleTouchDown. It is also the minimum width
     * of the radio text layout.
     */
    private static final float SIZE_OF_FINGER_MM = 9f;
    /**
     * A shift of 5 makes slow drags move by the scaled pixel delta divided by 32.
     */
    private static final int POWER_SLOWNESS_WHEN_SLOW = 5;
    private static final boolean DEFAULT_LONG_PRESS_STATE = false;
    /**
     * Only its text bounds are used, to size the label field.
     */
    private static final String WIDEST_TEXT_STRING = "999.999 MHz";
    private static final float TEXT_SIZE_MULTIPLIER = 2.5f;
    private static final float LP_FILTER_TEXT_SIZE_MULTIPLIER = .8f;
    /**
     * Sentinel: while the sample rate is unknown, keyboard scrolling does nothing and updateVfo
     * does not clamp.
     */
    private static final int INVALID_SAMPLERATE = -1;
    private long centr_freq = 0;
    private long vfo_freq = 0;
    private int vfopx = 0;

    private int lpleftpx;
    private int lprightpx;
    private int lpcentpx;
    private int lpWidthCenterXpx;
    private int lpWidthCenterYpx;
    /**
     * One pixel either side of vfopx, so the marker is drawn as two lines.
     */
    private int vfopxm1;
    private int vfopxp1;
    private int vfo_offset;
    private int sizeOfFingerPx;
    private int sizeOfSlowLinePx;
    /**
     * First multiple of sizeOfSlowLinePx to the right of lpleftpx, where the bottom-strip tick
     * lines start.
     */
    private int firstSlowLinePx;

    private enum TOUCH_STATE {none, left, center, right, long_press}

    private TOUCH_STATE state = TOUCH_STATE.none;
    private long lpwidth;
    /**
     * Side of the VFO covered by the passband: -1 spans from the VFO upward, 1 from the VFO
     * downward, 0 both ways.
     */
    private int sideband = 0;
    /**
     * Distance from the filter centre to the finger at touch-down, so a fast centre drag keeps the
     * same point under the finger.
     */
    private int centerpxoffset = 0;
    private int width;
    private int height;
    private int heightminustextfield_height;
    private int textfield_height;
    private float radiotexty;
    private boolean show_lp_width;
    private float texty;

    final Paint linepaint = new Paint();
    final Paint textpaint = new Paint();
    final Paint lpwidthtextpaint = new Paint();
    final TextPaint radiotextpaint = new TextPaint();

    private String freq_text = getFreqDescription(0L);
    private SpannableStringBuilder radio_text = new SpannableStringBuilder("");
    private DynamicLayout radiotex_layout;
    private boolean radio_text_empty = true;
    private String lp_width_text = getFreqDescription(0L);
    /**
     * Guards every field shared between server callbacks and draw.
     */
    private final Object datalocker = new Object();
    private long samplerate = INVALID_SAMPLERATE;
    private long halfsamplerate = INVALID_SAMPLERATE;
    /**
     * Set at touch-down when the finger is in, or within slop of, the bottom strip where draw puts
     * the tick lines.
     */
    private boolean slow_drag = false;

    public VFOArea_Android() {
        super(messages_to_handle);
    }

    /**
     * Long-press width editing is forced on under accessibility, whatever the preference says.
     */
    private boolean isLongTouchEnabled() {
        return getPreferenceValue("pref_filter_width_on_long_click", DEFAULT_LONG_PRESS_STATE) || isAccessibilityEnabled;
    }

    @Override
    public void setColors(int col_foreground, int col_background, int col_shaded, Paint paint_foreground, Paint paint_background, Paint paint_shaded) {
        super.setColors(col_foreground, col_background, col_shaded, paint_foreground, paint_background, paint_shaded);
        // mm are converted to pixels and held at 10 pixels or more.
        sizeOfFingerPx = mmToPixels(SIZE_OF_FINGER_MM);
        if (sizeOfFingerPx < 10) {//to prevent extreme cases.
            sizeOfFingerPx = 10;
        }

        sizeOfSlowLinePx = mmToPixels(SLOW_LINE_WIDTH_MM);
        if (sizeOfSlowLinePx < 10) {//to prevent extreme cases.
            sizeOfSlowLinePx = 10;
        }

        linepaint.set(paint_foreground);
        linepaint.setAlpha(200);

        textpaint.set(paint_foreground);
        textpaint.setTextSize(paint_foreground.getTextSize() * TEXT_SIZE_MULTIPLIER);
        textpaint.setTextAlign(Paint.Align.CENTER);

        lpwidthtextpaint.set(textpaint);
        lpwidthtextpaint.setTextSize(textpaint.getTextSize() * LP_FILTER_TEXT_SIZE_MULTIPLIER);

        radiotextpaint.set(lpwidthtextpaint);

        final Rect rtext = new Rect();
        textpaint.getTextBounds(WIDEST_TEXT_STRING, 0, WIDEST_TEXT_STRING.length(), rtext);
        // The label field is twice the height of the widest text's bounds. For example, bounds 20
        // px tall give a 40 px field.
        textfield_height = (int) (((rtext.top > rtext.bottom) ? rtext.top - rtext.bottom : rtext.bottom - rtext.top) * 2f);
        // baseline that centres the text vertically inside the text field
        texty = (textfield_height + textpaint.ascent() - textpaint.descent()) / 2 - textpaint.ascent();

        // Radio text starts right below the label field.
        radiotexty = textfield_height;

    }

    /**
     * Does nothing until xscale is ready. Edges are measured from vfo_freq minus vfo_offset, which
     * is also the point used as the filter centre.
     */
    private final void reCalcVFOpixels() {
        if ((xscale != null) && xscale.isReady()) {

            lpcentpx = xscale.value_to_pixel_absolute(vfo_freq - vfo_offset);

            switch (sideband) {
                case -1:
                    lpleftpx = xscale.value_to_pixel_absolute(vfo_freq - vfo_offset);
                    lprightpx = xscale.value_to_pixel_absolute(vfo_freq + lpwidth - vfo_offset);
                    break;
                case 0:
                    lpleftpx = xscale.value_to_pixel_absolute(vfo_freq - lpwidth - vfo_offset);
                    lprightpx = xscale.value_to_pixel_absolute(vfo_freq + lpwidth - vfo_offset);
                    break;
                case 1:
                    lpleftpx = xscale.value_to_pixel_absolute(vfo_freq - lpwidth - vfo_offset);
                    lprightpx = xscale.value_to_pixel_absolute(vfo_freq - vfo_offset);
                    break;
            }

            // Integer division rounds down to a line boundary, then adds one step. For example,
            // lpleftpx 95 with 10 px lines gives 100.
            firstSlowLinePx = (lpleftpx / sizeOfSlowLinePx + 1) * sizeOfSlowLinePx;

            lpWidthCenterXpx = (lpleftpx + lprightpx) >> 1;
            recalcRadioTextLayout();
        }
    }

    /**
     * The layout is twice the filter width around its centre, clipped to the view, and never
     * narrower than a finger. For example, centre 100 and width 60 give 40..160, so 120 px. It is
     * rebuilt only when that width changes. DynamicLayout reflows itself when radio_text is edited
     * in place.
     */
    private void recalcRadioTextLayout() {
        if (radio_text != null) {
            final int size_lp = lprightpx - lpleftpx;
            final int bleft = Math.max(0, lpWidthCenterXpx - size_lp);
            final int bright = Math.min(lpWidthCenterXpx + size_lp, width);
            final int layout_width = Math.max(bright - bleft, sizeOfFingerPx);
            if ((radiotex_layout == null) || (radiotex_layout.getWidth() != layout_width)) {
                radiotex_layout = new DynamicLayout(radio_text, radiotextpaint, layout_width, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
            }
        }
    }

    @Override
    protected void onReceiveFromServer(final SDRMessage msg, final long i, final long j, Object o) {
        boolean redraw = false;
        synchronized (datalocker) {//in case of multiple threads operating
            switch (msg) {
                // Any retune empties the RDS radio text, so text from the previous tuning is not
                // shown.
                case VFO_FREQ:
                    if (!radio_text_empty)
                        radio_text.clear();
                    radio_text_empty = true;
                    updateVfo(i);
                    redraw = true;
                    break;
                case VFO_OFFSET:
                    vfo_offset = (int) i;
                    // j carries the sideband for VFO_OFFSET.
                    sideband = (int) j;
                    reCalcVFOpixels();
                    redraw = true;
                    break;
                case SAMPLERATE:
                    samplerate = i;
                    // Half the sample rate bounds the VFO in updateVfo and sets the wrap step in
                    // scroll.
                    halfsamplerate = i >> 1;
                    break;
                case BASEBAND_LP_WIDTH:
                    lpwidth = i;
                    reCalcVFOpixels();
                    lp_width_text = getFreqDescription(lpwidth);
                    redraw = true;
                    break;
                case CENTR_FREQ:
                    centr_freq = i;
                    // The label shows the absolute frequency: centre plus VFO offset.
                    setFreqText(getFreqDescription(i + vfo_freq));
                    if (!radio_text_empty)
                        radio_text.clear();
                    radio_text_empty = true;
                    redraw = true;
                    break;
                case PLAYING:
                case MODULATION:
                    if (!radio_text_empty)
                        radio_text.clear();
                    radio_text_empty = true;
                    setFreqText(getFreqDescription(centr_freq + vfo_freq));
                    redraw = true;
                    break;
                case RDS_EVENT:
                    // For RDS_EVENT, o is the RdsData object and i selects the event. It is locked
                    // while read. Codes other than PS and RT change nothing and trigger no redraw.
                    final RdsData rds = (RdsData) o;
                    synchronized (rds) {
                        String rds_text;
                        switch ((int) i) {
                            case RdsData.RDS_EVENT_PS_CHANGED:
                                rds_text = rds.getPS();
                                if (rds_text != null) {
                                    // The station name replaces the frequency label until the next
                                    // message that resets it.
                                    setFreqText(rds_text.trim());
                                    redraw = true;
                                }
                                break;
                            case RdsData.RDS_EVENT_RT_CHANGED:
                                rds_text = rds.getRT();
                                if (rds_text == null) {
                                    radio_text.clear();
                                    radio_text_empty = true;
                                } else {
                                    rds_text = rds_text.trim();
                                    if (!rds_text.equals(radio_text)) {
                                        radio_text.clear();
                                        radio_text.append(rds_text);//SpannableStringBuilder rocks!! .setText() would create a new obj :-/
                                        radio_text_empty = false;
                                    }
                                }
                                redraw = true;
                                break;
                        }
                    }
                    break;
                default:
                    super.onReceiveFromServer(msg, i, j, o);
                    break;

            }
            // The redraw is requested while still holding the lock, after every field is updated.
            if (redraw)
                requestRedraw();
        }
    }

    /**
     * Clamps the VFO to plus or minus half the sample rate once the rate is known. For example,
     * rate 2,000,000 and a request of 1,200,000 give 1,000,000.
     */
    private void updateVfo(long vfo_freq1) {
        if (halfsamplerate == INVALID_SAMPLERATE) {
            vfo_freq = vfo_freq1;
        } else {
            if (vfo_freq1 > halfsamplerate) {
                vfo_freq1 = halfsamplerate;
            } else if (vfo_freq1 < -halfsamplerate) {
                vfo_freq1 = -halfsamplerate;
            }
            vfo_freq = vfo_freq1;
        }

        // If the scale is not ready, vfopx keeps its old value and reCalcVFOpixels also does
        // nothing.
        if ((xscale != null) && xscale.isReady())
            vfopx = xscale.value_to_pixel_absolute(vfo_freq);
        vfopxm1 = vfopx - 1;
        vfopxp1 = vfopx + 1;
        reCalcVFOpixels();
        setFreqText(getFreqDescription(centr_freq + vfo_freq));
    }

    private final void setFreqText(String newFreqText) {
        // Accessibility is notified only when the text actually changes.
        if (isAccessibilityEnabled && !freq_text.equals(newFreqText)) {
            setAccesibilityTextChanged(newFreqText);
        }
        freq_text = newFreqText;
    }

    /**
     * The shaded band is painted after the marker and edge lines, so it tints them. Ticks, the
     * width label and the radio text come on top, with the text translated to start at the VFO.
     */
    @Override
    public void draw(Canvas canvas) {
        synchronized (datalocker) {
            canvas.drawText(freq_text, vfopx, texty, textpaint);

            if ((state == TOUCH_STATE.left) || (state == TOUCH_STATE.long_press))
                canvas.drawLine(lpleftpx, textfield_height, lpleftpx, height, linepaint);
            canvas.drawLine(vfopxm1, textfield_height, vfopxm1, height, linepaint);
            canvas.drawLine(vfopxp1, textfield_height, vfopxp1, height, linepaint);// 2px line


            if ((state == TOUCH_STATE.right) || (state == TOUCH_STATE.long_press))
                canvas.drawLine(lprightpx, textfield_height, lprightpx, height, linepaint);

            canvas.drawRect(lpleftpx, textfield_height, lprightpx, height, paint_shaded);

            // Ticks fill only the bottom strip of the filter band, the same strip that turns on
            // slow dragging.
            for (int line_position = firstSlowLinePx; line_position < lprightpx; line_position += sizeOfSlowLinePx) {
                canvas.drawLine(line_position, heightminustextfield_height, line_position, height, paint_shaded);
            }
            if (show_lp_width) {
                canvas.drawText(lp_width_text, lpWidthCenterXpx, lpWidthCenterYpx, lpwidthtextpaint);
            }
            if ((radiotex_layout != null) && (!radio_text_empty)) {
                canvas.save();
                canvas.translate(vfopx, radiotexty);
                radiotex_layout.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean handleLongClickStateChanged(boolean longClickEnabled) {
        // Returning false leaves the long click for other handlers when width editing by long
        // press is off.
        if (!isLongTouchEnabled())
            return false;
        state = longClickEnabled ? TOUCH_STATE.long_press : TOUCH_STATE.none;
        show_lp_width = longClickEnabled;
        return true;
    }

    @Override
    public void onParentScaleChanged(long dx, long dy, boolean isLongClicked) {
        if (xscale != null && xscale.isReady()) {
            vfopx = xscale.value_to_pixel_absolute(vfo_freq);

            vfopxm1 = vfopx - 1;
            vfopxp1 = vfopx + 1;
            reCalcVFOpixels();
        }
    }

    @Override
    public boolean handleClick(int clickx, int clicky, int slop) {
        if ((xscale != null) && xscale.isReady()) {
            // Clicks farther than twice the slop outside the band retune to the clicked frequency.
            // Clicks on or near the band are consumed without change.
            if ((clickx < (lpleftpx - (slop << 1))) || (clickx > (lprightpx + (slop << 1)))) {
                updateVfo(xscale.pixels_to_value_absolute(clickx));
                sendMessageToServer(SDRMessage.VFO_FREQ, vfo_freq);
                state = TOUCH_STATE.none;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean handleMove(int clickx, int clicky, int dx, int dy, int slop, boolean isLongClicked) {
        if ((xscale != null) && (xscale.isReady())) {
            // Under accessibility, only a long-press drag is handled.
            if (isAccessibilityEnabled && (state != TOUCH_STATE.long_press))
                return false;
            // k is the frequency span of the horizontal pixel delta dx.
            long k = xscale.pixels_to_value_relative(dx);
            switch (state) {

                case left:
                    long lwidth = lpwidth;
                    if (slow_drag) {
                        lwidth -= (k >> POWER_SLOWNESS_WHEN_SLOW);//  k/32 = k>>5 => Less precision but smooth :-)
                    } else {
                        lwidth -= k;
                    }
                    // A width that would drop to zero or below is not sent. lpwidth itself is
                    // unchanged here.
                    if (lwidth > 0) {
                        sendMessageToServer(SDRMessage.BASEBAND_LP_WIDTH, lwidth);
                    }
                    // The width label sits one field height above the finger, or below it near the
                    // top. For example, with a 40 px field, y 120 gives 80 and y 50 gives 90.
                    lpWidthCenterYpx = clicky > textfield_height << 1 ? clicky - textfield_height : clicky + textfield_height;
                    return true;
                case center:
                    // Slow mode nudges the VFO by a scaled delta. Fast mode places the grabbed
                    // point at the finger position.
                    if (slow_drag) {
                        updateVfo(vfo_freq + (k >> POWER_SLOWNESS_WHEN_SLOW));//  k/32 = k>>5 => Less precision but smooth :-)
                    } else {
                        updateVfo(xscale.pixels_to_value_absolute(clickx - centerpxoffset));
                    }
                    sendMessageToServer(SDRMessage.VFO_FREQ, vfo_freq);
                    return true;
                case right:
                    lwidth = lpwidth;
                    if (slow_drag) {
                        lwidth += (k >> POWER_SLOWNESS_WHEN_SLOW);//  k/32 = k>>5 => Less precision but smooth :-)
                    } else {
                        lwidth += k;
                    }
                    if (lwidth > 0) {
                        sendMessageToServer(SDRMessage.BASEBAND_LP_WIDTH, lwidth);
                    }
                    lpWidthCenterYpx = clicky > textfield_height << 1 ? clicky - textfield_height : clicky + textfield_height;
                    return true;
                case long_press:
                    // k is negated left of centre, so outward motion widens the filter on either
                    // side.
                    if (clickx < lpcentpx) {
                        k = -k;
                    }

                    lwidth = lpwidth;
                    if (slow_drag) {
                        lwidth += (k >> POWER_SLOWNESS_WHEN_SLOW);//  k/32 = k>>5 => Less precision but smooth :-)
                    } else {
                        lwidth += k;
                    }
                    // Unlike the edge drags, a negative result is mirrored to its magnitude and
                    // always sent.
                    if (lwidth < 0) {
                        lwidth = -lwidth;
                    }
                    sendMessageToServer(SDRMessage.BASEBAND_LP_WIDTH, lwidth);
                    lpWidthCenterYpx = clicky > textfield_height << 1 ? clicky - textfield_height : clicky + textfield_height;
                    if (isAccessibilityEnabled) {
                        setAccesibilityTextChanged(ACCESIBILITY_FILTER_WIDTH.getText(getFreqDescription(lwidth)));
                    }
                    return true;

                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean handleTouchDown(int clickx, int clicky, int slop) {
        if (isAccessibilityEnabled) {
            return false;
        }
        // Doubled slop widens every hit test below.
        slop <<= 1;
        final int clickxplus = clickx + slop;
        final int clickxminus = clickx - slop;
        slow_drag = (clicky + slop > heightminustextfield_height);

        // A touch on or near the band grabs the whole filter for tuning. Because this test is
        // checked first, the edge branches below catch only touches up to a finger width outside
        // the band.
        if ((clickxplus >= lpleftpx) && (clickxminus <= lprightpx)) {
            state = TOUCH_STATE.center;
            centerpxoffset = clickx - lpcentpx;
            return true;
        } else if (isLongTouchEnabled()) {
            return false;
        }
        // The lower edge can be grabbed only when it is not pinned to the VFO, that is, with
        // sideband 0 or 1. The upper edge likewise needs 0 or -1.
        if (((sideband == 0) || (sideband == 1)) && (clickxplus >= (lpleftpx - sizeOfFingerPx)) && (clickxminus <= lprightpx)) {
            state = TOUCH_STATE.left;
            show_lp_width = true;
            return true;
        } else if (((sideband == 0) || (sideband == -1)) && ((clickxplus >= lpleftpx) && (clickxminus <= (lprightpx + sizeOfFingerPx)))) {
            state = TOUCH_STATE.right;
            show_lp_width = true;
            return true;
        }
        return false;
    }

    /**
     * D-pad step in Hz. It grows while arrows are pressed and resets to 1 on release.
     */
    private long speed = 1;

    /**
     * Moves past half the sample rate spill into a centre change. For example, half 1,000,000, VFO
     * 900,000 and a step of 200,000 give centre +1,000,000 and VFO 100,000. Truncating division
     * mirrors this for negative values. Only messages are sent; the fields wait for the server.
     */
    private void scroll(long by) {
        if (samplerate == INVALID_SAMPLERATE) {
            return;
        }
        long newVfo = by + vfo_freq;
        final long samperiod = newVfo / halfsamplerate;
        newVfo %= halfsamplerate;
        if (samperiod != 0) {
            sendMessageToServer(SDRMessage.CENTR_FREQ, centr_freq + samperiod * halfsamplerate);
        }
        if (newVfo != vfo_freq) {
            sendMessageToServer(SDRMessage.VFO_FREQ, newVfo);
        }
    }

    /**
     * Up and down shift the centre by one full sample rate.
     */
    private void scrollpage(boolean up) {
        if (samplerate == INVALID_SAMPLERATE) {
            return;
        }
        long centr = centr_freq;
        if (up) {
            centr += samplerate;
        } else {
            centr -= samplerate;
        }
        sendMessageToServer(SDRMessage.CENTR_FREQ, centr);
    }

    private void speedup() {
        // For example, a width of 10,000 adds 19 per press, capped at 2,500. Below 512 Hz the
        // increment is zero.
        speed += (lpwidth >> 9);//  lpwidth/(2^9) => It'll take some pushes, but fast enough for the longest filter.
        if (speed > (lpwidth >> 2))
            speed = lpwidth >> 2;//  Bandwidth/4 is the max :-).
    }

    private boolean handleKeyDown(int keyCode) {
        switch (keyCode) {
            // Each horizontal press scrolls by the current step, then enlarges it for the next
            // press.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                scroll(speed);
                speedup();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                scroll(-speed);
                speedup();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                scrollpage(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                scrollpage(false);
                return true;
        }
        return false;
    }

    private boolean handleKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                speed = 1;
                return true;
        }
        return false;
    }

    @Override
    public boolean handleKeyClick(int keyCode, KeyEvent event) {
        // Key actions other than down and up are ignored.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                return handleKeyDown(keyCode);
            case KeyEvent.ACTION_UP:
                return handleKeyUp(keyCode);
        }
        return false;
    }

    @Override
    public boolean handleTouchUp(int clickx, int clicky, int slop) {
        // Returns true if a drag was active, the width label was showing, or the release lands
        // within twice the slop of the band.
        boolean redraw = (state != TOUCH_STATE.none);
        state = TOUCH_STATE.none;
        slop <<= 1;
        if (show_lp_width) {
            show_lp_width = false;
            redraw = true;
        }
        return redraw || (clickx >= (lpleftpx - (slop)) && (clickx <= (lprightpx + (slop))));
    }

    @Override
    public void onParentResize(int widthx, int heightx) {
        height = heightx;
        width = widthx;
        // The bottom strip is one label-field height, measured up from the bottom edge.
        heightminustextfield_height = height - textfield_height;
        recalcRadioTextLayout();
    }

    /**
     * 100,000 and above use kHz, and 10,000,000 and above use MHz. For example, 14,074,000 gives
     * 14.074000 in MHz and 455,000 gives 455.000 in kHz. Negative values use kHz beyond -100,000;
     * for example, -150,500 gives -150.500. The sign stays in the integer part and the fraction
     * uses the absolute value.
     */
    private static final String getFreqDescription(long freq) {
        final long absfreq = (freq > 0) ? freq : -freq;
        if (freq >= 10000000) {
            return FORMAT_MHZ.getText(freq / 1000000, absfreq % 1000000);//Mhz
        }
        if ((freq < 100000) && (freq > -100000)) {
            return FORMAT_HZ.getText(freq);//Hz
        }
        return FORMAT_KHZ.getText(freq / 1000, absfreq % 1000);//kHz
    }
}
