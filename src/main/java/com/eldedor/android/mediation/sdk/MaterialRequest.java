/*
 * Tracks one material request for a mediation space from timing through result, gathering usage
 * fields into a shared map and reporting them once. setInterruptTime marks the start and the
 * interrupt budget, and the first onRequestStart then schedules a main-looper timer that asks the
 * space's source to interrupt this request. A load or failure callback adds result fields, posts
 * the listener call to the main thread, cancels that timer and sends the usage map. finish also
 * sends it, and whichever comes first wins because addAction and sendUsage stop once the data is
 * collected.
 */
package com.eldedor.android.mediation.sdk;

import android.os.Handler;
import android.os.Looper;

import com.eldedor.android.mediation.api.LoadMaterialCallBack;
import com.eldedor.android.mediation.utility.MediationLog;
import com.eldedor.android.mediation.utility.TimeUtility;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MaterialRequest {
    public boolean isProcessing = true;
    public boolean succeed = false;

    private boolean mFinished = false;
    private boolean mDataCollected = false;
    private int mMediationSpace = 0;
    private boolean mRequestStarted = false;
    private int mRequestStartedCount = 0;
    private int mGroupCount = 0;
    private int mRequestGroupCount = 0;
    protected LoadMaterialCallBack callBack;
    private long mRequestStartTime;
    private long mInterruptTime;

    /**
     * Holds every field reported under "AD_REQUEST"; as a ConcurrentHashMap it rejects null
     * values, so a null loaderId passed to the load callbacks throws NullPointerException.
     */
    private ConcurrentHashMap<String, Object> mUsageMap = new ConcurrentHashMap<>();

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper once the interrupt budget runs out; the source is looked up at fire
     * time, and if the manager has none for the space nothing happens.
     */
    private Runnable mInterruptRunnable = new Runnable() {
        @Override
        public void run() {
            MediationSource source = findSource();
            if (source != null) {
                source.interrupt(MaterialRequest.this);
            }
        }
    };

    public MaterialRequest(int mediationSpace) {
        addAction("AD_SPACE", mediationSpace);
        addAction("config_version_timestamp", MediationManager.getInstance().getMediationConfigVersionTimestamp(mediationSpace));
        mMediationSpace = mediationSpace;
    }

    MediationSource findSource() {
        return MediationManager.getInstance().findAdsSource(this.mMediationSpace);
    }

    /**
     * Must be called before onRequestStart, since the timer's remaining time and every reported
     * duration are measured from the start time set here; an interrupt time of zero or less
     * schedules no timer.
     */
    public void setInterruptTime(long interruptTime) {
        mInterruptTime = interruptTime;
        mRequestStartTime = TimeUtility.currentTimeMillis();
        if (MediationManager.sDebugMode && interruptTime > 0) {
            MediationLog.w(new MediationSourceInfo(mMediationSpace), "request with interrupt time " + interruptTime + "ms");
        }
        HashMap<String, Object> reqInterruptTime = new HashMap<>();
        reqInterruptTime.put("ad_space", mMediationSpace);
        reqInterruptTime.put("interrupt_time", mInterruptTime);
        // Internal spaces report through recordInternalData and others through recordData; every
        // report in this class uses the same split.
        if(MediationManager.getInstance().isInternalSpace(mMediationSpace)){
            MediationManager.sDataCollect.recordInternalData("AD_INTERRUPT_REQUEST", reqInterruptTime);
        }else {
            MediationManager.sDataCollect.recordData("AD_INTERRUPT_REQUEST", reqInterruptTime);
        }
    }

    /**
     * Every call is counted, but only the first sets the group count and arms the timer, so later
     * calls never reschedule it.
     */
    public void onRequestStart(int groupCount) {
        mRequestStartedCount++;
        if (!mRequestStarted) {
            this.mGroupCount = groupCount;
            mRequestStarted = true;

            // Remaining time until the request is forcibly interrupted
            long interruptTimeDiff = mInterruptTime - (TimeUtility.currentTimeMillis() - mRequestStartTime);
            // Example: an interrupt time of 3000 ms with 800 ms already passed leaves 2200, so the
            // runnable is posted 2200 ms out; if the budget is already spent the request runs
            // without a timer.
            if (interruptTimeDiff > 0) {
                if (MediationManager.sDebugMode) {
                    MediationLog.w(new MediationSourceInfo(mMediationSpace), "force interrupt request in " + interruptTimeDiff + "ms");
                }
                mHandler.postDelayed(mInterruptRunnable, interruptTimeDiff);
            }
        }
    }

    /**
     * Counts groups actually requested, reported as REQ_GRP_COUNT next to the GRP_COUNT total
     * taken in onRequestStart.
     */
    void onRequestNewGroup() {
        mRequestGroupCount++;
    }

    /**
     * Records only the timing and position of the first load; it neither ends the request nor
     * touches the callback or timer.
     */
    protected void onMaterialFirstLoaded(boolean isBackup, int group, int count, int index, String loaderId) {
        addAction("m_fst_backup", isBackup);
        addAction("m_fst_duration", System.currentTimeMillis() - mRequestStartTime);
        addAction("m_fst_group_idx", group);
        addAction("m_fst_loader_count", count);
        addAction("m_fst_loader_idx", index);
        addAction("m_fst_loader_id", loaderId);
    }

    protected void onMaterialLoaded(boolean isInterrupted, boolean isBackup, int group, int count, int index, String loaderId) {
        isProcessing = false;
        if (MediationManager.sDebugMode) {
            MediationLog.w(new MediationSourceInfo(mMediationSpace), "request finish");
        }
        addAction("m_ld_interrupt", isInterrupted);
        addAction("m_ld_backup", isBackup);
        addAction("m_ld_duration", System.currentTimeMillis() - mRequestStartTime);
        addAction("m_ld_group_idx", group);
        addAction("m_ld_loader_count", count);
        addAction("m_ld_loader_idx", index);
        addAction("m_ld_loader_id", loaderId);

        // The listener is called on the main thread, and the pending interrupt is removed in the
        // same step so it cannot fire after the result is delivered.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onFinished();
                }
                mHandler.removeCallbacks(mInterruptRunnable);
            }
        });
        // succeed must be set before sendUsage copies it into REQUEST_SUCCESS; the m_ld fields are
        // added first for the same reason, since addAction ignores writes once the data is
        // collected.
        this.succeed = true;
        sendUsage();

        HashMap<String, Object> resultInterruptTime = new HashMap<>();
        resultInterruptTime.put("ad_space", mMediationSpace);
        resultInterruptTime.put("interrupt_time", mInterruptTime);
        resultInterruptTime.put("request_result", true);
        resultInterruptTime.put("interrupted_result", isInterrupted);
        if(MediationManager.getInstance().isInternalSpace(mMediationSpace)){
            MediationManager.sDataCollect.recordInternalData("AD_REQUEST_INTERRUPT_RESULT", resultInterruptTime);
        }else {
            MediationManager.sDataCollect.recordData("AD_REQUEST_INTERRUPT_RESULT", resultInterruptTime);
        }
    }

    /**
     * Only the failure duration joins the usage map here; the interrupted flag goes only into the
     * separate result record.
     */
    protected void onMaterialFailed(boolean isInterrupted) {
        isProcessing = false;
        if (MediationManager.sDebugMode) {
            MediationLog.e(new MediationSourceInfo(mMediationSpace), "request failed");
        }
        addAction("m_fail_duration", System.currentTimeMillis() - mRequestStartTime);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onFailed();
                }
                mHandler.removeCallbacks(mInterruptRunnable);
            }
        });

        this.succeed = false;
        sendUsage();

        HashMap<String, Object> resultInterruptTime = new HashMap<>();
        resultInterruptTime.put("ad_space", mMediationSpace);
        resultInterruptTime.put("interrupt_time", mInterruptTime);
        resultInterruptTime.put("request_result", false);
        resultInterruptTime.put("interrupted_result", isInterrupted);
        if(MediationManager.getInstance().isInternalSpace(mMediationSpace)){
            MediationManager.sDataCollect.recordInternalData("AD_REQUEST_INTERRUPT_RESULT", resultInterruptTime);
        }else {
            MediationManager.sDataCollect.recordData("AD_REQUEST_INTERRUPT_RESULT", resultInterruptTime);
        }
    }

    /**
     * Silently drops the value once sendUsage has run.
     */
    public void addAction(String key, Object value) {
        if (!mDataCollected) {
            mUsageMap.put(key, value);
        }
    }

    /**
     * Runs at most once per request: the counters and success flag are added, the flag is set, and
     * a copy of the map is reported so later changes cannot alter it.
     */
    private void sendUsage() {
        if (!mDataCollected) {
            addAction("REQ_START_COUNT", mRequestStartedCount);
            addAction("REQ_GRP_COUNT", mRequestGroupCount);
            addAction("GRP_COUNT", mGroupCount);
            addAction("REQUEST_SUCCESS", succeed);
            mDataCollected = true;
            if(MediationManager.getInstance().isInternalSpace(mMediationSpace)){
                MediationManager.sDataCollect.recordInternalData("AD_REQUEST", new HashMap<>(mUsageMap));
            }else {
                MediationManager.sDataCollect.recordData("AD_REQUEST", new HashMap<>(mUsageMap));
            }
        }
    }

    /**
     * Clears the callback through a main-thread post, so a result post already queued ahead of it
     * still reaches the listener; the usage report goes out here if no result callback has sent
     * it.
     */
    protected void finish() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack = null;
            }
        });
        mFinished = true;
        sendUsage();
    }
}
