/*
 * Keeps a per-placement FIFO cache of materials and refills it through a LoadImpl, which reports
 * back through the ILoadImplListener callbacks. A fill runs as a small state machine (not loaded,
 * loading, loaded). checkAndRequestMaterial checks the impression limit on a background executor,
 * then posts a load runnable and a timeout on the loader's Handler. Successes add materials to the
 * cache, and failures or the timeout end the cycle, notify the listener and record data events.
 * While the cache holds materials and a RefreshConfig window is open, an AlarmManager broadcast
 * periodically force-refreshes the head material. Refresh counts are persisted and limited per
 * window.
 */
package com.eldedor.android.mediation.loader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eldedor.android.mediation.api.IMaterialLoaderType;
import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.impl.IForceRefreshListener;
import com.eldedor.android.mediation.impl.ILoadImplListener;
import com.eldedor.android.mediation.impl.LoadImpl;
import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;
import com.eldedor.android.mediation.sdk.impression.MediationImpressionController;
import com.eldedor.android.mediation.sdk.refresh.RefreshConfig;
import com.eldedor.android.mediation.utility.MediationLog;
import com.eldedor.android.mediation.utility.TimeUtility;
import com.eldedor.android.mediation.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses supply createMaterial, which wraps a MaterialImpl, and getRequestMaterialCount, which
 * sets the target cache size that each fill tops up to.
 */
public abstract class MaterialLoader implements ILoadImplListener {
    /**
     * The three status values: CheckAndRequestTask moves to LOADING, and onLoadingFinished moves
     * to LOADED on success or back to NOT_LOADED on failure.
     */
    private static final int STATUS_NOT_LOADED = 0;
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_LOADED = 2;
    /**
     * One action is shared by every loader, so the placement and space extras let each
     * RefreshReceiver ignore alarms that belong to other loaders.
     */
    private static final String ACTION_REFRESH = "com.daltedex.tark.ads.ACTION_REFRESH";
    private static final String EXTRA_PLACEMENT = "EXTRA_PLACEMENT";
    private static final String EXTRA_SPACE = "EXTRA_SPACE";
    /**
     * A single thread runs refresh recording and refresh scheduling one at a time, in the order
     * they were submitted, for all loaders.
     */
    private static final ExecutorService sRefreshExecutor = Executors.newSingleThreadExecutor();
    public String expTag;
    /**
     * Held in milliseconds and set from minutes by setExpireTime.
     */
    protected long materialExpireTime = 0;
    protected int mConfigId;
    protected MediationSourceInfo mSourceInfo;
    /**
     * Oldest first: fetchMaterial polls from the head, and refresh force-refreshes the head.
     */
    ConcurrentLinkedQueue<Material> mMaterialCache = new ConcurrentLinkedQueue<>();
    protected ArrayList<RefreshConfig> mRefreshConfig = new ArrayList<>();
    private LoadImpl loadImpl;
    private String mPlacement;
    private int status = STATUS_NOT_LOADED;
    /**
     * When true, fetchMaterial starts a new fill after taking materials out.
     */
    private boolean autoRefill = true;
    private Handler mHandler;
    private MaterialLoadingListener mListener;
    /**
     * The number of materials still wanted in the current cycle; onLoadSucceed subtracts each
     * batch and posts mLoadRunnable again while it stays positive.
     */
    private int mLoadCount = 0;
    /**
     * Runs on the loader's Handler: asks loadImpl for mLoadCount materials and, if the impl
     * supports it, arms the timeout for this request.
     */
    private Runnable mLoadRunnable = new Runnable() {

        @Override
        public void run() {
            sendSSPRequestStatistics(mLoadCount);
            if (MediationManager.sDebugMode) {
                MediationLog.w(mSourceInfo, getLoaderId() + " start loading");
            }

            requestMaterial(getLoadContext(), mLoadCount);

            if (supportTimeOut()) {
                getHandler().postDelayed(mTimeOutRunnable, getMaxTimeOutTime());
            }
        }

    };

