/*
 * Times named code sections and prints their average durations. startProfiling returns a Closeable
 * that, when closed, adds the elapsed nanoseconds and one invocation to that name's profile. All
 * profiles use the profiler's single lock object, so concurrent starts and closes update counts
 * consistently. When a call finds the interval has passed, the collected averages are printed
 * slowest first and then discarded.
 */
package lorvoro.tools;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Averages the time spent per named section. A summary is printed and cleared only when a later
 * startProfiling call finds the interval has passed, not on a timer.
 */
public class MethodProfiler {

    private final HashMap<String, MethodProfile> data = new HashMap<>();
    private final Object locker = new Object();
    private long lastTime = 0;
    
    private final long printEveryNs;

    public MethodProfiler(long printEveryMs) {
        // Converts to nanoseconds so the value compares directly with System.nanoTime differences;
        // for example, 1000 ms becomes 1,000,000,000 ns.
        this.printEveryNs = printEveryMs * 1000000l;
    }

    public MethodProfiler() {
        this(1000);
    }

    public final Closeable startProfiling(String name) {
        long nanonow = System.nanoTime();
        synchronized (locker) {
            // Zero means no interval has begun, so the first call starts the clock instead of
            // printing at once.
            if (lastTime == 0) lastTime = nanonow;
            
            if (nanonow - lastTime > printEveryNs) {
                System.out.println(printAndReset());
                lastTime = nanonow;
            }
            
            MethodProfile mp = data.get(name);
            if (mp == null) {
                mp = new MethodProfile(name, locker);
                data.put(name, mp);
            }
            // The returned object is the profile itself, and closing it adds the time since this
            // start stamp.
            return mp.start();
        }
    }

    private String printAndReset() {
        synchronized (locker) {
            MethodProfile[] methods = data.values().toArray(new MethodProfile[0]);
            // Orders profiles by compareTo, so the largest average per invocation comes first.
            Arrays.sort(methods);
            
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (MethodProfile mp : methods) {
                if (first) first = false;
                else sb.append(" > ");
                
                double msPerInvoc = mp.getMsPerInvocation();
                sb.append(String.format("%s: %.4f ms (%.1f FPS)", mp.name, msPerInvoc, 1000. / msPerInvoc));
            }
            
            // Drops every profile, so each printed average covers only the interval just ended.
            data.clear();
            return sb.toString();
        }
    }

    private static final class MethodProfile implements Closeable, Comparable<MethodProfile> {
        private int invocations;
        private long lastStart;
        private long totalRuntime;
        
        private final Object locker;
        private final String name;

        public MethodProfile(String name, Object locker) {
            this.locker = locker;
            this.name = name;
        }
        
        public Closeable start() {
            synchronized (locker) {
                lastStart = System.nanoTime();
                return this;
            }
        }
        
        @Override
        public void close() throws IOException {
            long now = System.nanoTime();
            synchronized (locker) {
                totalRuntime += (now - lastStart);
                invocations++;
            }
        }
        
        public double getMsPerInvocation() {
            synchronized (locker) {
                // The nanosecond total is divided by the count as longs before converting, so the
                // remainder is lost; for example, 2,500,001 ns over 2 calls gives 1,250,000 ns,
                // which is 1.25 ms. The result is NaN until a section has closed.
                return invocations == 0 ? Double.NaN : totalRuntime / invocations / 1000000.;
            }
        }

        @Override
        public int compareTo(MethodProfile o) {
            // Never returns 0, so profiles with equal averages are still given an order.
            return o.getMsPerInvocation() > this.getMsPerInvocation() ? 1 : -1;
        }
    }
}
