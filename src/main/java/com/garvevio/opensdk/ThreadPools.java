/*
 * Creates executors: pools sized from the processor count whose idle threads all time out, a
 * single-thread executor, and one shared executor that posts work to the Android main thread.
 */
package com.garvevio.opensdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {

    private static final ThreadPools INSTANCE = new ThreadPools();
    /**
     * On a device with 4 processors, the pools get 5 core threads and a maximum of 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    static final int MAX_POOL_SIZE = 2 * CPU_COUNT + 1;
    /**
     * Combined with allowCoreThreadTimeOut(true), any thread idle for 1 second ends, so an idle
     * pool holds no threads.
     */
    static final long KEEP_ALIVE_SECONDS = 1;

    private final Executor MAIN_THREAD_EXECUTOR = new MainThreadExecutor();

    /**
     * Builds a Handler on the main looper for each call and posts the runnable to it, so the work
     * runs later on the UI thread, not inside execute.
     */
    private static class MainThreadExecutor implements Executor {

        @Override
        public void execute(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private ThreadPools() {
    }

    public static ExecutorService newThreadPool() {

        // The LinkedBlockingQueue has no capacity bound, so tasks are queued rather than rejected.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE, //核心线程数
                MAX_POOL_SIZE, //最大线程数
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());

        setCoreThreadTimeOut(threadPoolExecutor, true);
        return threadPoolExecutor;
    }

    public static ExecutorService newThreadPool(ThreadFactory threadFactory) {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                threadFactory);

        setCoreThreadTimeOut(threadPoolExecutor, true);
        return threadPoolExecutor;
    }

    public static void setCoreThreadTimeOut(ThreadPoolExecutor threadPoolExecutor, boolean timeOut) {
        //核心线程数默认情况下一直存活
        threadPoolExecutor.allowCoreThreadTimeOut(timeOut);
    }

    public static ExecutorService newSingleThreadPool() {
        // A single worker runs tasks one at a time in submission order.
        return Executors.newSingleThreadExecutor();
    }

    public static Executor getMainThreadExecutor() {
        // Every caller gets the same MainThreadExecutor held by the private INSTANCE.
        return INSTANCE.MAIN_THREAD_EXECUTOR;
    }
}
