/*
 * Owns a bounded worker pool for submitted tasks and a small scheduled pool, both built with
 * RPCThreadFactory so their threads share one context class loader. The size setters are read only
 * in start(), so they must be called before it. execute and scheduleAtFixedRate need start() to
 * have run, since the pools are null until then. stop() shuts both pools down, and dump() reports
 * the configured sizes.
 */
package elephant.rpc.threadpool;

import elephant.utils.ObjectPrinter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolManager {
    private static Logger                  logger = LoggerFactory.getLogger(ThreadPoolManager.class);

    private static final int DEFAULT_CORE_POOL_SIZE = 32;
    private static final int DEFAULT_MAX_POOL_SIZE  = 64;

    private static final String WORKER_THREAD_POOL_NAME = "WorkerThread";
    private static final String SCHEDULED_THREAD_POOL_NAME = "ScheduledThread";

    private ThreadPoolExecutor             workerThreadPool;
    private ScheduledExecutorService       scheduledThreadPool;

    private LinkedBlockingQueue<Runnable> requestQueue;

    private int workerPoolSize = DEFAULT_CORE_POOL_SIZE;
    private int maxWorkerPoolSize = DEFAULT_MAX_POOL_SIZE;
    /**
     * Fixed at 64 when the object is built; setWorkerPoolSize does not change it later.
     */
    private int linkedBlockingQueueSize = workerPoolSize * 2;
    private int scheduledPoolSize = 5;

    private ClassLoader contextClassLoader;

    public ThreadPoolManager(ClassLoader contextClassLoader){
        this.contextClassLoader = contextClassLoader;
    }
    public void init() {
        if (logger.isInfoEnabled()) {
            logger.info(getClass().getSimpleName() + " init");
        }
    }

    public void start() {
        if (logger.isInfoEnabled()) {
            logger.info(getClass().getSimpleName() + " start");
        }

        requestQueue = new LinkedBlockingQueue<Runnable>(linkedBlockingQueueSize);

        // Threads above the core size are made only once the queue is full: with the defaults, 32
        // tasks run, the next 64 wait, then up to 32 more threads start. Those extra threads exit
        // after 60 idle seconds.
        workerThreadPool = new ThreadPoolExecutor(workerPoolSize, maxWorkerPoolSize,
                60, TimeUnit.SECONDS,
                requestQueue,
                new RPCThreadFactory(WORKER_THREAD_POOL_NAME, contextClassLoader));
        // when the queue is full, the submitting thread runs the task itself
        workerThreadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());

        // AbortPolicy makes scheduling calls throw RejectedExecutionException once the pool is
        // shut down.
        scheduledThreadPool = new ScheduledThreadPoolExecutor(scheduledPoolSize,
                new RPCThreadFactory(SCHEDULED_THREAD_POOL_NAME, contextClassLoader),
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * shutdown accepts no new work but lets queued tasks finish, and does not wait for them;
     * periodic scheduled tasks are cancelled.
     */
    public void stop() {
        if (logger.isInfoEnabled()) {
            logger.info(getClass().getSimpleName() + " stop");
        }

        // The null checks let stop() run even if start() was never called.
        if (workerThreadPool != null)
            workerThreadPool.shutdown();
        if (scheduledThreadPool != null)
            scheduledThreadPool.shutdown();
    }

    public void execute(Runnable worker) {
        // Wrapping means an Exception from the task is logged and does not end the pool thread.
        workerThreadPool.execute(new WorkerRunnable(worker));
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // The task is not wrapped: if one run throws, the library suppresses all later runs and
        // holds the exception in the returned future instead of logging it.
        return scheduledThreadPool.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    public void setWorkerPoolSize(int workerPoolSize) {
        this.workerPoolSize = workerPoolSize;
    }

    public void setMaxWorkerPoolSize(int maxWorkerPoolSize) {
        this.maxWorkerPoolSize = maxWorkerPoolSize;
    }

    public void setScheduledPoolSize(int scheduledPoolSize) {
        this.scheduledPoolSize = scheduledPoolSize;
    }

    public ClassLoader getContextClassLoader() {
        return contextClassLoader;
    }

    public void setContextClassLoader(ClassLoader contextClassLoader) {
        this.contextClassLoader = contextClassLoader;
    }

    /**
     * Reports the configured values, not the live pool or queue state.
     */
    public String dump() {
        ObjectPrinter op = new ObjectPrinter();

        op.section(getClass().getSimpleName());
        op.print("workerThreadName", WORKER_THREAD_POOL_NAME);
        op.print("workerPoolSize", workerPoolSize);
        op.print("maxWorkerPoolSize",maxWorkerPoolSize);
        op.print("BlockingQueueSize", linkedBlockingQueueSize);

        op.print("scheduledThreadName", SCHEDULED_THREAD_POOL_NAME);
        op.print("scheduledPoolSize", scheduledPoolSize);

        return op.toString();
    }
}
