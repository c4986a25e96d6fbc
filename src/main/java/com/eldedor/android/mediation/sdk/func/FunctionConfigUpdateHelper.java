/*
 * Decides whether an ad space's function config may be requested now, from its stored last request
 * time and request count, using a backoff that repeats every seven requests; with no network it
 * always answers false.
 */
package com.eldedor.android.mediation.sdk.func;

import android.support.annotation.VisibleForTesting;

import com.eldedor.android.mediation.api.IMaterialSettings;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;
import com.eldedor.android.mediation.utility.MediationLog;
import com.eldedor.android.mediation.utility.TimeUtility;
import com.eldedor.android.mediation.utility.Utility;

import java.util.concurrent.TimeUnit;

public class FunctionConfigUpdateHelper {

    static final long SHORT_REQUEST_RETRY_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    static final long MIDDLE_REQUEST_RETRY_INTERVAL = TimeUnit.MINUTES.toMillis(20);
    static final long LONG_REQUEST_RETRY_INTERVAL = TimeUnit.HOURS.toMillis(1);
    /**
     * Length of the backoff cycle: counts 1, 2, 3 and 5 wait 5 minutes, 4 and 6 wait 20 minutes,
     * and each multiple of 7 waits an hour.
     */
    private static final int MIN_LOOP = 7;

    @VisibleForTesting
    static boolean TEST = false;
    @VisibleForTesting
    static boolean sIsNetworkAvailable = false;
    private IMaterialSettings mAdSettings;

    public FunctionConfigUpdateHelper(IMaterialSettings settings){
        this.mAdSettings = settings;
    }

    public boolean needUpdate(int adSpace){
        boolean result = false;
        if( isNetworkAvailable() ){
            long current = TimeUtility.currentTimeMillis();
            long lastRequestTime = mAdSettings.getFunctionConfigLastRequestTime(adSpace);
            int requestRetryTime = mAdSettings.getFunctionConfigRequestTimes(adSpace);

            // A count of zero is treated as a first request and ignores lastRequestTime.
            if( requestRetryTime == 0 ){
                result =  true; // first request
            }else {

                // Example: count 9 gives 9 % 7 = 2, so 5 minutes; count 13 gives 6, so 20 minutes;
                // count 14 gives 0, so one hour. A negative count leaves a negative remainder that
                // matches no case, so the result stays false.
                switch ( requestRetryTime % MIN_LOOP ){
                    case 1:
                    case 2:
                    case 3:
                    case 5:

                        // A lastRequestTime later than current gives a negative difference, which
                        // is below every interval and so also blocks the request.
                        if (current - lastRequestTime < SHORT_REQUEST_RETRY_INTERVAL) {
                            if( MediationManager.sDebugMode ){
                                MediationLog.i(new MediationSourceInfo(adSpace), "function request failed last time, waiting for 5min");
                            }
                        } else {
                            result = true;
                        }

                        break;
                    case 4:
                    case 6:

                        if (current - lastRequestTime < MIDDLE_REQUEST_RETRY_INTERVAL) {
                            if( MediationManager.sDebugMode ){
                                MediationLog.i(new MediationSourceInfo(adSpace), "function request failed last time, waiting for 20min");
                            }
                        } else {
                            result = true;
                        }

                        break;
                    case 0:

                        if (current - lastRequestTime < LONG_REQUEST_RETRY_INTERVAL) {
                            if( MediationManager.sDebugMode ){
                                MediationLog.i(new MediationSourceInfo(adSpace), "function request failed last time, waiting for 1hour");
                            }
                        } else {
                            result = true;
                        }

                        break;
                }

            }

        }
        return result;
    }

    boolean isNetworkAvailable(){
        // TEST swaps the check on MediationManager.sHostContext for the static sIsNetworkAvailable
        // flag.
        return TEST ? sIsNetworkAvailable : Utility.isNetworkAvailable( MediationManager.sHostContext );
    }

}
