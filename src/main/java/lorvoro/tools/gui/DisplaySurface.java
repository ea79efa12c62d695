/*
 * Abstract Android view that turns touch, hover, mouse-wheel and key input into click, drag,
 * pinch-zoom, long-click and key callbacks for a subclass, and paces redraws with a background
 * thread. Input handlers update shared gesture-tracking fields, and when a callback reports a
 * change they call requestRepaint. requestRepaint raises a flag and wakes the worker, which posts
 * at most one invalidation per frame duration. onDraw calls paint and adapts that duration to the
 * measured paint time. The worker is started in onAttachedToWindow and interrupted and joined in
 * onDetachedFromWindow, alongside registering and removing the accessibility-state callback, and
 * accessibility state decides whether hover counts as touch and whether announcements are sent.
 */
package lorvoro.tools.gui;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.accessibility.AccessibilityRecordCompat;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lorvoro.tools.AccessibilityEnabledListener;

/**
 * Subclasses draw through paint and react through the onHandle* callbacks; a true return from a
 * callback means the view needs a repaint.
 */
public abstract class DisplaySurface extends View {
    /**
     * Counter shared by all instances, used only to give each worker thread a distinct name.
     */
    private static int workers = 0;
    /**
     * Redraw pacing thread: it waits until requestRepaint sets do_redraw, then schedules one
     * invalidate aligned to the next frame boundary after last_redraw.
     */
    private final class Worker extends Thread {
        public Worker(int postfix) {
            this.setName("Drawer "+postfix);
        }

