/*
 * Keeps each mediation space's ad cache filled by re-checking it on AlarmManager broadcasts.
 * startCacheChecker registers the receiver once, creates one PendingIntent per space and checks at
 * once. checkCache then schedules the next alarm. While the cache is valid it waits at least five
 * minutes. Once the cache is invalid it requests new material every five minutes, up to three
 * times, and after that checks hourly. stopCacheChecker cancels the alarm. A space is active only
 * while it has an entry in the PendingIntent map, which every method consults.
 */
package com.eldedor.android.mediation.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.eldedor.android.mediation.utility.MediationLog;
import com.eldedor.android.mediation.utility.TimeUtility;

import java.util.HashMap;

public class AutoCache {
    /**
     * One PendingIntent per space. Having a key here is what marks a space's checker as started,
     * and checkCache does nothing for spaces without one.
     */
    private HashMap<Integer, PendingIntent> mCacheCheckPendings = new HashMap<>();
    /**
     * Counts refill requests made in a row while a space's cache is invalid; a check that finds
     * valid cache resets it to 0.
     */
    private HashMap<Integer, Integer> mFillCacheAttempts = new HashMap<>();
    private AutoCacheReceiver mAutoCacheReceiver;

    /**
     * 1000 * 60 * 5 = 300000 ms. This is the shortest wait after a valid-cache check and the wait
     * between refill attempts.
     */
    protected static final long CACHE_CHECK_INTERVAL = 1000 * 60 * 5;
    /**
     * After 3 refills without valid cache, each following check is delayed by an hour instead.
     */
    private static final int MAX_FILL_CACHE_ATTEMPTS = 3;
    private static AutoCache sInst;

    /**
     * Lazily created single instance, shared with AutoCacheReceiver, which reaches it through this
     * method.
     */
    public static AutoCache getInstance() {
        if (sInst == null) {
            sInst = new AutoCache();
        }
        return sInst;
    }

    private AutoCache() {
    }

