/*
 * Hosts a set of GUI areas on a drawing surface and shares two ZoomableScale objects, one per
 * axis, that map long values to pixels for panning and pinch zoom. Construction reads colors from
 * XML attributes, builds paints from them and asks the hosting context to register this view with
 * a message server. setAreas then hands every area the scales, paints and millimetre size. Touch
 * and key events go to the areas from last to first until one consumes them, and a move no area
 * consumes pans the scales. Each change to range, size, offset or zoom is followed by
 * onParentScaleChanged on the areas so they can recompute their pixel positions.
 */
package lorvoro.tools.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.SDRMessage;
import lorvoro.sdr.javasdr.SDRRadioHost;
import lorvoro.sdr.javasdr.SDRRadioHostRegistrator;
import lorvoro.tools.MessageServer;
import lorvoro.tools.gui.areas.GuiArea_Android;

/**
 * 
 * This class is a layout extension so that it allows any of it's subclasses
 * to use scaling and panning
 * 
 */
public abstract class ZoomableDisplaySurface extends DisplaySurface implements SDRRadioHostRegistrator
{
	protected static final String TAG = "SDR";
	
	/**
	 * Taken only by the three range setters, so that setting a range and notifying the areas
	 * happen as one step.
	 */
	private final Object locker = new Object();
	private final ZoomableScale scale_x;
	private final ZoomableScale scale_y;
	/**
	 * Kept in draw and dispatch order: paint draws index 0 first and input handlers start at the
	 * last index, so the topmost area gets the first chance to consume an event. paint and the
	 * handlers need setAreas to have run.
	 */
	private GuiArea_Android[] areas;
	private MessageServer<SDRMessage> server;
	/**
	 * Set by onHandleLongClickStateChanged only when an area accepts the new state, and passed to
	 * the areas on every move and scale change.
	 */
	private boolean isBeingLongClicked = false;
	
	
	/*
	 * Tools
	 */
	private float mmtopx = 1;
	private int backcol = 0xFF000000;
	private int forecol = 0xFFFFFFFF;
	/**
	 * ARGB color: white with alpha 0x10, a faint overlay for shaded regions.
	 */
	private int shadedcol = 0x10FFFFFF;
	private final Paint paint_back = new Paint();
	private final Paint paint_fore = new Paint();
	private final Paint paint_shaded = new Paint();
	
	/**
	 * The size of small fonts
	 */
	private static final float SMALL_FONT_HEIGHT_SP = 10;
	
	public ZoomableDisplaySurface(Context context)
	{
		super(context);
		// scale_y is inverted, so pixel 0 maps to the top of the visible value span and larger
		// values are drawn higher. getMaxZoomValue runs before any subclass constructor body, so
		// it must not depend on subclass fields. ZoomableScale uses it as the smallest value span
		// the axis may show.
		scale_x = new ZoomableScale(getMaxZoomValue());
		scale_y = new ZoomableScale(getMaxZoomValue(), true);
		makePaints(context);
		requestRegistration(context);
	}

	public ZoomableDisplaySurface(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scale_x = new ZoomableScale(getMaxZoomValue());
		scale_y = new ZoomableScale(getMaxZoomValue(), true);
		// Attributes are read before makePaints so that colors from XML reach the paints.
		readAttributeSet(context, attrs);
		makePaints(context);
		requestRegistration(context);
	}
	
	public ZoomableDisplaySurface(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		scale_x = new ZoomableScale(getMaxZoomValue());
		scale_y = new ZoomableScale(getMaxZoomValue(), true);
		readAttributeSet(context, attrs);
		makePaints(context);
		requestRegistration(context);
	}
	
	private void requestRegistration(Context context)
	{
		try
		{
			// The context must implement SDRRadioHost; otherwise an error is logged and the view
			// is never registered with a message server.
			SDRRadioHost host = (SDRRadioHost) context;
			host.registerCommunicatorRegistrator(this);
		}
		catch (ClassCastException e)
		{
			Log.e("SDR", "The activity that receives SDRControlButton must implement SDRRadioHost!");
		}
	}
	
	/**
	 * Creates all the colors that this class needs to draw the basics
	 * like text and axes
	 */
	private void makePaints(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Pixels per millimetre for this display, later given to each area in setAreas.
		mmtopx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, dm);

		// Converts the sp size to pixels; with scaledDensity 2.0 the text is 20 px.
		final float small_text_size = SMALL_FONT_HEIGHT_SP * dm.scaledDensity;
		
