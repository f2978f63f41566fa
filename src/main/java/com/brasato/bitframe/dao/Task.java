/*
 * A stored task with a scheduled time. delay() gives the milliseconds until executionDate,
 * negative once it has passed and 0 if it is unset, in the unit returned by unit(). run() executes
 * the task at most once and then saves the task with update().
 */
package com.brasato.bitframe.dao;

import com.brasato.bitframe.annotations.NotNull;
import com.brasato.bitframe.utils.Util;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

public abstract class Task extends DatabaseObject implements Runnable {

    @NotNull
    public Timestamp executionDate;

    public boolean executed;

    @Override
    public final void run() {
        if (executed) {
            return;
        }

        // executed is set only after execute returns; if it throws, the flag stays false and
        // update is skipped, so a later run tries again.
        execute();
        executed = true;

        update();

    }

    public abstract void execute();

    public final long delay() {
        try {
            return executionDate.getTime() - Util.newSqlDate().getTime();
        } catch (Exception e) {
            return 0l;
        }
    }

    public final TimeUnit unit() {
        return TimeUnit.MILLISECONDS;
    }
}
