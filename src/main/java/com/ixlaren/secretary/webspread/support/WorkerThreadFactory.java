/*
 * Names each thread it creates webspread-worker- plus a counter that starts at 1, so threads from
 * any pool using it can be told apart.
 */
package com.ixlaren.secretary.webspread.support;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 为共享线程池创建有名字的后台线程
 */
public final class WorkerThreadFactory implements ThreadFactory {

    /**
     * AtomicInteger keeps the numbers unique when several threads call newThread at once.
     */
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "webspread-worker-" + count.incrementAndGet());
    }
}
