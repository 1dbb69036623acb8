package elephant.rpc.server.core;

import elephant.utils.ObjectPrinter;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts and times what it is told, by key. Times are taken with System.nanoTime.
 */
public class PerformMonitor {

    /**
     * key to {count, total nanoseconds}
     */
    private Map<String, long[]> stats = new TreeMap<>();

    public synchronized void record(String key, long startNanoTime) {
        long[] stat = stats.computeIfAbsent(key, k -> new long[2]);
        stat[0]++;
        stat[1] += System.nanoTime() - startNanoTime;
    }

    public synchronized String dump() {
        ObjectPrinter op = new ObjectPrinter();

        op.section(getClass().getSimpleName());
        stats.forEach((key, stat) -> op.print(key, "count=" + stat[0] + " totalMicros=" + stat[1] / 1000));

        return op.toString();
    }
}
