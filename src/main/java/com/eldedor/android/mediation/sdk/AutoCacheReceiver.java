/*
 * Receives the alarm broadcasts scheduled by AutoCache and passes each one to AutoCache.checkCache
 * for the space carried in the intent extra. It does this only after the mediation manager has
 * been initialized.
 */
package com.eldedor.android.mediation.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldedor.android.mediation.utility.MediationLog;

public class AutoCacheReceiver extends BroadcastReceiver {
    protected static final String EXTRA_MEDIATION_SPACE = "EXTRA_MEDIATION_SPACE";
    protected static final String ACTION_CHECK_CACHE = "com.eldedor.android.mediation.ACTION_CHECK_CACHE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            // A missing extra yields 0, which the check below rejects.
            int mediationSpace = intent.getIntExtra(EXTRA_MEDIATION_SPACE, 0);
            if (MediationManager.sDebugMode) {
                MediationLog.i("onHandleIntent ---> intent: " + intent + " mediationSpace: " + mediationSpace);
            }

            // Returning here schedules nothing, so that space's alarm chain ends until its checker
            // is started again.
            if (!MediationManager.sInitialized || mediationSpace <= 0) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case ACTION_CHECK_CACHE:
                    AutoCache.getInstance().checkCache(context, mediationSpace);
                    break;
            }
        }
    }
}
