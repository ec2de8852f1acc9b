/*
 * Process-wide executors built when the class loads: two fixed pools of five threads, for requests
 * and for responses, plus one single-thread executor. This class does not shut any of them down.
 */
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutors
        implements Serializable
{
    private static final long serialVersionUID = 1L;
    static short poolSize = 5;

    public static ExecutorService requestExecutor = Executors.newFixedThreadPool(poolSize);

    public static ExecutorService responseExecutor = Executors.newFixedThreadPool(poolSize);

    public static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
}
