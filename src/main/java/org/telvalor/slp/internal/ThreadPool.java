package org.telvalor.slp.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool of daemon threads that runs the listeners' request handlers.
 */
class ThreadPool {

    private static final ThreadPool cInstance = new ThreadPool();

    private ExecutorService iExecutor = Executors.newCachedThreadPool(pTask -> {
        Thread thread = new Thread(pTask, "SLP Request Handler");
        thread.setDaemon(true);
        return thread;
    });

    static ThreadPool getInstance() {
        return cInstance;
    }

    void execute(Runnable pTask) {
        iExecutor.execute(pTask);
    }
}
