/*
 * Retries function-config requests for ad spaces whose config is still missing, triggered by
 * system broadcasts. The receiver posts mAutoUpdateRunnable to a main-thread handler with a delay.
 * The runnable refills mRequestSet from the updater's config map when the set is empty, allows one
 * start per two minutes, and hands updateConfig to a single-thread executor. updateConfig drains
 * the set two ad spaces at a time and stops after the first batch with a failure, leaving the rest
 * for a later trigger.
 */
package com.eldedor.android.mediation.sdk.func;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;

import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.utility.MediationLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FunctionConfigAutoUpdater {

    private static final String TAG = FunctionConfigAutoUpdater.class.getSimpleName();
    /**
     * 2 * 60 * 1000 = 120000 ms between started runs; since mLastTaskTime starts at construction,
     * a trigger in the first two minutes does nothing.
     */
    private static final long MINIMUM_CHECK_INTERVAL = 60 * 1000 * 2;
    private static final int REQUEST_COUNT = 2;
    /**
     * One worker thread shared by all instances, so queued UpdateConfigTask runs execute one after
     * another, never overlapping.
     */
    private static ExecutorService sExecutorService = Executors.newSingleThreadExecutor();
    @VisibleForTesting
    static boolean TEST = false;
    @VisibleForTesting
    String mAutoReceiverAction;
    @VisibleForTesting
    Integer[] mRequestAdSpaces; // mark current requesting ad spaces
    static boolean TEST_UPDATE_CONFIG_SUCCESS = false;
    long mLastTaskTime = System.currentTimeMillis();
    private FunctionConfigUpdater mUpdater;
    private BroadcastReceiver mReceiver;
    /**
     * Ad spaces still waiting for a config; a concurrent set because the main-thread runnable adds
     * while the executor thread removes.
     */
    private CopyOnWriteArraySet<Integer> mRequestSet = new CopyOnWriteArraySet<>();
    private Handler mHandler;
    private Context mContext;
    private Runnable mAutoUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Refilled only when empty, so ad spaces left over from a stopped drain keep their
            // place and the map is not rescanned.
            if( mRequestSet.isEmpty() ){
                ConcurrentHashMap<Integer,FunctionConfig> configMap = mUpdater.getConfigMap();
                if (MediationManager.sDebugMode) {
                    MediationLog.i(TAG, "mAutoUpdateRunnable ---> configMap: " + configMap );
                }
                if( configMap.isEmpty() ){
                    return;
                }

                for (Map.Entry<Integer, FunctionConfig> entry : configMap.entrySet()) {
                    FunctionConfig config = entry.getValue();
                    // An entry with no config or a null functionConfig counts as missing and is
                    // queued.
                    if( config == null || config.functionConfig == null ){
                        mRequestSet.add(entry.getKey());
                    }
                }
            }

            if( System.currentTimeMillis() - mLastTaskTime < MINIMUM_CHECK_INTERVAL ){
                if (MediationManager.sDebugMode) {
                    MediationLog.i(TAG, "mAutoUpdateRunnable ---> MINIMUM_CHECK_INTERVAL" );
                }
            }else if( mRequestSet.isEmpty() ){
                if (MediationManager.sDebugMode) {
                    MediationLog.i(TAG, "mAutoUpdateRunnable ---> request set is empty");
                }
            }else {
                // Stamped before the task starts, so the throttle counts from the start of a run,
                // however long it takes.
                mLastTaskTime = System.currentTimeMillis();
                if( TEST ){
                    updateConfig();
                }else {
                    UpdateConfigTask task = new UpdateConfigTask();
                    task.executeOnExecutor( sExecutorService );
                }
            }

        }
    };

    public FunctionConfigAutoUpdater(Context context, FunctionConfigUpdater updater) {
        // The application context is kept so the registered receiver does not hold on to a
        // short-lived component passed in.
        this.mContext = context.getApplicationContext();
        this.mUpdater = updater;
        // The runnable and its map scan run on the main thread; network work goes through the
        // executor.
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mReceiver = new AutoUpdaterReceiver();
        initReceiver();
    }

    private void initReceiver() {
        IntentFilter userPresentFilter = new IntentFilter();
        userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mReceiver, userPresentFilter);

        IntentFilter wifiStateChangeFilter = new IntentFilter();
        wifiStateChangeFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, wifiStateChangeFilter);

        IntentFilter wifiChangeFilter = new IntentFilter();
        wifiChangeFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, wifiChangeFilter);

        IntentFilter connectFilter = new IntentFilter();
        connectFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mReceiver, connectFilter);

        IntentFilter homeFilter = new IntentFilter();
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mContext.registerReceiver(mReceiver, homeFilter);
    }

    boolean updateConfig() {
        // A fresh array each call; unused slots stay null and are skipped below, e.g. one pending
        // ad space gives [7, null].
        mRequestAdSpaces = new Integer[REQUEST_COUNT];
        Iterator<Integer> iterator = mRequestSet.iterator();

        int index = 0;
        ArrayList<Integer> tempList = new ArrayList<>();
        while( iterator.hasNext() && index < REQUEST_COUNT ){
            Integer adSpace = iterator.next();
            mRequestAdSpaces[index] = adSpace;
            index++;
            tempList.add(adSpace);
        }

        // Taken ad spaces leave the set before their requests run, so a failed one returns only
        // when the runnable rebuilds the set from the config map.
        if( !tempList.isEmpty() ){
            for( Integer adSpace : tempList ){
                mRequestSet.remove(adSpace);
            }
        }

        if (MediationManager.sDebugMode) {
            MediationLog.i(TAG, "mAutoUpdateRunnable ---> mRequestAdSpaces: " + Arrays.toString(mRequestAdSpaces));
            MediationLog.i(TAG, "mAutoUpdateRunnable ---> mRequestSet: " + mRequestSet);
        }

        boolean result = false;

        for (Integer adSpace : mRequestAdSpaces) {
            if( adSpace != null ){
                FunctionConfig config = mUpdater.updateFunctionConfig(adSpace);
                // Marks a failed request: the updater returned a config whose functionConfig is
                // still null.
                if( config.functionConfig == null ){
                    result = true;
                }
            }
        }

        // Recurses only while the whole batch succeeded and ad spaces remain; e.g. set {1,2,3}
        // with all successes handles [1,2], then [3,null], and returns false, while a failure in
        // [1,2] returns true and leaves 3 queued.
        if( (!result || TEST_UPDATE_CONFIG_SUCCESS) && !mRequestSet.isEmpty() ){
            result = updateConfig();
        }
        return result;
    }

    @VisibleForTesting
    BroadcastReceiver getReceiver() {
        return mReceiver;
    }

    public CopyOnWriteArraySet<Integer> getRequestSet() {
        return mRequestSet;
    }

    @VisibleForTesting
    Runnable getAutoUpdateRunnable() {
        return mAutoUpdateRunnable;
    }

    @VisibleForTesting
    void reset() {
        mAutoReceiverAction = "";
        mRequestSet.clear();
    }

    private class UpdateConfigTask extends AsyncTask<Object, Object, String> {

        @Override
        protected String doInBackground(Object... objects) {
            updateConfig();
            return null;
        }
    }

    private class AutoUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (MediationManager.sDebugMode) {
                MediationLog.i(TAG, "AutoUpdaterReceiver ---> onReceive: " + action);
            }

            mAutoReceiverAction = action;

            // removeCallbacks before each post collapses a burst of broadcasts into one pending
            // run at the newest delay: 5 s after unlock, 0.5 s after system dialogs close, 10 s
            // after Wi-Fi enables or connectivity returns.
            switch (action) {
                case Intent.ACTION_USER_PRESENT:
                    mHandler.removeCallbacks(mAutoUpdateRunnable);
                    mHandler.postDelayed(mAutoUpdateRunnable, 5000);
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    mHandler.removeCallbacks(mAutoUpdateRunnable);
                    mHandler.postDelayed(mAutoUpdateRunnable, 500);
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    // An intent without EXTRA_WIFI_STATE reads as WIFI_STATE_UNKNOWN and schedules
                    // nothing.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        mHandler.removeCallbacks(mAutoUpdateRunnable);
                        mHandler.postDelayed(mAutoUpdateRunnable, 10000);
                    }
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    boolean disConnect = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (!disConnect) {
                        mHandler.removeCallbacks(mAutoUpdateRunnable);
                        mHandler.postDelayed(mAutoUpdateRunnable, 10000);
                    }
                    break;
            }
        }
    }
}
