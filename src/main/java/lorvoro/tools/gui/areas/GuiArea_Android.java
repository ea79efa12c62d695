/*
 * Android counterpart of GuiArea. ZoomableDisplaySurface hands each area its settings, scales,
 * density and colours through setParent and setColors, then calls the draw, input and lifecycle
 * hooks. By default these hooks do nothing or decline the input. Accessibility state arrives
 * through the listener that setParent registers. The protected final helpers copy parent and
 * settings into locals, and they do nothing or return defaults until setParent has run.
 */
package lorvoro.tools.gui.areas;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.tools.AccessibilityEnabledListener;
import lorvoro.tools.MessageClient;
import lorvoro.tools.gui.ZoomableDisplaySurface;
import lorvoro.tools.gui.ZoomableScale;

/**
 * One layer of a ZoomableDisplaySurface: it receives the messages it lists from the radio, draws
 * itself on the surface's canvas and may consume touch and key input. The surface tries areas from
 * the last to the first, so an area that returns true hides the input from the ones below it.
 */
public abstract class GuiArea_Android extends MessageClient<SDRMessage> implements AccessibilityEnabledListener {

	/**
	 * Set by setParent and null before that, which requestRedraw and setAccesibilityTextChanged
	 * check for.
	 */
	protected ZoomableDisplaySurface parent;
	protected SharedPreferences settings;
	protected ZoomableScale xscale, yscale;
	/**
	 * Stays 1 until setParent runs, so mmToPixels then returns the millimetres truncated.
	 */
	protected float mmtopx = 1;

	protected int col_foreground, col_background, col_shaded;
	/**
	 * The ints are 0 and the paints null until setColors runs.
	 */
	protected Paint paint_foreground, paint_background, paint_shaded;

	/**
	 * Changes only through onAccessibilityStateChanged, called by the listener registered in
	 * setParent.
	 */
	protected boolean isAccessibilityEnabled = false;

	protected GuiArea_Android(final SDRMessage... messages) {
		super(messages);
	}

	/**
	 * Called by the surface when the area is added to it; the scales are the surface's own, so they
	 * follow its zoom and pan.
	 */
	public void setParent(final SharedPreferences settings, final ZoomableDisplaySurface parent, final ZoomableScale xscale,
			final ZoomableScale yscale, final float mmtopx) {
		this.settings = settings;
		this.parent = parent;
		this.xscale = xscale;
		this.yscale = yscale;
		this.mmtopx = mmtopx;
		// The area registers itself, so accessibility changes reach it from now on.
		parent.addAccessibilityListener(this);
	}

	/**
	 * The surface passes its foreground, background and shaded colours, and a paint of each.
	 */
	public void setColors(final int col_foreground, final int col_background, final int col_shaded, final Paint paint_foreground,
			final Paint paint_background, final Paint paint_shaded) {
		this.col_foreground = col_foreground;
		this.col_background = col_background;
		this.col_shaded = col_shaded;
		this.paint_foreground = paint_foreground;
		this.paint_background = paint_background;
		this.paint_shaded = paint_shaded;
	}

	public boolean isVisible() {
		return true;
	}

	public abstract void draw(Canvas c);

	public boolean handleTouchDown(final int x, final int y, final int threshold) {
		return false;
	}

	public boolean handleTouchUp(final int x, final int y, final int threshold) {
		return false;
	}

	public boolean handleClick(final int x, final int y, final int threshold) {
		return false;
	}

	public boolean handleMove(final int x, final int y, final int dx, final int dy, final int threshold, final boolean isLongClicked) {
		return false;
	}

	public boolean handleKeyClick(final int keyCode, final KeyEvent event) {
		return false;
	}

	public boolean handleLongClickStateChanged(final boolean isLongClicked) {
		return false;
	}

	public void onParentResize(final int width, final int height) {
	}

	/**
	 * The scales changed; dx and dy are the value offsets the pan moved them by (0 after a zoom or
	 * resize).
	 */
	public void onParentScaleChanged(final long dx, final long dy, final boolean isLongClicked) {
	}

	public void parentActivityStopped() {
	}

	public void parentActivityRestarted() {
	}

	@Override
	public void onAccessibilityStateChanged(final boolean enabled) {
		isAccessibilityEnabled = enabled;
	}

	protected final void requestRedraw() {
		// Read into a local so the null check and the call use the same reference.
		final ZoomableDisplaySurface p = parent;
		if (p != null)
			p.requestRepaint();
	}

	protected final void setAccesibilityTextChanged(final CharSequence text) {
		final ZoomableDisplaySurface p = parent;
		if (p != null)
			p.setAccesibilityTextChanged(text);
	}

	protected final int mmToPixels(final float mm) {
		// Truncates toward zero: 2.5 mm at 6.3 px per mm is 15.75 and gives 15.
		return (int) (mm * mmtopx);
	}

	protected final boolean getPreferenceValue(final String key, final boolean defaultValue) {
		final SharedPreferences s = settings;
		// Before setParent the default is returned, without touching a null settings object.
		return s == null ? defaultValue : s.getBoolean(key, defaultValue);
	}
}
