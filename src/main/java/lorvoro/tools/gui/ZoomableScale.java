package lorvoro.tools.gui;

/**
 * The class that manages all the calculation for
 * panning, scrolling, zooming and offset
 */
public class ZoomableScale
{
	private final long max_zoom_val;
	private int max_pixels = 800;
	private long min_value;
	private long max_value;
	private long span_value;
	/**
	 * intcoeff is the value span currently visible across max_pixels. It is clamped to the range
	 * max_zoom_val..span_value.
	 */
	private long intcoeff = 1; //inverse of the multiplier (to reduce resolution and avoid longs multiplying doubles)
    private long offset_val;
    private int offset_px = 0;
    
    /**
     * Indicates whether the zoomable scale was initialized
     */
    private boolean hasMinMaxValue = false;
    private boolean hasMaxPixelsValue = false;
    
    /*
     * If true, it guaranties that the zoom level and the offset will be reasonable.
     * If false, then user needs to call fixOffset whenever it's needed
     * 
     * Look this class in detail to understand what is a reasonable zoom level and offset.
     */
    private boolean autofixzoomandoffset = true;
    
    private final Object locker = new Object();
    private final boolean inversed;
    
    public ZoomableScale(long max_zoom_value, boolean inverse)
    {
    	inversed = inverse;
    	max_zoom_val = max_zoom_value;
    }
    
	public ZoomableScale(long max_zoom_value)
	{
		this(max_zoom_value, false);
	}
	
	/*
	 * Sets the auto-fix mode that ensures that the zoom level and the offset were reasonable.
	 * 
	 * Look this class in detail to understand what is a reasonable zoom level and offset.
	 */
	public void autofixZoomAndOffsetEnabled(boolean enabled)
	{
		synchronized (locker)
		{
			autofixzoomandoffset = enabled;
		}
	}
	
	/**
	 * If value and pixel ranges are set, then zoomable sets
	 * its 'ready' state to <code>true</code>
	 * @param max_pixels
	 */
	public void setMaxPixels(int max_pixels)
	{
		synchronized (locker)
		{
			offset_val = 0;
			offset_px = 0;
			// Zoom and offset return to the full span. max_pixels must be nonzero, because the
			// conversions divide by it.
			intcoeff = span_value;
			
			this.max_pixels = max_pixels;
			calculateValues_unsafe();
			
			hasMaxPixelsValue = true;
		}
	}
	
	/**
	 * If pixel and value ranges are set, then zoomable sets
	 * its 'ready' state to <code>true</code>
	 * @param start_value
	 * @param end_value
	 */
	public void setMinMaxValue(long start_value, long end_value)
	{
		synchronized (locker)
		{
			offset_val = 0;
			offset_px = 0;
			
			min_value = start_value;
			max_value = end_value;
			// end_value is expected to exceed start_value. When span_value is smaller than
			// max_zoom_val, intcoeff stays at max_zoom_val.
			span_value = end_value - start_value;
			intcoeff = span_value;
			calculateValues_unsafe();
			
			hasMinMaxValue = true;
		}
	}
	
	/**
	 * Tells whether the area that this control is used on,
	 * is ready for plotting. I.e. both value and pixel values are set
	 */
	public boolean isReady()
	{
		 return hasMaxPixelsValue && hasMinMaxValue; 
	}
	
	/**
	 * Determines whether the current range is around the maximum zoom level.
	 * @return <code>true</code>, is around maximum zoom, otherwise <code>false</code>.
	 */
	public boolean isAroundMaxZoom()
	{
		synchronized (locker)
		{
			// With span_value 900, this is true once the visible span exceeds 600.
			return (intcoeff > (span_value << 1) / 3);
		}
	}
    
