package com.briravik.android.core;

import java.util.concurrent.ThreadFactory;

// Daemon threads, so that background sends never keep the app's process alive.
public class HeapThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "heap-background");
        thread.setDaemon(true);
        return thread;
    }
}
