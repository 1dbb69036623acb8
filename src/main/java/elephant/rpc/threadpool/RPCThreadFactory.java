/*
 * Creates the threads for the RPC pools: each gets the factory's name plus a running number, the
 * configured context class loader when one is set, and a handler that logs any exception escaping
 * the task.
 */
package elephant.rpc.threadpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPCThreadFactory implements ThreadFactory {
    private static Logger                           logger               = LoggerFactory.getLogger(RPCThreadFactory.class);
    /**
     * Each factory has its own counter, so names start at 1 per factory, e.g. WorkerThread-1,
     * WorkerThread-2.
     */
    private              AtomicInteger              threadCounter        = new AtomicInteger();

    private              String                     name;
    private              ClassLoader                contextClassLoader;

    public RPCThreadFactory(String name, ClassLoader contextClassLoader){
        this.name = name;
        this.contextClassLoader = contextClassLoader;
    }
    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName(name + "-" + threadCounter.incrementAndGet());
        // With a null loader the new thread keeps the loader it inherits from the creating thread.
        if (contextClassLoader != null) {
            t.setContextClassLoader(contextClassLoader);
        }
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.error(e.getMessage(), e);
            }
        });
        return t;
    }

    public ClassLoader getContextClassLoader() {
        return contextClassLoader;
    }

    /**
     * Affects only threads created after the call.
     */
    public void setContextClassLoader(ClassLoader contextClassLoader) {
        this.contextClassLoader = contextClassLoader;
    }
}
