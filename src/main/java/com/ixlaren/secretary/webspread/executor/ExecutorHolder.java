/*
 * A lazily created singleton owns one cached thread pool whose threads come from
 * WorkerThreadFactory. Callers share that pool through getInstance().getExecutor().
 */
package com.ixlaren.secretary.webspread.executor;

import com.ixlaren.secretary.webspread.support.WorkerThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Use method {@link #getExecutor getExecutor()} to get the cached thread pool
 */
public final class ExecutorHolder {

    private ExecutorHolder() {}

    /**
     * The nested class is initialized only on the first getInstance call, so the instance is built
     * lazily, and the JVM's class-initialization locking keeps it to one.
     */
    private static final class SingletonHolder {
        private static ExecutorHolder INSTANCE = new ExecutorHolder();
    }

    public static ExecutorHolder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A cached pool reuses idle threads and creates new ones with no upper bound when all are
     * busy.
     */
    private ExecutorService executor
            = Executors.newCachedThreadPool(new WorkerThreadFactory());

    public ExecutorService getExecutor() {
        return executor;
    }
}