    /**
     * Acts only if the cycle is still loading, and reports failure even when part of the request
     * already arrived.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (status == STATUS_LOADING) {
                onLoadingFinished(false);
                onTimeOut();
            }
        }
    };
    /**
     * Together with mImpressionTimes, a value of zero or less on both means impressions are
     * unlimited.
     */
    private int mImpressionInterval = 0;

    private int mImpressionTimes = 0;

    private RefreshReceiver mRefreshReceiver;
    private PendingIntent mRefreshPendingIntent;
    /**
     * The number of refreshes since the cache last gained a material; it is reset when a material
     * is added or when fetching empties the cache.
     */
    private int mRefreshTimes = 0;

    /**
     * Registers itself with loadImpl so that load results come back to the onLoadSucceed and
     * onLoadFailed overloads here.
     */
    public MaterialLoader(MediationSourceInfo source, LoadImpl loadImpl, String placement, int configId) {
        mSourceInfo = source;
        this.loadImpl = loadImpl;
        loadImpl.setLoadImplListener(this);
        mConfigId = configId;
        mPlacement = placement;
    }

    public void resetRefreshConfig() {
        mRefreshConfig.clear();
    }

    /**
     * If building a RefreshConfig throws, the config is logged and skipped, so the list only ever
     * holds configs that were built successfully.
     */
    public void addRefreshConfig(String start, String end, int startDelay, int interval, int times) {
        try {
            RefreshConfig config = new RefreshConfig(start, end, startDelay, interval, times);
            mRefreshConfig.add(config);
            if (MediationManager.sDebugMode) {
                MediationLog.w(mSourceInfo, getLoaderId() + " add refresh config " + config);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * time is an absolute wall-clock time in ms for an RTC alarm, which does not wake the device.
     * The receiver is registered once, and the PendingIntent is built once with the placement hash
     * as its request code. Cancelling before setting means only the newest schedule stays pending.
     * In the debug log, a time already in the past is shown as 0ms.
     */
    private void scheduleNextRefresh(long time) {
        if (MediationManager.sDebugMode) {
            long w = time - TimeUtility.currentTimeMillis();
            if (w < 0) {
                w = 0;
            }
            MediationLog.i(mSourceInfo, getLoaderId() + " schedule a refresh in " + w + "ms");
        }
        Context context = MediationManager.sPluginContext;

        if (mRefreshReceiver == null) {
            mRefreshReceiver = new RefreshReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_REFRESH);
            context.registerReceiver(mRefreshReceiver, filter);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            try {
                if (mRefreshPendingIntent == null) {
                    Intent refreshIntent = new Intent();
                    refreshIntent.setAction(ACTION_REFRESH);
                    refreshIntent.putExtra(EXTRA_PLACEMENT, getPlacementId());
                    refreshIntent.putExtra(EXTRA_SPACE, mSourceInfo.mediationSpace);
                    refreshIntent.setPackage(context.getPackageName());
                    mRefreshPendingIntent = PendingIntent.getBroadcast(context, getPlacementId().hashCode(), refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                am.cancel(mRefreshPendingIntent);
                am.set(AlarmManager.RTC, time, mRefreshPendingIntent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only the alarm is cancelled; the receiver stays registered until destroy.
     */
    private void cancelNextRefresh() {
        if (mRefreshPendingIntent != null) {
            if (MediationManager.sDebugMode) {
                MediationLog.w(mSourceInfo, getLoaderId() + " cancel refresh for cache is cleared");
            }
            AlarmManager am = (AlarmManager) MediationManager.sPluginContext.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                try {
                    am.cancel(mRefreshPendingIntent);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs when the alarm fires. Expired materials are dropped first, and an empty cache means
     * nothing to refresh. The first matching config whose window contains now enables the refresh.
     * The count is raised in memory and persisted on the refresh executor, then the head material
     * is asked to refresh itself.
     */
    private void refresh() {
        checkCache();
        if (!mMaterialCache.isEmpty()) {
            boolean enabled = false;

            long current = TimeUtility.currentTimeMillis();

            for (RefreshConfig config: mRefreshConfig) {
                if (config.matchStartEndTime()) {
                    final long[] time = config.getStartEndTime();
                    // Both bounds are strict, so an alarm landing exactly on a window's start or
                    // end is treated as out of window.
                    if (current > time[0] && current < time[1]) {
                        enabled = true;
                        break;
                    } else {
                        enabled = false;
                    }
                }
            }

            if (enabled) {
                if (MediationManager.sDebugMode) {
                    MediationLog.i(mSourceInfo, getLoaderId() + " refresh started...");
                }

                mRefreshTimes++;
                RecordRefreshTask recordRefreshTask = new RecordRefreshTask();
                recordRefreshTask.executeOnExecutor(sRefreshExecutor);

                final Material materialToRefresh = mMaterialCache.peek();
                materialToRefresh.forceRefresh(
                        new IForceRefreshListener() {
                            @Override
                            public void onRefreshComplete() {
                                // If that material was fetched or expired meanwhile, no further
                                // refresh is scheduled from this callback.
                                if (mMaterialCache.contains(materialToRefresh)) {
                                    refreshComplete();
                                }
                            }
                        }
                );
            } else {
                if (MediationManager.sDebugMode) {
                    MediationLog.e(mSourceInfo, getLoaderId() + " received a refresh out of enabled time, will not refresh");
                }
            }
        }
    }

    /**
     * Passes false, so the next refresh is placed by interval alone, without the config's
     * startDelay.
     */
    protected final void refreshComplete() {
        if (MediationManager.sDebugMode) {
            MediationLog.i(mSourceInfo, getLoaderId() + " refresh complete");
        }
        ScheduleRefreshTask scheduleRefreshTask = new ScheduleRefreshTask();
        scheduleRefreshTask.executeOnExecutor(sRefreshExecutor, false);
    }

    /**
     * Returns the absolute time of the next refresh, or 0 for none. Configs are tried in order,
     * skipping those that do not match. The first one whose computed time falls strictly inside
     * its window wins. A matching config that has reached maxTimes stops the whole search. With
     * refillOrRefresh true (cache just filled), startDelay is added to now.
     */
    private long checkNextRefreshTime(boolean refillOrRefresh) {
        for (RefreshConfig config: mRefreshConfig) {
            if (!config.matchStartEndTime()) {
                continue;
            }

            if (MediationManager.sDebugMode) {
                MediationLog.i(mSourceInfo, getLoaderId() + " checking refresh config " + config);
            }

            long delayTime = 0;
            if (refillOrRefresh) { // next time refill the cache
                delayTime = config.startDelay;
            }

            boolean maxLimited = false;

            final long[] time = config.getStartEndTime();

            if (config.maxTimes > 0) {
                int cacheRefreshTimes = MediationManager.sRefreshController.getRefreshTimes(
                        mSourceInfo.mediationSpace,
                        getLoaderType().getName(),
                        getPlacementId(),
                        time[0],
                        time[1]);
                // The smaller count decides. For example, with 5 stored, 2 in memory and maxTimes
                // 3, the value 2 is below the limit, so refreshing continues.
                int finalRefreshTime = Math.min(mRefreshTimes, cacheRefreshTimes);
                if (finalRefreshTime >= config.maxTimes) {
                    maxLimited = true;
                } else {
                    maxLimited = false;
                }

                if (MediationManager.sDebugMode) {
                    MediationLog.i(
                            mSourceInfo,
                            getLoaderId() + " already refreshed " + finalRefreshTime + " times in current enabled time");
                }
            }

            if (!maxLimited) {
                long lastRefreshTime = MediationManager.sRefreshController.getLastRefreshTime(
                        mSourceInfo.mediationSpace,
                        getLoaderType().getName(),
                        getPlacementId()
                );

                if (MediationManager.sDebugMode) {
                    MediationLog.i(mSourceInfo, getLoaderId() + " last refresh time: " + lastRefreshTime);
                }

                // Example: last=1,000,000, interval=60,000, now=1,030,000, delay 0 gives
                // next=1,060,000. With now=1,100,000, next becomes now+delay=1,100,000, because a
                // due time in the past is moved up to now.
                long next;
                if (lastRefreshTime > 0) {
                    next = lastRefreshTime + config.interval;
                    if (next < TimeUtility.currentTimeMillis() + delayTime) {
                        next = TimeUtility.currentTimeMillis() + delayTime;
                    }
                } else {
                    next = TimeUtility.currentTimeMillis() + delayTime;
                }

                // A time outside this window falls through to the next config instead of being
                // clamped.
                if (next > time[0] && next < time[1]) {
                    return next;
                } else {
                    continue;
                }
            } else {
                if (MediationManager.sDebugMode) {
                    MediationLog.i(mSourceInfo, getLoaderId() + " reaches time limit in " + config);
                }
                break;
            }
        }

        if (MediationManager.sDebugMode) {
            MediationLog.i(mSourceInfo, getLoaderId() + " not in any valid refresh enabled time");
        }
        return 0;
    }

    /**
     * Created lazily; load runs, timeouts and listener calls all go through this one Handler, so
     * they run in the order they were posted on its looper.
     */
    private Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(getHandlerLooper());
        }
        return mHandler;
    }

    /**
     * Prefers the looper loadImpl provides; otherwise it uses a thread shared by loaders of the
     * same type.
     */
    Looper getHandlerLooper() {
        Looper looper;
        if (loadImpl.getLooper() != null) {
            looper = loadImpl.getLooper();
        } else {
            HandlerThread thread = LoaderThreadProvider.getLoaderThread(getLoaderType());
            looper = thread.getLooper();
        }
        return looper;
    }

    public IMaterialLoaderType getLoaderType() {
        return loadImpl.getLoaderType();
    }

    public String getLoaderId() {
        return getLoaderType().getName() + "(" + getPlacementId() + ")";
    }

    abstract Material createMaterial(MaterialImpl m);

    protected int getSSPId() {
        return loadImpl.getSSPId();
    }

    /**
     * Posted rather than set directly, so the change is ordered with listener callbacks already
     * queued on the Handler.
     */
    public void setMaterialLoadingListener(final MaterialLoadingListener l) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mListener = l;
            }
        });
    }

    /**
     * Destroys expired materials while iterating and removes them in one removeAll afterwards, so
     * the queue is not changed during the loop.
     */
    private void checkCache() {
        ArrayList<Material> expiredMaterials = new ArrayList<>();
        for (Material material : mMaterialCache) {
            if (material.isExpired()) {
                material.destroy();
                expiredMaterials.add(material);
            }
        }

        mMaterialCache.removeAll(expiredMaterials);
    }

    /**
     * The host context is wrapped each time: a BrowserRedirectContext when the manager asks for it
     * for this space, otherwise a LoadContext.
     */
    private Context getLoadContext() {
        Context ctx = MediationManager.sHostContext;
        if (MediationManager.getInstance().needChangeCTABrowser(mSourceInfo.mediationSpace)) {
            return new BrowserRedirectContext(ctx, this.loadImpl);
        } else {
            return new LoadContext(ctx);
        }
    }

    public boolean isLoading() {
        return status == STATUS_LOADING;
    }

    public abstract int getRequestMaterialCount();

    public void requestMaterial(Context context, int count) {
        loadImpl.requestMediation(context, count);
    }

    public void onTimeOut() {
        loadImpl.onTimeOut();
    }

    public long getMaxTimeOutTime() {
        return loadImpl.getMaxTimeOutTime();
    }

    public boolean supportTimeOut() {
        return loadImpl.supportTimeOut();
    }

    /**
     * Drops expired materials now; the impression check then runs on the impression executor, and
     * the decision is made in onPostExecute on the main thread.
     */
    public final void checkAndRequestMaterial(Context context) {
        checkCache();
        CheckAndRequestTask checkAndRequestTask = new CheckAndRequestTask();
        checkAndRequestTask.executeOnExecutor(MediationImpressionController.impression_executor);
    }

    private class CheckAndRequestTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            return impressionAllowed();
        }

        @Override
        protected void onPostExecute(Boolean impressionAllowed) {
            // A limited impression ends the cycle as failed, even if no load was in progress.
            if (!impressionAllowed) {
                if (MediationManager.sDebugMode) {
                    MediationLog.e(mSourceInfo, "impression limitation occurs");
                }
                onLoadingFinished(false);
            } else {
                // Example: a target of 3 with 1 cached requests 2. With 3 cached, it reports
                // success at once without loading.
                int requestCount = getRequestMaterialCount() - mMaterialCache.size();

                // During a load in progress nothing happens, and no listener callback is made for
                // this call.
                if (status != STATUS_LOADING) {
                    if (requestCount > 0) {
                        status = STATUS_LOADING;

                        mLoadCount = requestCount;
                        // Clears any timeout or load runnable still queued from an earlier cycle
                        // before the new one starts.
                        getHandler().removeCallbacks(mTimeOutRunnable);
                        getHandler().removeCallbacks(mLoadRunnable);
                        // The duration reported by recordRequest is measured from here.
                        mLoadStartTime = System.currentTimeMillis();
                        getHandler().post(mLoadRunnable);
                    } else {
                        onLoadingFinished(true);
                    }
                }
            }
        }
    }

    /**
     * Does nothing in this class; it is called with each request count from mLoadRunnable.
     */
    void sendSSPRequestStatistics(int count) {}

    /**
     * Returns 0 while impressions are limited, even if materials are cached.
     */
    public int getMaterialCount() {
        checkCache();

        return impressionAllowed() ? mMaterialCache.size() : 0;
    }

    /**
     * Takes up to count materials, oldest first; a count above the cache size is reduced to it,
     * and zero or negative returns an empty list. If the cache is then empty and the impl supports
     * refresh, the pending alarm is cancelled and the refresh count reset. A limited impression
     * returns an empty list and leaves the cache as it is.
     */
    public final List<Material> fetchMaterial(Context context, int count) {
        ArrayList<Material> ret = new ArrayList<>();
        checkCache();
        if (impressionAllowed()) {
            if (count > mMaterialCache.size()) {
                count = mMaterialCache.size();
            }
            for (int i = 0; i < count; i++) {
                Material material = mMaterialCache.poll();
                if (material != null) {
                    ret.add(material);
                }
            }

            if (mMaterialCache.isEmpty()) {
                if (loadImpl.refreshSupported()) {
                    cancelNextRefresh();
                    mRefreshTimes = 0;
                }
            }

            // Refills only when no load is running, so a fetch during a load does not start a
            // second cycle.
            if (autoRefill && status != STATUS_LOADING) {
                if (MediationManager.sDebugMode) {
                    MediationLog.i(mSourceInfo, getLoaderId() + " auto-refill after fetching");
                }
                checkAndRequestMaterial(context);
            }
        } else {
            if (MediationManager.sDebugMode) {
                MediationLog.e(mSourceInfo, "meet impression limitation, cannot fetch now");
            }
        }
        return ret;
    }

    /**
     * Ends a cycle: clears the timeout, sets status, posts the listener call to the Handler, and
     * records a success or failure event with the space, config id, loader name and placement.
     */
    private void onLoadingFinished(boolean success) {
        getHandler().removeCallbacks(mTimeOutRunnable);

        String key;
        if (success) {
            status = STATUS_LOADED;
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onMaterialLoaded();
                    }
                }
            });

            if (MediationManager.sDebugMode) {
                MediationLog.w(mSourceInfo, getLoaderId() + " loading finished");
            }
            key = "AD_LOAD_FINISHED_HADES";
        } else {
            status = STATUS_NOT_LOADED;
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onMaterialFailed();
                    }
                }
            });

            if (MediationManager.sDebugMode) {
                MediationLog.e(mSourceInfo, getLoaderId() + " loading failed");
            }
            key = "AD_LOAD_FAILED_HADES";
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_space", mSourceInfo.mediationSpace);
        map.put("config_id", mConfigId);
        map.put("loader_id", getLoaderType().getName());
        map.put("placement", getPlacementId());
        // Internal sources are reported through recordInternalData; all others through recordData.
        if (mSourceInfo.internal) {
            MediationManager.sDataCollect.recordInternalData(key, map);
        } else {
            MediationManager.sDataCollect.recordData(key, map);
        }
    }

    /**
     * Wraps a single material into a list so both overloads share one path.
     */
    public void onLoadSucceed(MaterialImpl materialImpl) {
        ArrayList<MaterialImpl> materials = new ArrayList<>();
        materials.add(materialImpl);
        onLoadSucceed(materials);
    }

    /**
     * Does nothing in this class; it receives the size of each batch accepted during a load.
     */
    void sendSSPFilledStatistics(int count) {}

    /**
     * Results that arrive while no load is running, for example after a timeout, are destroyed
     * instead of cached. Example: 3 requested, 2 delivered leaves mLoadCount at 1, so
     * mLoadRunnable asks for 1 more; a further 1 ends the cycle as loaded.
     */
    public void onLoadSucceed(List<MaterialImpl> materials) {
        if (status != STATUS_LOADING) {
            for (MaterialImpl m : materials) {
                m.destroy();
            }
        } else {
            sendSSPFilledStatistics(materials.size());
            mLoadCount -= materials.size();

            if (MediationManager.sDebugMode) {
                MediationLog.i(mSourceInfo, getLoaderId() + " loaded count: " + materials.size());
            }

            boolean originallyEmpty = mMaterialCache.isEmpty();

            for (MaterialImpl materialImpl : materials) {
                boolean addedToCache = addToCache(materialImpl);
                if (addedToCache) {
                    mRefreshTimes = 0;
                }
            }

            // Only the first result of a cycle is recorded, because recordRequest then clears
            // mLoadStartTime.
            recordRequest(true, 0);

            if (mLoadCount > 0) {
                getHandler().post(mLoadRunnable);
            } else {
                onLoadingFinished(true);
            }

            // A refresh is scheduled only when the cache goes from empty to filled. Passing true
            // adds the config's startDelay.
            if (originallyEmpty && mMaterialCache.size() > 0) {
                if (loadImpl.refreshSupported()) {
                    if (MediationManager.sDebugMode) {
                        MediationLog.w(mSourceInfo, getLoaderId() + " try to schedule refresh after cache filled");
                    }
                    ScheduleRefreshTask scheduleRefreshTask = new ScheduleRefreshTask();
                    scheduleRefreshTask.executeOnExecutor(sRefreshExecutor, true);
                }
            }
        }
    }

    private long mLoadStartTime;
    /**
     * Records one request event per cycle, including duration and cache count, and then resets the
     * start time to 0. Later calls in the same cycle therefore do nothing until
     * CheckAndRequestTask sets it again.
     */
    private void recordRequest(boolean succeed, int errorCode) {
        if (mLoadStartTime > 0) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ad_space", mSourceInfo.mediationSpace);
            map.put("platform", getLoaderType().getName());
            if (!TextUtils.isEmpty(getPlacementId())) {
                map.put("placement", getPlacementId());
            }
            map.put("config_version_timestamp", MediationManager.getInstance().getMediationConfigVersionTimestamp(mSourceInfo.mediationSpace));
            map.put("result", succeed);
            map.put("error_code", errorCode);
            map.put("duration", System.currentTimeMillis() - mLoadStartTime);
            MediationManager.getInstance().recordCacheCount(map);
            if (mSourceInfo.internal) {
                MediationManager.sDataCollect.recordInternalData("AD_REQUEST_HADES", map);
            } else {
                MediationManager.sDataCollect.recordData("AD_REQUEST_HADES", map);
            }
            mLoadStartTime = 0;
        }
    }

    public void onLoadFailed(Throwable e) {
        // A Throwable becomes code -1 with its class name and message.
        onLoadFailed(-1, e.getClass().getSimpleName() + " " + e.getMessage());
    }

    public void onLoadFailed(int errorCode) {
        onLoadFailed(errorCode, null);
    }

    /**
     * The request is recorded even when no load is running. During a load, the cycle still counts
     * as loaded if usable materials remain after expiry and impression checks. A negative code
     * with an empty message logs nothing.
     */
    public void onLoadFailed(int errorCode, String message) {
        recordRequest(false, errorCode);
        if (status == STATUS_LOADING) {
            if (MediationManager.sDebugMode) {
                if (errorCode < 0 && !TextUtils.isEmpty(message)) {
                    MediationLog.i(mSourceInfo, getLoaderId() + " failed message: " + message);
                } else if (errorCode >= 0 && TextUtils.isEmpty(message)) {
                    MediationLog.i(mSourceInfo, getLoaderId() + " error code: " + errorCode);
                } else if (errorCode >= 0 && !TextUtils.isEmpty(message)) {
                    MediationLog.i(mSourceInfo, getLoaderId() + " error code: " + errorCode + ", message: " + message);
                }
            }
            if (getMaterialCount() > 0) {
                onLoadingFinished(true);
            } else {
                onLoadingFinished(false);
            }
        }
    }

    public void onLoadFailed(String message) {
        // A message-only failure uses code -1.
        onLoadFailed(-1, message);
    }

    public void recordErrorCode(String key, int errorCode) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_space", mSourceInfo.mediationSpace);
        map.put("config_id", mConfigId);
        map.put("loader_id", getLoaderType().getName());
        map.put("placement", getPlacementId());
        map.put("error_code", errorCode);
        if (mSourceInfo.internal) {
            MediationManager.sDataCollect.recordInternalData(key, map);
        } else {
            MediationManager.sDataCollect.recordData(key, map);
        }
    }

    /**
     * Stamps the request time, placement, loader type and expTag onto the new Material before
     * queuing it. It returns true here, and onLoadSucceed resets mRefreshTimes on each true.
     */
    boolean addToCache(MaterialImpl materialImpl) {
        Material material = createMaterial(materialImpl);
        material.requestTimeStamp = TimeUtility.currentTimeMillis();
        material.placement = getPlacementId();
        material.loaderType = getLoaderType();
        material.expTag = expTag;
        mMaterialCache.add(material);
        return true;
    }

    protected String getPlacementId() {
        return mPlacement;
    }

    /**
     * A missing network is reported before loadImpl is asked for its own unmet condition.
     */
    public final String notMetCondition() {
        if (!Utility.isNetworkAvailable(MediationManager.sHostContext)) {
            return "network_not_available";
        }
        return loadImpl.notMetCondition();
    }

    /**
     * The longest valid time among cached materials, or 0 when the cache is empty.
     */
    public final long getCacheValidTime() {
        long maxValidTime = 0;

        for (Material material : mMaterialCache) {
            long t = material.getValidTime();
            if (t > maxValidTime) {
                maxValidTime = t;
            }
        }
        return maxValidTime;
    }

    /**
     * The newest request time among cached materials, or 0 when the cache is empty.
     */
    public final long getLatestRequestTime() {
        long lastRequestTime = 0;
        for (Material ads : mMaterialCache) {
            long requestTime = ads.getRequestTime();
            if (requestTime > lastRequestTime) {
                lastRequestTime = requestTime;
            }
        }
        return lastRequestTime;
    }

    /**
     * Matches on loader name. Types without multi-floor support match any placement; multi-floor
     * types need an equal, non-null placement.
     */
    public boolean configMatch(String loaderId, @Nullable String placement) {
        IMaterialLoaderType type = getLoaderType();
        if (type.getName().equals(loaderId)) {
            if (!type.supportMultiFloor()) {
                return true;
            } else if (placement != null) {
                return placement.equals(getPlacementId());
            } else {
                return false;
            }
        }
        return false;
    }

    public void setAutoRefill(boolean autoRefill) {
        this.autoRefill = autoRefill;
    }

    /**
     * Converts minutes to ms: 30 gives 1,800,000.
     */
    public void setExpireTime(int m) {
        this.materialExpireTime = m * 60 * 1000L;
    }

    public void setImpressionLimit(int interval, int times) {
        mImpressionInterval = interval;
        mImpressionTimes = times;
    }

    /**
     * Asks the impression controller once either limit is positive, using getDataKey plus the
     * placement when the type needs one. It is called from the impression executor and from the
     * caller of fetchMaterial and getMaterialCount.
     */
    private boolean impressionAllowed() {
        if (mImpressionTimes <= 0 && mImpressionInterval <= 0) {
            return true;
        } else {
            IMaterialLoaderType type = getLoaderType();
            if (type.needPlacement()) {
                return MediationManager.sImpressionController.impressionAllowed(getDataKey(), type.getName(), getPlacementId(), mImpressionTimes, mImpressionInterval);
            } else {
                return MediationManager.sImpressionController.impressionAllowed(getDataKey(), type.getName(), mImpressionTimes, mImpressionInterval);
            }
        }
    }

    /**
     * Unregisters the refresh receiver, ignoring one that is no longer registered. It then cancels
     * the alarm, destroys loadImpl, and destroys and clears every cached material.
     */
    public void destroy() {
        if (mRefreshReceiver != null) {

            try {
                MediationManager.sPluginContext.unregisterReceiver(mRefreshReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mRefreshReceiver = null;
        }
        cancelNextRefresh();


        loadImpl.destroy();
        for (Material material : mMaterialCache) {
            material.destroy();
        }
        mMaterialCache.clear();
    }

    /**
     * Also changes getDataKey, so impression counting moves to the new key.
     */
    public void updateConfigId(int id) {
        for (Material m : mMaterialCache) {
            m.configId = id;
        }
        mConfigId = id;
    }

    /**
     * Example: space 7 and config 12 give "7_12".
     */
    protected String getDataKey() {
        return mSourceInfo.mediationSpace + "_" + mConfigId;
    }

    public interface MaterialLoadingListener {
        void onMaterialLoaded();

        void onMaterialFailed();
    }

    /**
     * Returns 0 in this class.
     */
    public int onLowMemory() {
        return 0;
    }

    /**
     * Handed to the SDK for loads: activity starts go through loadImpl, and register/unregister
     * errors of IllegalArgumentException are logged rather than thrown. getApplicationContext
     * returns the wrapper itself, so code that asks for the application context keeps these
     * overrides. Component callbacks go to the real application context.
     */
    private class LoadContext extends ContextWrapper {

        public LoadContext(Context base) {
            super(base);
        }

        @Override
        public void startActivity(Intent intent) {
            loadImpl.startCTAActivity(super.getBaseContext(), intent);
        }

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
            Intent r = null;
            try {
                r = getBaseContext().registerReceiver(receiver, intentFilter);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return r;
        }

        @Override
        public void unregisterReceiver(BroadcastReceiver receiver) {
            try {
                getBaseContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }

        @Override
        public void registerComponentCallbacks(ComponentCallbacks callback) {
            super.getApplicationContext().registerComponentCallbacks(callback);
        }

        @Override
        public void unregisterComponentCallbacks(ComponentCallbacks callback) {
            super.getApplicationContext().unregisterComponentCallbacks(callback);
        }
    }

    /**
     * Checks the placement and the space, which defaults to 0 when absent, because every loader
     * listens for the same action.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
                String placement = intent.getStringExtra(EXTRA_PLACEMENT);
                int space = intent.getIntExtra(EXTRA_SPACE, 0);
                if (getPlacementId() != null && getPlacementId().equals(placement) && mSourceInfo.mediationSpace == space) {
                    refresh();
                }
            }
        }
    }

    /**
     * Persists one refresh for this space, loader and placement on the refresh executor, where the
     * counts read by checkNextRefreshTime come from.
     */
    private class RecordRefreshTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            MediationManager.sRefreshController.recordRefresh(
                    mSourceInfo.mediationSpace,
                    getLoaderType().getName(),
                    getPlacementId()
            );
            return null;
        }
    }

    /**
     * Its single argument is passed to checkNextRefreshTime as refillOrRefresh. An alarm is set
     * only when a time above 0 comes back.
     */
    private class ScheduleRefreshTask extends AsyncTask<Boolean, Object, Object> {
        @Override
        protected Object doInBackground(Boolean... params) {
            long nextRefreshTime = checkNextRefreshTime(params[0]);
            if (nextRefreshTime > 0) {
                scheduleNextRefresh(nextRefreshTime);
            }
            return null;
        }
    }
}
