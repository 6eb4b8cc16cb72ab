/*
 * Holds the one background ExecutorService that network requests run on; ThreadPools creates it
 * when the class loads.
 */
package com.garvevio.opensdk;

import java.util.concurrent.ExecutorService;

public final class TaskExecutor {

    private static final ExecutorService BACKGROUND_EXECUTOR = ThreadPools.newThreadPool();

    private TaskExecutor() {
    }

    public static ExecutorService getBackgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }
}
