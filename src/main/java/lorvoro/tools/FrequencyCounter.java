/*
 * Measures how often tic is called and, once a window longer than the interval holds more than
 * five calls, prints calls per second and how far the fastest and slowest gaps deviate from that
 * rate, then starts a new window.
 */
package lorvoro.tools;

/**
 * A useful class for measures the frequency of calling tic() updating every secondsToUpdate seconds
 */
public class FrequencyCounter
{
    private long last = System.nanoTime();
    private long start = System.nanoTime();
    private int ticks = 0;
    private long max = Long.MIN_VALUE;
    private long min = Long.MAX_VALUE;
    private final long updateIntervalNs;

    public FrequencyCounter(final double secondsToUpdate)
    {
        // 0.5 seconds gives 500,000,000 ns.
        this.updateIntervalNs = (long)(secondsToUpdate * 1000000000);
    }


    public synchronized void tic()
    {
        long now = System.nanoTime();
        ++ticks;
        final long timeFromLast = now - last; //nanoseconds
        // The first three gaps of each window, including the one since construction, are left out
        // of min and max.
        if (ticks > 3)
        {
            max = timeFromLast > max ? timeFromLast : max;
            min = timeFromLast < min ? timeFromLast : min;
        }
        final long timeFromStart = now - start;
        if (timeFromStart > updateIntervalNs && ticks > 5)
        {
            double tps = toTps(ticks, timeFromStart);
            double tpsHighest = toTps(1, min);
            double tpsLowest = toTps(1, max);

            // Example: 60 ticks in 1 s give 60 TPS; a shortest gap of 15 ms is 66.7 per second,
            // printed as max 11.1%.
            System.out.println(String.format("TPS: %.2f\tmax %.1f%%\tmin %.1f%%\n",
                    tps,
                    (tpsHighest - tps) * 100 / tps,
                    (tps - tpsLowest) * 100 / tps
                    ));
            start = now;
            ticks = 0;
            max = Long.MIN_VALUE;
            min = Long.MAX_VALUE;
        }
        last = now;
    }

    private final static double toTps(final int ticks, final long elapsedNanoseconds)
    {
        return ticks / (elapsedNanoseconds / 1000000000.0);
    }
}
