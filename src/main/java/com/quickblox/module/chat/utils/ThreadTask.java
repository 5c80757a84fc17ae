package com.quickblox.module.chat.utils;

import android.os.Bundle;

import java.util.concurrent.Executor;

/**
 * A task that runs performInAsync on the given executor. Creating it submits it, so callers only
 * call new.
 */
public abstract class ThreadTask {

    protected final Bundle params;

    public ThreadTask(Bundle params, Executor executor) {
        this.params = params;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                performInAsync();
            }
        });
    }

    public abstract void performInAsync();
}
