/*
 * Keeps, in the private preferences file "mediation_refresh", a comma-separated list of refresh
 * timestamps for each space, loader and placement. recordRefresh puts the current time at the
 * front and keeps only the older entries less than two days old, so the list runs from newest to
 * oldest. getLastRefreshTime and getRefreshTimes parse the same list: the first takes its largest
 * value, the second counts the values inside a range.
 */
package com.eldedor.android.mediation.sdk.refresh;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldedor.android.mediation.utility.TimeUtility;

/**
 * Remembers when each loader refreshed its cached material, kept in the plug-in's preferences.
 */
public class RefreshController {
    /**
     * Two days in milliseconds: 172,800,000.
     */
    private static final long KEEP_TIME = 2 * 24 * 60 * 60 * 1000L;
    private final SharedPreferences mPreferences;

    public RefreshController(Context context) {
        mPreferences = context.getSharedPreferences("mediation_refresh", Context.MODE_PRIVATE);
    }

    public synchronized void recordRefresh(int space, String loaderName, String placement) {
        long now = TimeUtility.currentTimeMillis();
        StringBuilder times = new StringBuilder(Long.toString(now));
        // Old entries are dropped only here, when a refresh is recorded. Readers see whatever is
        // stored, including entries older than two days if no refresh has come since.
        for (long time : getTimes(space, loaderName, placement)) {
            if (now - time < KEEP_TIME) {
                times.append(',').append(time);
            }
        }
        mPreferences.edit().putString(getKey(space, loaderName, placement), times.toString()).commit();
    }

    /** The last refresh time, or 0 when there was none. */
    public long getLastRefreshTime(int space, String loaderName, String placement) {
        long last = 0;
        for (long time : getTimes(space, loaderName, placement)) {
            last = Math.max(last, time);
        }
        return last;
    }

    /** How many refreshes fall between start and end, both in milliseconds. */
    public int getRefreshTimes(int space, String loaderName, String placement, long start, long end) {
        int count = 0;
        for (long time : getTimes(space, loaderName, placement)) {
            // Both bounds are inclusive: a refresh made exactly at start or at end is counted.
            if (time >= start && time <= end) {
                count++;
            }
        }
        return count;
    }

    private long[] getTimes(int space, String loaderName, String placement) {
        String stored = mPreferences.getString(getKey(space, loaderName, placement), "");
        // Without this check, "".split(",") would give one empty part and Long.parseLong would
        // throw.
        if (stored.isEmpty()) {
            return new long[0];
        }
        String[] parts = stored.split(",");
        long[] times = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            times[i] = Long.parseLong(parts[i]);
        }
        return times;
    }

    private static String getKey(int space, String loaderName, String placement) {
        // Concatenating a null placement yields the text "null", so calls with null share one key.
        return space + "_" + loaderName + "_" + placement;
    }
}
