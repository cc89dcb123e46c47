package com.selterio.android.talk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TaskQueue {
    private final ExecutorService executor;

    public TaskQueue(final String name) {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void post(Runnable task) {
        executor.execute(task);
    }
}
