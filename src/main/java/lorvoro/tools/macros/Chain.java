/*
 * Runs a fixed list of Runnables in the order they were added, built fluently as exec(a).then(b).
 * An exception from one step stops the steps after it.
 */
package lorvoro.tools.macros;

import java.util.LinkedList;
import java.util.List;

public class Chain implements Runnable {
    private final List<Runnable> runnables = new LinkedList<>();

    public static Chain exec(final Runnable runnable) {
        return new Chain(runnable);
    }

    private Chain(final Runnable runnable) {
        this.runnables.add(runnable);
    }

    public Chain then(final Runnable runnable) {
        runnables.add(runnable);
        return this;
    }

    public void run() {
        for (Runnable runnable : runnables)
            runnable.run();
    }
}
