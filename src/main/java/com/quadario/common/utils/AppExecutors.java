/*
 * Holds three executors, built once per instance: a single background thread that runs tasks in
 * order, a pool of three threads, and one that posts work to the main thread. The package-private
 * constructor accepts other executors in their place.
 */
package com.quadario.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Global executor pools for the whole application.
 */
public class AppExecutors {

    // Fixed number of threads
    private final Executor poolExecutor;
    // Runs tasks one after another on a single thread
    private final Executor singleExecutor;

    private final Executor mainExecutor;

    AppExecutors(Executor singleExecutor, Executor poolExecutor, Executor mainExecutor) {
        this.singleExecutor = singleExecutor;
        this.poolExecutor = poolExecutor;
        this.mainExecutor = mainExecutor;
    }

    public AppExecutors() {
        this(
            Executors.newSingleThreadExecutor(),
            Executors.newFixedThreadPool(3),
            new MainThreadExecutor());
    }

    public Executor getMainExecutor() {
        return mainExecutor;
    }

    /**
     * Main Thread
     */
    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());
        @Override public void execute(Runnable command) {
            // Tasks are queued on the main looper and run later on the UI thread, even when
            // execute is called from the main thread itself.
            handler.post(command);
        }
    }
}
