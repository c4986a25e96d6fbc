/*
 * Turns two "HH:mm" strings into minutes after midnight when the object is built, and fails at
 * once on malformed times. getStartEndTime places those minutes on today's local midnight, using
 * the TimeUtility clock. matchStartEndTime then checks whether the current time falls inside that
 * window, with the end excluded. The window never wraps past midnight: if end comes before start,
 * matchStartEndTime is never true.
 */
package com.eldedor.android.mediation.sdk.refresh;

import com.eldedor.android.mediation.utility.TimeUtility;

import java.util.Calendar;

/**
 * A daily window ("HH:mm" to "HH:mm") in which a cached material may be refreshed. startDelay and
 * interval are given in seconds and kept in milliseconds.
 */
public class RefreshConfig {
    public final long startDelay;
    public final long interval;
    public final int maxTimes;
    private final int mStartMinute;
    private final int mEndMinute;

    /**
     * The constructor throws IllegalArgumentException for a bad time, and NumberFormatException (a
     * subclass) for parts that are not numbers.
     */
    public RefreshConfig(String start, String end, int startDelay, int interval, int maxTimes) {
        mStartMinute = parseMinute(start);
        mEndMinute = parseMinute(end);
        this.startDelay = startDelay * 1000L;
        this.interval = interval * 1000L;
        this.maxTimes = maxTimes;
    }

    private static int parseMinute(String time) {
        String[] parts = time.trim().split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("bad time: " + time);
        }
        int hour = Integer.parseInt(parts[0].trim());
        int minute = Integer.parseInt(parts[1].trim());
        // The upper bound is 1440 minutes, so "24:00" is accepted as an end at the next midnight.
        // "24:01" gives 1441 and is rejected, and so is minute 60.
        if (hour < 0 || minute < 0 || minute > 59 || hour * 60 + minute > 24 * 60) {
            throw new IllegalArgumentException("bad time: " + time);
        }
        return hour * 60 + minute;
    }

    /** Today's window: its start and end in milliseconds. */
    public long[] getStartEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUtility.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long midnight = calendar.getTimeInMillis();
        // Example: "09:30" gives 570 minutes, which is midnight + 34,200,000 ms.
        return new long[]{midnight + mStartMinute * 60000L, midnight + mEndMinute * 60000L};
    }

    public boolean matchStartEndTime() {
        long[] window = getStartEndTime();
        long now = TimeUtility.currentTimeMillis();
        return now >= window[0] && now < window[1];
    }

    @Override
    public String toString() {
        // Delay and interval are printed in milliseconds, as they are stored, and an end of 1440
        // minutes prints as "24:00".
        return String.format("%02d:%02d-%02d:%02d delay %dms interval %dms max %d",
                mStartMinute / 60, mStartMinute % 60, mEndMinute / 60, mEndMinute % 60, startDelay, interval, maxTimes);
    }
}
