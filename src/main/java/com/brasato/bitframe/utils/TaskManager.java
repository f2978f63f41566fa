/*
 * Keeps one process-wide scheduler with a single thread and runs registered jobs on it at a fixed
 * rate. registerJob creates the static instance lazily through checkInstance, or start creates it
 * directly; shutDown stops and clears it, and restart does both in turn. Registration is keyed by
 * job id, so a second job with the same id is ignored while the instance lives.
 */
package com.brasato.bitframe.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * This manages system tasks that are scheduled to be running at certain
 * periodic intervals.
 */
public class TaskManager {

    private static TaskManager instance;
    private final ScheduledExecutorService scheduler;
    private boolean tasksLoaded;
    /**
     * Ids of scheduled jobs; the list is created on first registration and dropped with the
     * instance, so after a restart the same ids can be scheduled again.
     */
    private List<String> jobsRegistered;

    private TaskManager() throws Exception {
        if (instance != null) {
            // this is singleton
            throw new Exception("manager instance is not null");
        }
        tasksLoaded = false;
        scheduler = Executors.newScheduledThreadPool(1);
    }

    private static void checkInstance() {
        if (instance == null) {
            start();
        }
    }

    /**
     * If an instance already exists, the constructor throws and the exception is swallowed, which
     * leaves the existing instance in place.
     */
    public static void start() {
        try {
            instance = new TaskManager();
        } catch (Exception e) {

        }
    }

    /**
     * shutdownNow attempts to interrupt running jobs and discards pending runs; nulling the
     * instance makes the next registration build a fresh scheduler.
     */
    public static void shutDown() {
        try {
            if (instance != null) {
                instance.scheduler.shutdownNow();
            }
            instance = null;
        } catch (Exception e) {

        }
    }

    public static void restart() {
        shutDown();
        start();
    }

    public static void registerJob(Job job) {
        if (job == null) {
            return;
        }
        checkInstance();
        if (instance.jobsRegistered == null) {
            instance.jobsRegistered = new ArrayList<>();
        }
        if (instance.jobsRegistered.contains(job.getId())) {
            // job already registered
            return;
        }
        instance.scheduler.scheduleAtFixedRate(job, job.initialDelay, job.period, job.unit);
        instance.jobsRegistered.add(job.getId());
    }

}
