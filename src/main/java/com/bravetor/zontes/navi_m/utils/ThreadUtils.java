package com.bravetor.zontes.navi_m.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    /**
     * One cached pool shared by the whole app; idle threads are reused or end after 60 s.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

    public static ExecutorService getThreadPool() {
        return THREAD_POOL;
    }
}
