package com.bririrex.app.sdk.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared thread pool of the app and the sdk. start() works before init(): the first use makes
 * a pool of the default size; init() (SplashActivity) replaces it with the sized one, and the jobs
 * already handed to the old pool still run.
 */
public class VThreadPool {
    private static final int DEFAULT_NET_SIZE = 12;
    private static final int DEFAULT_MAX_SIZE = 45;
    private static final int DEFAULT_GENERAL_SIZE = 1;

    private static VThreadPool instance;
    private final ThreadPoolExecutor threadPool;

    /**
     * The network threads and the general threads are the pool's core threads; it grows to
     * maxSize threads only while jobs wait.
     */
    private VThreadPool(int netSize, int maxSize, int generalSize) {
        int core = netSize + generalSize;
        final AtomicInteger count = new AtomicInteger();
        threadPool = new ThreadPoolExecutor(core, Math.max(core, maxSize), 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "VThreadPool-" + count.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
        threadPool.allowCoreThreadTimeOut(true);
    }

    public static synchronized void init(int netSize, int maxSize, int generalSize) {
        VThreadPool old = instance;
        instance = new VThreadPool(netSize, maxSize, generalSize);
        if (old != null) {
            old.threadPool.shutdown();
        }
    }

    public static synchronized VThreadPool getInstance() {
        if (instance == null) {
            instance = new VThreadPool(DEFAULT_NET_SIZE, DEFAULT_MAX_SIZE, DEFAULT_GENERAL_SIZE);
        }
        return instance;
    }

    public Executor getThreadPool() {
        return threadPool;
    }

    public static void start(Runnable r) {
        getInstance().threadPool.execute(r);
    }
}
