// Stand-in for the host app SDK's executors: one record and one synthesis thread, shared by every
// provider. A pool that was shut down is replaced by a new one on the next call.
package com.fenrorex.universal.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorManager {
    private static final ExecutorManager INSTANCE = new ExecutorManager();
    private ThreadPoolExecutor recordThread;
    private ThreadPoolExecutor synthesisThread;

    public static ExecutorManager build() {
        return INSTANCE;
    }

    public synchronized ThreadPoolExecutor getRecordThread() {
        if (recordThread == null || recordThread.isShutdown()) {
            recordThread = newThread("record");
        }
        return recordThread;
    }

    public synchronized ThreadPoolExecutor getSynthesisThread() {
        if (synthesisThread == null || synthesisThread.isShutdown()) {
            synthesisThread = newThread("synthesis");
        }
        return synthesisThread;
    }

    private static ThreadPoolExecutor newThread(String name) {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }
}