    /**
     * Moves the offset by a number of pixels
     * @param dpx
     * @return the difference by which the offset has changed
     */
    public long moveOffsetWithPixels(int dpx)
    {
    	synchronized (locker)
    	{
	    	// On a non-inverted scale, dragging right lowers the offset, so the content follows
	    	// the finger.
	    	setPxOffset_unsafe((inversed ? offset_px + dpx : offset_px - dpx));
	    	final long tmp = offset_val;
	    	if (autofixzoomandoffset)
	    		this.autoFixOffset_unsafe();
	    	return offset_val - tmp; 
    	}
    }
    
    /**
     * Moves the offset by a value
     * @param delta
     * @return the difference by which the offset has changed
     */
    public long moveOffsetWithValue(long delta)
    {
    	synchronized(locker)
    	{
    		setValOffset_unsafe(offset_val - delta);
    		final long tmp = offset_val;
	    	if (autofixzoomandoffset)
	    		this.autoFixOffset_unsafe();
	    	return offset_val - tmp; 
    	}
    }
    
    /**
     * Zooms around the specified pixel
     * @param pixel_to_zoom_on
     * @param multiplier
     */
    public void zoomAround(int pixel_to_zoom_on, final double multiplier)
    {
    	// NaN, infinite and near-zero multipliers are ignored, which keeps intcoeff from becoming
    	// 0 or undefined.
    	if (Double.isNaN(multiplier) || Double.isInfinite(multiplier) || multiplier < 1e-07)
    		return;
    	
    	synchronized (locker)
    	{
	    	// The value under the pixel is kept fixed. For example, with 100 px, intcoeff 1000,
	    	// offset 0 and pixel 50, the value is 500. A multiplier of 0.5 gives intcoeff 500 and
	    	// val_new 250, so the offset becomes 250 and pixel 50 still reads 500.
	    	final long val = pixels_to_value_absolute(pixel_to_zoom_on);
	    	intcoeff = (long)(((double)intcoeff) * multiplier);
	    	calculateValues_unsafe();
	    	final long val_new = pixels_to_value_absolute(pixel_to_zoom_on);
	    	setValOffset_unsafe((offset_val - val_new) + val);
	    	
	    	if (autofixzoomandoffset)
	    		autoFixOffset_unsafe();
    	}
    }
    
    /*
     * Looks for zooming, instead of moving
     */
    public long pinchToZoom(int old0, int new0, int old1, int new1, int pinchtozoomThreshold)
    {
    	// It returns 0 without zooming when the two new points coincide, the deltas have
    	// opposite signs, either delta is below the threshold, or one delta is more than twice the
    	// other.
    	if (new0 == new1)
			return 0;
		
		final int px_delta_1 = (old0 - old1);
		final int px_delta_2 = (new0 - new1);
		
		if (px_delta_1 * px_delta_2 < 0)
			return 0;
		
		final int px_delta_1_abs = px_delta_1 < 0 ? (-px_delta_1) : px_delta_1;
		if (px_delta_1_abs < pinchtozoomThreshold)
			return 0;
		
		final int px_delta_2_abs = px_delta_2 < 0 ? (-px_delta_2) : px_delta_2;
		if (px_delta_2_abs < pinchtozoomThreshold)
			return 0;
		
		if (px_delta_1_abs < (px_delta_2_abs >> 1) || px_delta_2_abs < (px_delta_1_abs >> 1))
			return 0;
		
		
		synchronized (locker)
		{
			final long old_offset = offset_val;
			final long val_delta = intcoeff;
			// The new span scales by delta1/delta2. The offset is chosen so that the value at old0
			// under the old span equals the value at new0 under the new span.
			final long new_int_coeff = (px_delta_1  * val_delta) / px_delta_2;
			
			if (!inversed)
				setValOffset_unsafe((max_pixels * offset_val + old0 * val_delta - new0 * new_int_coeff) / max_pixels);
			else
				setValOffset_unsafe((max_pixels * offset_val + (max_pixels - old0) * val_delta - (max_pixels - new0) * new_int_coeff) / max_pixels);
			
			intcoeff = new_int_coeff;
			calculateValues_unsafe();
			
			// When the zoom hits its limit, the old offset is restored, so reaching the limit does
			// not pan.
			if (intcoeff == max_zoom_val)
				setValOffset_unsafe(old_offset);
			
			final long tmp = offset_val; 
			if (autofixzoomandoffset)
				autoFixOffset_unsafe();
			return offset_val - tmp;
		}
    }
    