        @Override
        public void run() {
            // Interrupting the thread makes wait or sleep throw, and the catch below then ends
            // run.
            try {
                long last_redraw = System.nanoTime();
                while (!this.isInterrupted()) {
                    synchronized (drawer_signaller) {
                        // The flag is checked under the same lock that requestRepaint holds while
                        // setting it and notifying, so a request made between this check and
                        // wait() cannot be lost.
                        if (!do_redraw.get()) {
                            drawer_signaller.wait();
                        }
                    }
                    long frame_duration_nanos = frameDuration.get();
                    long now = System.nanoTime();
                    final long since_last_redraw = now - last_redraw;
                    // Clearing the flag here merges all requests that arrived so far into one
                    // frame; a spurious wake-up finds it false and loops back to wait.
                    final boolean should_draw = do_redraw.getAndSet(false);
                    // Time left until the next multiple of the frame duration since last_redraw;
                    // with 20 ms frames, 7 ms elapsed gives 13 ms and 45 ms elapsed gives 3*20-45
                    // = 15 ms.
                    final long until_next_frame_nanos = (1+(since_last_redraw/frame_duration_nanos)) *frame_duration_nanos - since_last_redraw;
                    // Truncated to whole milliseconds for the delayed post and the sleep; a zero
                    // elapsed time uses one full frame duration.
                    final long until_next_frame_ms = 0==since_last_redraw? frame_duration_nanos/1000000L: (until_next_frame_nanos/1000000L);
                    if (!should_draw) {
                        continue;
                    }
                    // Within a millisecond of the boundary the view is invalidated at once;
                    // otherwise the invalidate is posted with the delay and the thread sleeps as
                    // long, so a newer request cannot schedule an earlier frame.
                    if (until_next_frame_nanos<=1000000L) {
                        postInvalidate();
                        last_redraw = now - until_next_frame_nanos;
                    } else {
                        postInvalidateDelayed(until_next_frame_ms);
                        Thread.sleep(until_next_frame_ms);
                        // Evaluates to now minus the sub-millisecond part of the wait, so a 13.4
                        // ms wait gives now - 0.4 ms.
                        last_redraw = now + (until_next_frame_ms*1000000L) - until_next_frame_nanos;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Latest announcement text, read by accessibilitySender when its delayed post runs.
     */
    private CharSequence message;
    /**
     * Previous positions of the two pointers for pinch tracking; -1 means no sample is stored.
     */
    private int mouse_x0, mouse_x1, mouse_y0, mouse_y1;
    /**
     * Fractions of the view width that onSizeChanged turns into finger sizes.
     */
    private final float MIN_FRAC_CLICK_OF_WIDTH = 0.005f;
    private final float FRAC_CLICK_OF_WIDTH = 0.01f;
    private final float MAX_FRAC_CLICK_OF_WIDTH = 0.02f;
    /**
     * Serializes touch handling in onTouchEvent.
     */
    private final Object locker = new Object();

    /**
     * Finger sizes in pixels, recomputed from the width by onSizeChanged; they stay at 2 until the
     * first size change.
     */
    private float finger_size = 2;
    private float finger_size_max = 2;
    private float finger_size_min = 2;
    /**
     * Set by longClickListener, then cleared and reported on the next ACTION_UP.
     */
    private boolean isBeingLongClicked = false;
    private boolean isAccessibilityEnabled = false;

	public DisplaySurface(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		registerHolderCallback();
	}

	public DisplaySurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		registerHolderCallback();
	}

	public DisplaySurface(Context context) {
		super(context);
		registerHolderCallback();
	}

	/**
	 * Common constructor setup: keeps the screen on, takes key focus and installs
	 * longClickListener, which View's own touch handling fires.
	 */
	private void registerHolderCallback() {
	    setKeepScreenOn(true);
		setFocusable(true);
        setOnLongClickListener(longClickListener);
		setHapticFeedbackEnabled(true);
	}

    protected abstract void onResize(int width, int height);
    protected abstract void paint(Canvas canvas);

	/**
	 * Sizes from getSize() up to 1 are scaled by finger_size, and the result never drops below 10
	 * px. With width 1000 (sizes 5/10/20), getSize 0.5 gives 5, raised to 10; getSize 30 exceeds
	 * 20 and becomes 20.
	 */
	private int getClickThreshold(MotionEvent ev) {
		float dia = ev.getSize();
		if (dia<=1) {
			dia *= finger_size;
		}
		if(dia<finger_size_min)
			dia=finger_size;
		else if(dia>finger_size_max)
			dia=finger_size_max;
		if(dia<10)
			dia=10;
		return (int) dia;
	}

	protected abstract boolean onHandleTouchDown(int x, int y, int threshold);

	protected abstract boolean onHandleTouchUp(int x, int y, int threshold);

	protected abstract boolean onHandleMove(int x, int y, int dx, int dy, int threshold);

	protected abstract boolean onHandlePinchToZoom(int x0old, int x0new, int x1old, int x1new, int y0old, int y0new, int y1old, int y1new,
			int threshold);

	protected abstract boolean onHandleClick(int x, int y, int threshold);

	/**
	 * ACTION_CANCEL, hover and any other action fall to onActionAccessibility.
	 */
	private boolean onSingleTouch(MotionEvent ev) {
		final boolean ret;
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		final int ct = getClickThreshold(ev);
		switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
				ret = onActionDown(ev, x, y, ct);
				break;
            case MotionEvent.ACTION_MOVE:
				ret = onActionMove(ev, x, y, ct);
				break;
            case MotionEvent.ACTION_UP:
				ret = onActionUp(ev, x, y, ct);
				break;
            case MotionEvent.ACTION_CANCEL:
			default:
				ret = onActionAccessibility(ev, x, y, ct);
				break;
		}
		// The two-pointer sample is cleared after every single-pointer event, so a later
		// two-finger move starts a fresh pinch instead of comparing with old positions.
		mouse_x0 = -1;
		mouse_x1 = -1;
		mouse_y0 = -1;
		mouse_y1 = -1;
		return ret;
	}

	private boolean onTwoFingerTouch(MotionEvent ev) {
        try {
            final int x0 = (int) ev.getX(0);
            final int y0 = (int) ev.getY(0);
            final int x1 = (int) ev.getX(1);
            final int y1 = (int) ev.getY(1);
            final boolean ret;
            final int action = ev.getAction();
            // By Java precedence this accepts ACTION_MOVE, or ACTION_HOVER_MOVE only while
            // accessibility is enabled.
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE && isAccessibilityEnabled) {
                // Without a stored sample the first move only records positions and reports no
                // change.
                if (mouse_x1 < 0 || mouse_x0 < 0 || mouse_y0 < 1 || mouse_y1 < 1) {
                    ret = false;
                    mouse_x0 = x0;
                    mouse_x1 = x1;
                    mouse_y0 = y0;
                    mouse_y1 = y1;
                } else {
                    final int ct = getClickThreshold(ev);
                    ret = onHandlePinchToZoom(mouse_x0, x0, mouse_x1, x1, mouse_y0, y0, mouse_y1, y1, ct);
                    mouse_x0 = x0;
                    mouse_x1 = x1;
                    mouse_y0 = y0;
                    mouse_y1 = y1;
                }
            } else if (action == MotionEvent.ACTION_HOVER_MOVE) {
                ret = false;
            } else {
                ret = false;
                mouse_x0 = -1;
                mouse_x1 = -1;
                mouse_y0 = -1;
                mouse_y1 = -1;
            }
            // Dropping mouse_down makes single-pointer moves ignored until a new ACTION_DOWN.
            // mouse_moving = true makes the final ACTION_UP report a touch-up rather than a click.
            mouse_drag = -1;
            mouse_down = -1;
            mouse_drag_y = -1;
            mouse_moving = true;
            return ret;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
	}

	/**
	 * Single-pointer drag state: mouse_down is the x at press (-1 when no press is active),
	 * mouse_drag/mouse_drag_y the last sample, and mouse_moving whether the drag passed the click
	 * threshold.
	 */
	private int mouse_drag = -1;
	private int mouse_drag_y = -1;
	private int mouse_down = -1;
	private boolean mouse_moving = false;
	// hover events act as touch events only while accessibility is enabled
	private boolean onActionAccessibility(MotionEvent ev, final int x, final int y, final int ct) {
		final boolean ret;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_HOVER_MOVE:
			ret = isAccessibilityEnabled && onActionMove(ev, x, y, ct);
			break;
		case MotionEvent.ACTION_HOVER_ENTER:
			ret = isAccessibilityEnabled && onActionDown(ev, x, y, ct);
			break;
		case MotionEvent.ACTION_HOVER_EXIT:
			ret = isAccessibilityEnabled && onActionUp(ev, x, y, ct);
			break;
		// Reached for ACTION_CANCEL and other unhandled actions; it resets drag state so the
		// gesture ends without a click or touch-up callback.
		default:
			mouse_drag = -1;
			mouse_down = -1;
			mouse_drag_y = -1;
			mouse_moving = false;
			ret = false;
		}
		return ret;
	}

	/**
	 * A press that never passed the threshold is reported as a click, otherwise as the end of a
	 * drag.
	 */
	private boolean onActionUp(MotionEvent ev, final int x, final int y, final int ct) {
		final boolean ret;
		if (!mouse_moving)
			ret = onHandleClick(x, y, ct);
		else
			ret = onHandleTouchUp(x, y, ct);
		mouse_drag = -1;
		mouse_down = -1;
		mouse_drag_y = -1;
		mouse_moving = false;
		if (isBeingLongClicked) {
			isBeingLongClicked = false;
            // A pending long click is ended here, and the two results are combined so either one
            // triggers a repaint.
            return onHandleLongClickStateChanged(false) | ret;
		}
		return ret;
	}

	private boolean onActionMove(MotionEvent ev, final int x, final int y, final int ct) {
		final boolean ret;
		// No active press, for example after a two-finger gesture, so the move is ignored.
		if (mouse_down < 0)
			ret = false;
		else if (mouse_drag < 0) {
			ret = false;
			mouse_drag = x;
			mouse_drag_y = y;
		} else {
			// Only the horizontal distance from the press x is compared with the threshold; with
			// ct 10 and a press at x 100, a move to x 111 starts dragging while a purely vertical
			// move does not.
			if (!mouse_moving && (x - mouse_down > ct || mouse_down - x > ct)) {
				mouse_moving = true;
			}
			final int dx = x - mouse_drag;
			final int dy = y - mouse_drag_y;
			mouse_drag = x;
			mouse_drag_y = y;
			// Deltas are measured from the previous sample, not from the press; samples with no
			// horizontal change are not reported.
			ret = mouse_moving && dx!=0 && onHandleMove(x, y, dx, dy, ct);
		}
		return ret;
	}

	/**
	 * Records the press and resets movement, so releasing before passing the threshold becomes a
	 * click.
	 */
	private boolean onActionDown(MotionEvent ev, final int x, final int y, final int ct) {
		mouse_down = x;
		mouse_drag = x;
		mouse_drag_y = y;
		mouse_moving = false;
		final boolean ret = onHandleTouchDown(x, y, ct);
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// View's own handling runs first, because it drives long-press detection for
		// longClickListener.
		super.onTouchEvent(ev);
		boolean ret = false;
		synchronized (locker) {
			switch (ev.getPointerCount()) {
            case 1:
				ret = onSingleTouch(ev);
                break;
            case 2:
				ret = onTwoFingerTouch(ev);
                break;
            // Three or more pointers abandon both single-pointer and two-pointer tracking.
            default:
				mouse_drag = -1;
				mouse_down = -1;
				mouse_drag_y = -1;
				mouse_moving = false;
				mouse_x0 = -1;
				mouse_x1 = -1;
				mouse_y0 = -1;
				mouse_y1 = -1;
			}
		}
		if (ret)
			requestRepaint();
		// The event is always consumed, whether or not a callback handled it.
		return true;
	}


    /**
     * Debounce delay in ms for setAccesibilityTextChanged.
     */
    private static final int TIMEOUT_SEND_ACCESSIBILITY_EVENT = 200;
    /**
     * Scale factors for simulated pinches: 0.9 narrows the finger span by 10% and 1.1 widens it by
     * 10%.
     */
    private static final float PINCH_SIMULATION_COEFF_ZOOM_DOWN = 0.9f;
    private static final float PINCH_SIMULATION_COEFF_ZOOM_UP = 1.1f;

    private final Object drawer_signaller = new Object();
    private final AtomicBoolean do_redraw = new AtomicBoolean(false);
    private final AtomicReference<Worker> drawer = new AtomicReference<>(null);
    /**
     * Current minimum time between frames in ns; it starts at 20 ms (50 fps) and onDraw adapts it.
     */
    private final AtomicLong frameDuration = new AtomicLong(1000000000l/MAX_FRAME_RATE);
    private static final long MAX_FRAME_RATE = 50;
    private static final long MIN_FRAME_RATE = 10;
    /**
     * 20 ms and 100 ms respectively.
     */
    private static final long MAX_FRAME_RATE_DURATION_NS = 1000000000l/MAX_FRAME_RATE;
    private static final long MIN_FRAME_RATE_DURATION_NS = 1000000000l/MIN_FRAME_RATE;

    /**
     * Callable from any thread. It notifies only on a false-to-true change, and further calls
     * before the worker clears the flag fold into the pending frame.
     */
    public void requestRepaint() {
        synchronized (drawer_signaller) {
            final boolean before = do_redraw.getAndSet(true);
            if (!before) {
                drawer_signaller.notify();
            }
        }
    }

	protected abstract void onException(Exception e);

	@Override
	protected void onDraw(Canvas canvas) {
        long start_timer = System.nanoTime();
		paint(canvas);
        framee_duration_set:{
            long ela = System.nanoTime()-start_timer;
            long frame_duration_nanos = frameDuration.get();
            // A paint slower than the current frame duration but under 100 ms becomes the new
            // frame duration; slower paints leave it unchanged.
            if (ela>frame_duration_nanos && ela<MIN_FRAME_RATE_DURATION_NS) {
                frameDuration.set(ela);
                break framee_duration_set;
            }
            if (frame_duration_nanos==MAX_FRAME_RATE_DURATION_NS)
                break framee_duration_set;
            // Otherwise the excess over 20 ms shrinks by 1/64 per frame (52 ms: excess 32 ms, adj
            // 0.5 ms, new 51.5 ms), and once the excess is under 64 ns it snaps to 20 ms.
            frame_duration_nanos -= MAX_FRAME_RATE_DURATION_NS;
            long adj = frame_duration_nanos>>6;
            if (adj==0)
                frameDuration.set(MAX_FRAME_RATE_DURATION_NS);
            else
                frameDuration.set(frame_duration_nanos+MAX_FRAME_RATE_DURATION_NS-adj);
        }
	}

    protected abstract boolean onHandleKeyClick(int keyCode, KeyEvent event);

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		super.onGenericMotionEvent(event);
		boolean ret = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_EXIT: {
                // Hover events count as touches only while accessibility is enabled.
                if (isAccessibilityEnabled) {
                    ret = onSingleTouch(event);
                }
                break;
            }
        }
        try {
            int width = getWidth();
            int height = getHeight();
            float x = event.getX();
            float y = event.getY();
            // Wheel scroll from pointer devices becomes a pinch around the pointer, with
            // coordinates relative to it and fingers at the view edges. With width 1000 and x 400,
            // negative AXIS_VSCROLL moves the fingers from -400/600 to -450/650, while the other
            // direction narrows them to -350/550.
            if (0!=(event.getSource() & InputDevice.SOURCE_CLASS_POINTER))
                switch (event.getAction()) {
                    case MotionEvent.ACTION_SCROLL:
                        if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0) {
                            final float dx = (width-width*PINCH_SIMULATION_COEFF_ZOOM_UP)/2;
                            final float dy = (height-height*PINCH_SIMULATION_COEFF_ZOOM_UP)/2;
                            float x0old = -x;
                            float x0new = dx-x;
                            float x1old = width-x;
                            float x1new = width-dx-x;
                            final float y0old = -y;
                            final float y0new = dy-y;
                            final float y1old = height-y;
                            final float y1new = height-dy-y;
                            if (onHandlePinchToZoom((int)(x0old), (int)(x0new), (int) x1old,(int) x1new, (int)(y0old), (int) y0new,(int) y1old,(int) y1new,0))
                                requestRepaint();
                        } else {
                            final float dx = (width-width*PINCH_SIMULATION_COEFF_ZOOM_DOWN)/2;
                            final float dy = (height-height*PINCH_SIMULATION_COEFF_ZOOM_DOWN)/2;
                            float x0old = -x;
                            float x0new = dx-x;
                            float x1old = width-x;
                            float x1new = width-dx-x;
                            final float y0old = -y;
                            final float y0new = dy-y;
                            final float y1old = height-y;
                            final float y1new = height-dy-y;
                            if (onHandlePinchToZoom((int)(x0old), (int)(x0new), (int) x1old,(int) x1new, (int)(y0old), (int) y0new,(int) y1old,(int) y1new,0))
                                requestRepaint();

                        }
                        // A scroll is consumed; all other generic events return false, even after
                        // a hover repaint request.
                        return true;
                }
        } catch (Throwable e) {
        }
		if (ret)
			requestRepaint();
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // While ignoreDpad is set, arrow keys go only to View for focus navigation; other keys
        // reach the subclass on release as well as on press.
        if (ignoreDpad && isDpad(keyCode)) {
            return super.onKeyUp(keyCode,msg);
        }
		return onHandleKeyClick(keyCode,msg) || super.onKeyUp(keyCode,msg);
	}

    private static boolean isDpad(int keyCode) {
        return KeyEvent.KEYCODE_DPAD_LEFT==keyCode||KeyEvent.KEYCODE_DPAD_RIGHT==keyCode||KeyEvent.KEYCODE_DPAD_UP==keyCode||KeyEvent.KEYCODE_DPAD_DOWN==keyCode;
    }

    /**
     * Builds an announcement event carrying message with this view as its source and sends it
     * through accessManager, which onAttachedToWindow sets.
     */
    private final Runnable accessibilitySender = new Runnable() {
        @Override
        public void run() {
            AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            e.getText().add(message);
            e.setEnabled(isEnabled());
            e.setClassName(DisplaySurface.this.getClass().getName());
            e.setPackageName(getContext().getPackageName());
            AccessibilityRecordCompat a = new AccessibilityRecordCompat(e);
            a.setSource(DisplaySurface.this);
            accessManager.sendAccessibilityEvent(e);
        }
    };

	/**
	 * When true, arrow keys are left to the framework; ENTER or DPAD_CENTER toggles it and any
	 * focus change sets it back.
	 */
	private boolean ignoreDpad = true;
    private final OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // A long press after the drag threshold was passed does not count as a long click.
            if (mouse_moving)
                return false;
            isBeingLongClicked = true;
            final boolean handled = onHandleLongClickStateChanged(isBeingLongClicked);
            if (handled)
                requestRepaint();
            return handled;
        }
    };

    protected abstract boolean onHandleLongClickStateChanged(boolean isBeingLongClicked);

    @Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		ignoreDpad = true;
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (ignoreDpad && isDpad(keyCode)) {
            return super.onKeyDown(keyCode,msg);
        }
		// The subclass gets first chance at every key, including ENTER and DPAD_CENTER, before the
		// built-in handling.
		if (onHandleKeyClick(keyCode, msg))
			return true;
		final int w = getWidth();
		final int h = getHeight();
		switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER: {
            ignoreDpad = !ignoreDpad;
            return true;
        }
        // Key zoom-in spreads fingers from the view edges outward in absolute coordinates: w 1000
        // moves x from 0/1000 to -50/1050.
        case KeyEvent.KEYCODE_PLUS:
        case KeyEvent.KEYCODE_W:
		{
            float x0old = 0f;
            float x0new = x0old+(w-w*PINCH_SIMULATION_COEFF_ZOOM_UP)/2;
            float x1old = w-0f;
            float x1new = w-x0new;
            final float y0old = 0f;
            final float y0new = y0old+(h-h*PINCH_SIMULATION_COEFF_ZOOM_UP)/2;
            final float y1old = h-0f;
            final float y1new = h-y0new;
			if (onHandlePinchToZoom((int)(x0old), (int)(x0new), (int) x1old,(int) x1new, (int)(y0old), (int) y0new,(int) y1old,(int) y1new,0))
				requestRepaint();
            break;
        }
        // Key zoom-out: w 1000 moves x from 0/1000 to 50/950.
        case KeyEvent.KEYCODE_MINUS:
        case KeyEvent.KEYCODE_S: {
            float x0old = 0f;
            float x0new = x0old+(w-w*PINCH_SIMULATION_COEFF_ZOOM_DOWN)/2;
            float x1old = w-0f;
            float x1new = w-x0new;
            final float y0old = 0f;
            final float y0new = y0old+(h-h*PINCH_SIMULATION_COEFF_ZOOM_DOWN)/2;
            final float y1old = h-0f;
            final float y1new = h-y0new;
            if (onHandlePinchToZoom((int)(x0old), (int)(x0new), (int) x1old,(int) x1new, (int)(y0old), (int) y0new,(int) y1old,(int) y1new,0))
                requestRepaint();

            break;
        }
		default:
				return super.onKeyDown(keyCode, msg);
		}
		// Zoom keys are consumed whether or not the subclass reported a change.
		return true;
	}

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
		// With width 1080 the sizes are 21.6, 10.8 and 5.4 pixels.
		finger_size_max = width * MAX_FRAC_CLICK_OF_WIDTH;
		finger_size = width * FRAC_CLICK_OF_WIDTH;
		finger_size_min = width * MIN_FRAC_CLICK_OF_WIDTH;
        onResize(width, height);
        invalidate();
    }

    private Object accessibilityCallback = null;
    private AccessibilityManager accessManager;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // Failures here are printed and do not stop the drawing worker from starting below.
            accessManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            onAccessibilityStateChanged(null != accessManager &&  accessManager.isEnabled());
            addAccessibilityCallback();
        }catch (Throwable e) {
            e.printStackTrace();
        }

        setKeepScreenOn(true);
        // A new worker starts only when none is alive, so repeated attaches don't run two drawers.
        if (drawer.get() == null || !drawer.get().isAlive()) {
            drawer.set(new Worker(workers++));
            drawer.get().start();
        }
    }


    @Override
    public void onDetachedFromWindow() {
        setKeepScreenOn(false);
        // Interrupting ends the worker's wait or sleep, and join blocks the caller until the
        // thread has exited.
        Worker previous_worker = drawer.get();
        if (previous_worker!=null) {
            if (previous_worker.isAlive()) {
                try {
                    previous_worker.interrupt();
                    previous_worker.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            drawer.set(null);
        }
        try {
            removeAccessibilityCallback();
        }catch(Throwable e) {
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Ignored while accessibility is off. Each call cancels the pending send, so only the latest
     * message is announced, 200 ms after the last call.
     */
    public void setAccesibilityTextChanged(CharSequence message) {
        if (!isAccessibilityEnabled)
            return;
        this.message=message;
        removeCallbacks(accessibilitySender);
        postDelayed(accessibilitySender, TIMEOUT_SEND_ACCESSIBILITY_EVENT);
    }

    /**
     * The enabled argument is unused; the state is recomputed from the manager and passed to every
     * registered listener.
     */
    private void onAccessibilityStateChanged(boolean enabled) {
        try {
            accessManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            isAccessibilityEnabled = checkIsAccessibilityEnabled(accessManager);
            for (AccessibilityEnabledListener l : accessibilityListeners)
                l.onAccessibilityStateChanged(isAccessibilityEnabled);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when accessibility is on and at least one service is enabled.
     */
    private static boolean checkIsAccessibilityEnabled(AccessibilityManager am) {
        return null != am &&  am.isEnabled() && !am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.DEFAULT).isEmpty();
    }


    /**
     * The listener gets the current state at once, then is added unless it is already present.
     */
    public void addAccessibilityListener(AccessibilityEnabledListener l) {
        l.onAccessibilityStateChanged(isAccessibilityEnabled);
        if (!accessibilityListeners.contains(l))
            accessibilityListeners.add(l);
    }

    private final List<AccessibilityEnabledListener> accessibilityListeners = new LinkedList<AccessibilityEnabledListener>();

    public void removeAccessibilityListener(AccessibilityEnabledListener l) {
        accessibilityListeners.remove(l);
    }

    /**
     * Registers at most one state-change listener, and none when the manager is missing.
     */
    private final void addAccessibilityCallback() {
        if (accessibilityCallback != null)
            return;
        if (accessManager != null) {
            accessibilityCallback = new AccessibilityManager.AccessibilityStateChangeListener() {
                @Override
                public void onAccessibilityStateChanged(boolean enabled) {
                    DisplaySurface.this.onAccessibilityStateChanged(enabled);
                }
            };
            accessManager.addAccessibilityStateChangeListener((AccessibilityManager.AccessibilityStateChangeListener) accessibilityCallback);
        }
    }

    /**
     * The stored listener is kept when the manager is null.
     */
    private final void removeAccessibilityCallback() {
        if (accessibilityCallback == null)
            return;
        if (accessManager != null) {
            accessManager.removeAccessibilityStateChangeListener((AccessibilityManager.AccessibilityStateChangeListener) accessibilityCallback);
            accessibilityCallback = null;
        }
    }
}
