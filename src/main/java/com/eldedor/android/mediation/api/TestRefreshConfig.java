package com.eldedor.android.mediation.api;

/** A refresh window for test mode: times as "HH:mm", delay and interval in seconds. */
public class TestRefreshConfig {
    public String startTime;
    public String endTime;
    public int delay;
    public int interval;
    public int maxTimes;

    /**
     * Argument order is start, end, delay, interval, maxTimes, e.g. ("09:00", "12:00", 5, 60, 3)
     * for a 5 s delay and a 60 s interval.
     */
    public TestRefreshConfig(String startTime, String endTime, int delay, int interval, int maxTimes) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.delay = delay;
        this.interval = interval;
        this.maxTimes = maxTimes;
    }
}
