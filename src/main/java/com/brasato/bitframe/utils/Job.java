package com.brasato.bitframe.utils;

import java.util.concurrent.TimeUnit;

/**
 * A task run at a fixed rate by the TaskManager; jobs with the same id are scheduled once
 */
public abstract class Job implements Runnable {

    public long initialDelay;
    public long period;
    public TimeUnit unit = TimeUnit.SECONDS;

    public abstract String getId();
}
