/*
 * Wraps a task so that any Exception it throws is logged and swallowed; Errors still reach the
 * thread's uncaught-exception handler.
 */
package elephant.rpc.threadpool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WorkerRunnable implements Runnable{
    private static Logger                  logger = LoggerFactory.getLogger(WorkerRunnable.class);

    private Runnable threadWorker;

    public WorkerRunnable(Runnable threadWorker){
        this.threadWorker = threadWorker;
    }

    @Override
    public void run() {
        try{
            threadWorker.run();
        }catch(Exception e){
            logger.error(e.getMessage(), e);
        }
    }
}
