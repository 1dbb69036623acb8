/*
 * Checks that a ThreadPoolManager keeps serving tasks on its only worker after one throws, and
 * that stop cancels pending scheduled work; pool sizes are set before start, then tasks go through
 * execute.
 */
package elephant.rpc.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolManagerTest {

    @Test
    public void workerGoesOnAfterATaskThrowsAndStopEndsScheduledTasks() throws Exception {
        ThreadPoolManager manager = new ThreadPoolManager(null);
        // Core and maximum sizes of 1 leave a single worker to run both tasks.
        manager.setWorkerPoolSize(1);
        manager.setMaxWorkerPoolSize(1);
        manager.start();
        CompletableFuture<String> next = new CompletableFuture<>();

        manager.execute(() -> {
            throw new IllegalStateException("task failed");
        });
        manager.execute(() -> next.complete(Thread.currentThread().getName()));

        // the same worker thread, not a replacement for one that died
        assertEquals("WorkerThread-1", next.get(5, TimeUnit.SECONDS));
        // The one-hour initial delay keeps the task from running before stop, so isCancelled
        // reflects stop alone.
        ScheduledFuture<?> scheduled = manager.scheduleAtFixedRate(() -> { }, 1, 1, TimeUnit.HOURS);
        manager.stop();
        assertTrue(scheduled.isCancelled());
    }
}