    public void fixOffset()
    {
    	synchronized (locker)
    	{
    		autoFixOffset_unsafe();
    	}
    }
    
    public void reset()
    {
    	synchronized (locker)
    	{
    		reset_unsafe();
    	}
    }
	
	/**
	 * Converts a pixel value into a real value according to the current offset and range
	 * @param pixel_value
	 */
	public long pixels_to_value_absolute(int pixel_value)
	{
		synchronized(locker)
		{
			if (inversed)
				pixel_value = max_pixels - pixel_value;
			// For example, with 800 px, intcoeff 8000, offset 1000 and min 100, pixel 400 gives
			// 4000 + 1000 + 100 = 5100.
			return ((long)pixel_value * intcoeff) / max_pixels + offset_val + min_value;
		}
	}
	
	/**
	 * Converts pixels to value difference (regardless of the offset)
	 * @param pixel_value
	 */
	public long pixels_to_value_relative(int pixel_value)
	{
		synchronized(locker)
		{
			//inversed ommited intentionally because of the relative value
			return ((long)pixel_value * intcoeff) / max_pixels;
		}
	}
	
	/**
	 * Converts a value into a pixel value according to the current offset and range
	 * @param value
	 */
	public int value_to_pixel_absolute(long value)
	{
		synchronized(locker)
		{
			// The result is truncated to int. Values outside the visible window give pixels
			// outside 0..max_pixels.
			int i = (int)(((value - min_value - offset_val) * (long)max_pixels) / intcoeff);
			
			return inversed ? (max_pixels - i) : i;
		}
	}
	
	/**
	 * Converts difference in values (regardless of the offset) to pixels 
	 * @param value
	 */
	public int value_to_pixel_relative(long value)
	{
		synchronized(locker)
		{
			//inversed ommited intentionally because of the relative value
			return (int)((value * (long)max_pixels) / intcoeff);
		}
	}
	
	/**
	 * These setters run with locker held. The nested synchronized conversions re-enter the same
	 * monitor. offset_px and offset_val are always set together, each derived from the other.
	 */
	private void setPxOffset_unsafe(final int value)
	{
		offset_px = value;
		offset_val = pixels_to_value_relative(value);
	}
	
	private void setValOffset_unsafe(final long value)
	{
		offset_val = value;
		offset_px = value_to_pixel_relative(value);
	}
	
	/**
	 * Make sure not to set this from the outside
	 */
	private void calculateValues_unsafe()
	{
		// The lower bound is checked first, so max_zoom_val wins when span_value is smaller than
		// it.
		if (intcoeff < max_zoom_val)
		{
			intcoeff = max_zoom_val;
		}
		else if (intcoeff > span_value)
		{
			intcoeff = span_value;
		}
	}
	
	private void reset_unsafe()
	{
		offset_val = 0;
		offset_px = 0;
		intcoeff = span_value;
		calculateValues_unsafe();
	}
	
	private void autoFixOffset_unsafe()
	{
		// The window is kept within min_value..max_value. For example, with range 0..1000,
		// intcoeff 300 and offset 800, the offset becomes 700.
		if (offset_px < 0)
		{
			setPxOffset_unsafe(0);
		}
		
		if (offset_val + intcoeff + min_value > max_value)
		{
			setValOffset_unsafe(max_value - intcoeff - min_value);
		}
	
		// A negative offset at this point means the window cannot fit, so the view falls back to
		// the full span.
		if (offset_px < 0)
			reset_unsafe();
	}
	
	
	//use only with caution (e.g. most probably, don't use within the loops that are going to draw)
	public long getMaxVal() { return max_value; }
	/**
	 * These getters read without locker.
	 */
	public long getMinVal() { return min_value; }
}
