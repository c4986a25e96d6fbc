/*
 * Keeps two persistent counters per name, before and after, in a private SharedPreferences file,
 * plus a first-failure time. autoincreBPBefore raises before only while isBPSafe holds, and
 * autoincreRecordBPAfter always raises after. A name turns unsafe once before exceeds after by
 * three or more, meaning three before calls lacking a matching after. An unsafe name gets its
 * first-failure time stored and is cleared three days later. Every write uses commit, so values
 * are on disk when the call returns.
 */
package com.eldedor.android.mediation.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.VisibleForTesting;

import java.util.concurrent.TimeUnit;

class BPPreferenceHelper {
    /**
     * Preferences file name; keys inside are the name plus _before, _after or _fail_time.
     */
    private static final String CRASH_RECORD = "drocer_tniopkaerb_hsarc";
    private SharedPreferences mPreferences;
    private static volatile BPPreferenceHelper INSTANCE = null;
    private static final String BP_BEFORE = "_before";
    private static final String BP_AFTER = "_after";
    private static final String BP_LAST_RECORD_FAIL_TIME = "_fail_time";
    /**
     * Trimming both counters by 70 keeps their gap, so a trim never changes what isBPSafe returns.
     */
    private static final int MAX_RECORD_COUNT = 100;
    private static final int RESET_RECORD_COUNT = 70;
    /**
     * Gap at which a name is unsafe: before 5 with after 2 is unsafe, with after 3 it is safe.
     */
    private static final int COUNT_CRASH_ALLOW = 3;
    private static final long MAX_RECORD_VALID_DATE = TimeUnit.DAYS.toMillis(3);
    private static final String TAG = BPPreferenceHelper.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String KEY_BP_CRASH_CHECK_WEBVIEW = "bp_crash_check_webview";

    /**
     * Uses double-checked locking on the volatile INSTANCE. Only the first context passed is used.
     */
    public static BPPreferenceHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (BPPreferenceHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BPPreferenceHelper(context);
                }
            }
        }
        return INSTANCE;
    }

    private BPPreferenceHelper(Context context) {
        // Uses the application context, so the singleton holds no activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(CRASH_RECORD, Context.MODE_PRIVATE);
    }

    /**
     * An unsafe name keeps its before count, so the gap stops growing; before is re-read because
     * resetValue may have lowered it by 70.
     */
    public void autoincreBPBefore(String bpName) {
        int bpBeforeValue = getBPBeforeValue(bpName);
        int bpAfterValue = getBPAfterValue(bpName);
        if (isBPSafe(bpName)) {
            resetValue(bpName, bpBeforeValue, bpAfterValue);
            setBPBeforeValue(bpName, getBPBeforeValue(bpName) + 1);
        }
    }

    // 当两个值都达到100之后，同时减去70。as:
    // before:100, after:100.->before:30,after:30
    // before:101, after:100.->before:31,after:30
    private void resetValue(String keyName, int valueBefore, int valueAfter) {
        // 查看 before 和 after 是否都已达到 100
        int min = Math.min(valueBefore, valueAfter);
        if (min >= MAX_RECORD_COUNT) {
            setBPBeforeValue(keyName, valueBefore - RESET_RECORD_COUNT);
            setBPAfterValue(keyName, valueAfter - RESET_RECORD_COUNT);
        }
    }

    /**
     * Runs even when unsafe, so enough after calls close the gap: before 5, after 2 becomes after
     * 3 and the name is safe again.
     */
    public void autoincreRecordBPAfter(String bpName) {
        int bpBeforeValue = getBPBeforeValue(bpName);
        int bpAfterValue = getBPAfterValue(bpName);
        resetValue(bpName, bpBeforeValue, bpAfterValue);
        setBPAfterValue(bpName, getBPAfterValue(bpName) + 1);
    }

    public boolean isBPSafe(String bpName) {
        boolean bpNotSafe;
        boolean isBPSafe = true;
        int bpBeforeCount = getBPBeforeValue(bpName);
        int bpAfterCount = getBPAfterValue(bpName);
        // A negative gap, with after above before, counts as safe.
        bpNotSafe = bpBeforeCount - bpAfterCount >= COUNT_CRASH_ALLOW;
        if (bpNotSafe) {
            // 记录的失败时间超过三天则清零计数与失败时间；本次仍判定为不安全
            long failTime = getRecordFailTime(bpName);
            long now = System.currentTimeMillis();
            long recordValidTime = now - failTime;
            // After three days the counts and the clock are cleared; the current call still
            // returns false, and the next call is safe.
            if (failTime > 0 && recordValidTime >= MAX_RECORD_VALID_DATE) {
                setBPBeforeValue(bpName, 0);
                setBPAfterValue(bpName, 0);
                setRecordFailTime(bpName, 0);
            }
            // Uses the value read above, so right after a three-day clear the fail time stays 0
            // until a later unsafe call sets it.
            if (failTime <= 0) {
                setRecordFailTime(bpName, now);
            }
            isBPSafe = false;
        }
        return isBPSafe;
    }

    @VisibleForTesting
    long getRecordFailTime(String bpName) {
        String keyName = getFailTimeKey(bpName);
        return mPreferences.getLong(keyName, 0L);
    }

    @VisibleForTesting
    void setRecordFailTime(String bpName, long value) {
        String keyName = getFailTimeKey(bpName);
        mPreferences.edit().putLong(keyName, value).commit();
    }

    @VisibleForTesting
    int getBPBeforeValue(String bpName) {
        String keyName = getBeforeKey(bpName);
        // Missing keys read as 0, so a new name starts at before 0 and after 0 and is safe.
        return mPreferences.getInt(keyName, 0);
    }

    @VisibleForTesting
    void setBPBeforeValue(String bpName, int value) {
        String keyName = getBeforeKey(bpName);
        mPreferences.edit().putInt(keyName, value).commit();
    }

    @VisibleForTesting
    int getBPAfterValue(String bpName) {
        String keyName = getAfterKey(bpName);
        return mPreferences.getInt(keyName, 0);
    }

    @VisibleForTesting
    void setBPAfterValue(String bpName, int value) {
        String keyName = getAfterKey(bpName);
        mPreferences.edit().putInt(keyName, value).commit();
    }

    /**
     * Key names are bpName plus a suffix, so "x" uses "x_before", "x_after" and "x_fail_time".
     */
    private static String getBeforeKey(String bpName) {
        return bpName + BP_BEFORE;
    }

    private static String getAfterKey(String bpName) {
        return bpName + BP_AFTER;
    }

    private static String getFailTimeKey(String bpName) {
        return bpName + BP_LAST_RECORD_FAIL_TIME;
    }
}
