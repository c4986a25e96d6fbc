/*
 * Decides whether a loader may show another impression and records each one in the private
 * preferences file "mediation_impression". Each counter key joins the data key, the loader name
 * and an optional placement, and holds three entries: a day stamp, that day's count and the last
 * impression time. impressionAllowed only reads these entries, and recordImpression rewrites all
 * three in one commit. A count stored under an older day stamp reads as zero, so the daily cap
 * starts again at local midnight without any cleanup.
 */
package com.eldedor.android.mediation.sdk.impression;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldedor.android.mediation.utility.TimeUtility;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Counts impressions per data key and loader (and placement), kept in the plug-in's preferences,
 * so a loader can be held to a number a day and a gap between two impressions.
 */
public class MediationImpressionController {
    public static ExecutorService impression_executor = Executors.newSingleThreadExecutor();

    private final SharedPreferences mPreferences;

    public MediationImpressionController(Context context) {
        mPreferences = context.getSharedPreferences("mediation_impression", Context.MODE_PRIVATE);
    }

    public boolean impressionAllowed(String dataKey, String loaderName, int times, int interval) {
        return impressionAllowed(dataKey, loaderName, null, times, interval);
    }

    /** times: impressions a day at most; interval: seconds between two impressions at least. */
    public boolean impressionAllowed(String dataKey, String loaderName, String placement, int times, int interval) {
        String key = getKey(dataKey, loaderName, placement);
        long now = TimeUtility.currentTimeMillis();
        // A times value of zero or less turns the daily cap off. With times 3, a call made after
        // three recordImpression calls on the same day returns false.
        if (times > 0 && getTodayCount(key, now) >= times) {
            return false;
        }
        // A missing "_last" entry reads as 0, so the first impression passes the gap check.
        // Example: interval 30, last at 100000 and now at 125000 gives 25000 < 30000, so the
        // result is false.
        return interval <= 0 || now - mPreferences.getLong(key + "_last", 0) >= interval * 1000L;
    }

    public void recordImpression(String dataKey, String loaderName) {
        recordImpression(dataKey, loaderName, null);
    }

    /**
     * Synchronized so that two recordings on one instance can't both read the same count and lose
     * an increment.
     */
    public synchronized void recordImpression(String dataKey, String loaderName, String placement) {
        String key = getKey(dataKey, loaderName, placement);
        long now = TimeUtility.currentTimeMillis();
        mPreferences.edit()
                .putInt(key + "_day", getDay(now))
                .putInt(key + "_count", getTodayCount(key, now) + 1)
                .putLong(key + "_last", now)
                .commit();
    }

    private int getTodayCount(String key, long now) {
        // The default of -1 never matches a real day stamp, so a key with no entries counts as 0.
        return mPreferences.getInt(key + "_day", -1) == getDay(now) ? mPreferences.getInt(key + "_count", 0) : 0;
    }

    private static int getDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Gives year*1000 plus the day of the year (1 to 366), in the default time zone. For
        // example, day 45 of year Y gives Y*1000+45, so each local day gets its own number.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    private static String getKey(String dataKey, String loaderName, String placement) {
        // With data key "d" and loader "l", this gives "d_l" when there is no placement and
        // "d_l_p" for placement "p".
        return placement == null ? dataKey + "_" + loaderName : dataKey + "_" + loaderName + "_" + placement;
    }
}