		paint_back.setColor(backcol);
		paint_back.setTextSize(small_text_size);
		
		paint_fore.setColor(forecol);
		paint_fore.setTextSize(small_text_size);
		
		paint_shaded.setColor(shadedcol);
		paint_shaded.setTextSize(small_text_size);
		paint_shaded.setStyle(Paint.Style.FILL);
	}
	
	private void readAttributeSet(Context context, AttributeSet attrs)
	{
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, 
				R.styleable.ZoomableDisplaySurface, 0, 0);
		
		// attribute indices: 0 = background, 1 = foreground, 2 = shaded area
		forecol = a.getColor(1, forecol);
		backcol = a.getColor(0, backcol);
		shadedcol = a.getColor(2, shadedcol);
		a.recycle();
	}
	
	/**
	 * 
	 * Sets the areas.
	 */
	public void setAreas(SharedPreferences settings, GuiArea_Android ... guiAreas)
	{
		areas = guiAreas;
		
		// If registerWithServer has already run, the new areas are registered now; otherwise
		// registerWithServer registers them when it runs.
		if (server != null)
		{
			for (GuiArea_Android area : areas)
				server.registerClient(area);
		}
		
		for (GuiArea_Android area : guiAreas)
		{
			area.setParent(settings, this, scale_x, scale_y, mmtopx);
			// All areas receive the same Paint instances built at construction.
			area.setColors(forecol, backcol, shadedcol, paint_fore, paint_back, paint_shaded);
		}
	}
	
	/**
	 * Gets the maximum value that the zoom factor can be
	 * divided by.
	 */
	protected abstract long getMaxZoomValue();
	
	/**
	 * Registers the areas with the server. Subclasses register their own
	 * clients in onRegisterWithServer, which is called first.
	 */
	@Override
	public void registerWithServer(MessageServer<SDRMessage> server) 
	{
		onRegisterWithServer(server);
		
		if (areas != null)
			for (GuiArea_Android area : areas)
				server.registerClient(area);
		
		// Stored last, so areas passed to a later setAreas are registered with this server.
		this.server = server;
	}
	
	@Override
	public void unregisterFromServer(MessageServer<SDRMessage> server)
	{
		// Cleared first, so a setAreas call after this no longer registers areas with the old
		// server.
		this.server = null;
	    onUnregisterWithServer(server);
	    if (areas != null)
		    for (GuiArea_Android area : areas)
		    	server.unregisterClient(area);
	}
	
	protected abstract void onRegisterWithServer(MessageServer<SDRMessage> server);
	protected abstract void onUnregisterWithServer(MessageServer<SDRMessage> server);
	
	/**
	 * Sets the x- and y- value range
	 * @param minX
	 * @param maxX
	 * @param minY
	 * @param maxY
	 */
	public void setValueRange(long minX, long maxX, long minY, long maxY)
	{
		synchronized (locker)
		{
			// setMinMaxValue resets the offset to zero and the zoom to the full span, which is why
			// the areas get zero deltas.
			scale_x.setMinMaxValue(minX, maxX);
			scale_y.setMinMaxValue(minY, maxY);
			
			if (areas != null)
				for (GuiArea_Android area : areas)
					area.onParentScaleChanged(0, 0, isBeingLongClicked);
		}
	}
	
	/**
	 * Sets the x- value range
	 * @param minX
	 * @param maxX
	 */
	public void setXValueRange(long minX, long maxX)
	{
		synchronized (locker)
		{
			scale_x.setMinMaxValue(minX, maxX);
			
			if (areas != null)
				for (GuiArea_Android area : areas)
					area.onParentScaleChanged(0, 0, isBeingLongClicked);
		}
	}
	
	/**
	 * Sets the y- value range
	 * @param minY
	 * @param maxY
	 */
	public void setYValueRange(long minY, long maxY)
	{
		synchronized (locker)
		{
			scale_y.setMinMaxValue(minY, maxY);
			
			if (areas != null)
				for (GuiArea_Android area : areas)
					area.onParentScaleChanged(0, 0, isBeingLongClicked);
		}
	}
	
	@Override
	protected void paint(Canvas canvas)
	{
		for (GuiArea_Android area : areas)
		{
			if (area.isVisible())
				area.draw(canvas);
		}
	}
	
	@Override
	protected boolean onHandleTouchDown(int x, int y, int threshold)
	{
	  int i;
		for (i = areas.length - 1; i >= 0; --i)
		{
			if (areas[i].handleTouchDown(x, y, threshold))
				return true;
		}
		return false;
	}
	
	@Override
	protected boolean onHandleMove(int x, int y, int dx, int dy, int threshold)
	{
	  int i;
	  	for (i = areas.length - 1; i >= 0; --i)
	  	{
	  		if (areas[i].handleMove(x, y, dx, dy, threshold, isBeingLongClicked))
	  			return true;
	  	}
	  	
	  	// Reached only when no area consumed the move; the view is panned and the move is always
	  	// reported as handled. x subtracts dx while the inverted y adds dy. Each scale returns
	  	// only the correction its offset clamp applied after the move: at 2000 units over 800 px
	  	// with offset_px 100, dx 40 gives offset_px 60 (offset 150 units) with no clamp, so val_dx
	  	// is 0.
	  	long val_dx = 0;
	  	long val_dy = 0;
	  	
	  	if (scale_x.isReady())
			val_dx = scale_x.moveOffsetWithPixels(dx);
		if (scale_y.isReady())
			val_dy = scale_y.moveOffsetWithPixels(dy);
		
		for (GuiArea_Android area : areas)
			area.onParentScaleChanged(val_dx, val_dy, isBeingLongClicked);
	  	
	  	return true;
	}
	
	@Override
	protected boolean onHandleClick(int x, int y, int threshold)
	{
      int i;
        for (i = areas.length - 1; i >= 0; --i)
        {
        	if (areas[i].handleClick(x, y, threshold))
        		return true;
        }
        return false;
	}
	
	
	@Override
	protected boolean onHandleTouchUp(int x, int y, int threshold)
	{
      int i;
        for (i = areas.length - 1; i >= 0; --i)
        {
        	if (areas[i].handleTouchUp(x, y, threshold))
        		return true;
        }
        return false;
	}
	
	@Override
	protected boolean onHandleKeyClick(int keyCode, KeyEvent event)
	{
		int i;
	    for (i = areas.length - 1; i >= 0; --i)
	    {
	    	if (areas[i].handleKeyClick(keyCode, event))
	    		return true;
	    }
	    return false;
	}
	
	@Override
	protected boolean onHandlePinchToZoom(int x0old, int x0new, int x1old, int x1new,
			int y0old, int y0new, int y1old, int y1new, int pinchtozoomThreshold)
	{
		// An axis zooms only once it has both a range and a pixel size. pinchToZoom ignores a
		// gesture if the finger spacing changes sign, falls below the threshold, or more than
		// doubles or halves. Its returned offset changes are not used here.
		if (scale_x.isReady())
			scale_x.pinchToZoom(x0old, x0new, x1old, x1new, pinchtozoomThreshold);
		
		if (scale_y.isReady())
			scale_y.pinchToZoom(y0old, y0new, y1old, y1new, pinchtozoomThreshold);
		
		for (GuiArea_Android area : areas)
			area.onParentScaleChanged(0, 0, isBeingLongClicked);
		
		return true;
	}
	
	@Override
	protected void onResize(int width, int height)
	{
		// setMaxPixels also resets the offset and sets the zoom to the full span, so resizing
		// discards any pan or pinch.
		scale_x.setMaxPixels(width);
		scale_y.setMaxPixels(height);
		
		if (areas != null)
			for (GuiArea_Android area : areas)
			{
				// Areas learn the new size before the scale notification that lets them recompute
				// positions.
				area.onParentResize(width, height);
				area.onParentScaleChanged(0, 0, isBeingLongClicked);
			}
	}
	
	@Override
	protected boolean onHandleLongClickStateChanged(boolean isBeingLongClicked)
	{
		int i;
		for (i = areas.length - 1; i >= 0; --i)
		{
			if (areas[i].handleLongClickStateChanged(isBeingLongClicked))
			{
				// Only an accepting area sets the flag. If none accepts, the flag is cleared and
				// false is returned.
				this.isBeingLongClicked = isBeingLongClicked;
				return true;
			}
		}
		this.isBeingLongClicked = false;
		return false;
	}
	
	
	public void parentActivityStopped()
	{
		// Forwards the activity lifecycle to the areas; nothing happens before setAreas.
		if (areas != null)
			for (GuiArea_Android area : areas)
				area.parentActivityStopped();
	}
	
	public void parentActivityRestarted()
	{
		if (areas != null)
			for (GuiArea_Android area : areas)
				area.parentActivityRestarted();
	}
}
