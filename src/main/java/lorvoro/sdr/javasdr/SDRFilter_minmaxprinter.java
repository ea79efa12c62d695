/*
 * Keeps the lowest and highest values passed to onMinMaxReady and prints them, along with the
 * larger magnitude as a percentage of 2^15. A line is printed only when that magnitude changes,
 * and the kept extremes are reset from time to time.
 */
package lorvoro.sdr.javasdr;

class SDRFilter_minmaxprinter extends SDRFilter_minmax {

	public SDRFilter_minmaxprinter(String name) {
		super(name);
	}
	
	private Integer evermin = null;
	private Integer evermax = null;
	private Integer maxvalever = null;
	
	private final static int RESET_EVERY = 1000;
	private int run = 0;

	@Override
	public void onMinMaxReady(int min, int max) {
		// run is post-incremented, so the reset happens on every 1002nd call, when run reaches
		// 1001, and that call starts the extremes afresh.
		if (run++ > RESET_EVERY) { run=0; evermin=evermax=maxvalever=null; }

		boolean show = false;
		if (evermin==null || min<evermin)
		{
			evermin = min;
			if (evermax==null)
			{
				evermax = evermin;
			}
			int maxvalever = (-evermin > evermax)?-evermin:evermax;
			if (maxvalever <= 0) maxvalever = -maxvalever;
			// A new extreme that leaves the magnitude unchanged prints nothing.
			if (this.maxvalever == null || maxvalever != this.maxvalever)
			{
				show = true;
				this.maxvalever = maxvalever;
			}
		}
		if (evermax==null || max>evermax)
		{
			evermax = max;
			if (evermin==null)
			{
				evermin = evermax;
			}
			int maxvalever = (-evermin > evermax)?-evermin:evermax;
			if (maxvalever <= 0) maxvalever = -maxvalever;
			if (this.maxvalever == null || maxvalever != this.maxvalever)
			{
				show = true;
				this.maxvalever = maxvalever;
			}
		}
		
		// Recomputed after both updates, so the printed percentage counts both new extremes; for
		// example, -20000 and 12000 give 20000, or 61.04%.
		int maxvalever = (-evermin > evermax)?-evermin:evermax;
		if (maxvalever <= 0) maxvalever = -maxvalever;
		
		if (show)
		{
			System.out.printf("%s outputs\t%.2f%% from\t%d\tto %d\n",
						name, 100.0*maxvalever/(1<<15), evermin, evermax);
			System.out.flush();
		}
	}
}