    void startCacheChecker(Context context, int mediationSpace) {
        // The receiver is registered only on the first start. It serves every space because the
        // space number travels as an intent extra.
        if (mAutoCacheReceiver == null) {
            mAutoCacheReceiver = new AutoCacheReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AutoCacheReceiver.ACTION_CHECK_CACHE);

            context.registerReceiver(mAutoCacheReceiver, intentFilter);
        }
        // Starting an already started space does nothing, not even the immediate check.
        if (!mCacheCheckPendings.containsKey(mediationSpace)) {
            if (MediationManager.sDebugMode) {
                int myPid = android.os.Process.myPid();
                MediationLog.w(new MediationSourceInfo(mediationSpace), "start cache checker in process " + myPid);
            }
            //创建广播
            Intent intent = new Intent();
            intent.setAction(AutoCacheReceiver.ACTION_CHECK_CACHE);
            // Restricting the broadcast to this package means only this app's receiver gets it.
            intent.setPackage(context.getPackageName());

            intent.putExtra(AutoCacheReceiver.EXTRA_MEDIATION_SPACE, mediationSpace);
            // The request code is derived from the space, so each space gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras if a matching one already
            // exists.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(mediationSpace), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // This must happen before checkCache, which returns at once for spaces missing from
            // the map.
            mCacheCheckPendings.put(mediationSpace, pendingIntent);

            //立刻检查一次
            checkCache(context, mediationSpace);
        }
    }

    private int getRequestCode(int mediationSpace) {
        // Request code built from a fixed prefix plus the space number, so it is stable across
        // calls for the same space.
        return ("tark_ads_" + mediationSpace).hashCode();

    }

    /**
     * Exceptions from AlarmManager are caught and only logged in debug mode, so a failed schedule
     * silently ends the check chain for that space.
     */
    protected void scheduleCacheCheck(Context context, int mediationSpace, long delay) {
        PendingIntent pendingIntent = getCacheCheckPendingIntent(mediationSpace);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (null != alarmManager) {
            if (MediationManager.sDebugMode) {
                MediationLog.i(new MediationSourceInfo(mediationSpace), "schedule a checkAndInit in " + delay + "ms");
            }

            try {
                // Cancelling first leaves at most one pending alarm for this space's
                // PendingIntent.
                alarmManager.cancel(pendingIntent);
                // RTC_WAKEUP uses wall-clock time and wakes the device. For example, a delay of
                // 300000 fires five minutes from now.
                alarmManager.set(AlarmManager.RTC_WAKEUP, TimeUtility.currentTimeMillis() + delay, pendingIntent);
            } catch (Exception e) {
                if (MediationManager.sDebugMode) {
                    MediationLog.e(new MediationSourceInfo(mediationSpace), "failed to schedule cache checker");
                }
            }
        }
    }

    protected void stopCacheChecker(Context context, int mediationSpace) {
        if (mCacheCheckPendings.containsKey(mediationSpace)) {
            if (MediationManager.sDebugMode) {
                int myPid = android.os.Process.myPid();
                MediationLog.i(new MediationSourceInfo(mediationSpace), "stop cache checker in process " + myPid);
            }
            PendingIntent pendingIntent = getCacheCheckPendingIntent(mediationSpace);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (null != alarmManager && pendingIntent != null) {
                try {
                    alarmManager.cancel(pendingIntent);
                } catch (Exception e) {
                    if (MediationManager.sDebugMode) {
                        MediationLog.e(new MediationSourceInfo(mediationSpace), "failed to stop cache checker");
                    }
                }

            }

            // Once the entry is gone, an alarm that was already delivered reaches checkCache and
            // is ignored there.
            mCacheCheckPendings.remove(mediationSpace);
        }
    }

    private PendingIntent getCacheCheckPendingIntent(int mediationSpace) {
        return mCacheCheckPendings.get(mediationSpace);
    }

    protected void checkCache(Context context, int mediationSpace) {
        if (mCacheCheckPendings.containsKey(mediationSpace)) {
            // When no source is found, no new alarm is scheduled.
            MediationSource source = MediationManager.getInstance().findAdsSource(mediationSpace);
            if (null != source) {
                if (MediationManager.sDebugMode) {
                    int myPid = android.os.Process.myPid();
                    MediationLog.i(new MediationSourceInfo(mediationSpace), "checking cache in process " + myPid);
                }
                long cacheValidTime = source.getCacheValidTime();
                // A positive remaining valid time means the cached material is still usable.
                if (cacheValidTime > 0) {
                    //正常工作状态，晚一点再检查一次
                    if (MediationManager.sDebugMode) {
                        MediationLog.i(new MediationSourceInfo(mediationSpace), "cache expires in " + cacheValidTime + "ms");
                    }

                    mFillCacheAttempts.put(mediationSpace, 0);

                    // Example: valid for 60000 ms gives a delay of 300000; valid for 900000 ms
                    // gives 900000.
                    long delay = Math.max(cacheValidTime, CACHE_CHECK_INTERVAL);
                    scheduleCacheCheck(context, mediationSpace, delay);
                } else {
                    //缓存失效了
                    int attempts = 0;
                    if (mFillCacheAttempts.containsKey(mediationSpace)) {
                        attempts = mFillCacheAttempts.get(mediationSpace);
                    }

                    long delay;
                    // Attempts 0, 1 and 2 each trigger a refill five minutes apart. At 3 the delay
                    // becomes 3600000 ms. The counter is not reset here, so hourly checks continue
                    // until a check sees valid cache.
                    if (attempts < MAX_FILL_CACHE_ATTEMPTS) {
                        if (MediationManager.sDebugMode) {
                            MediationLog.i(new MediationSourceInfo(mediationSpace), "checkAndInit cache failed, try to refresh it");
                        }
                        MediationManager.getInstance().requestMaterial(mediationSpace, null);
                        delay = CACHE_CHECK_INTERVAL;

                        attempts++;
                        mFillCacheAttempts.put(mediationSpace, attempts);
                    } else {
                        if (MediationManager.sDebugMode) {
                            MediationLog.w(new MediationSourceInfo(mediationSpace), "exceeds maximum refill times, checkAndInit it after an hour");
                        }

                        //超过最大重试次数，1小时后再检查
                        delay = 1000 * 60 * 60;
                    }

                    scheduleCacheCheck(context, mediationSpace, delay);
                }

            }
        }

    }
}
