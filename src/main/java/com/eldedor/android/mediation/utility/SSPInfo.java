/*
 * Holds the fields of one ad statistic event and reports it to the server on a background
 * executor. sendSSP hands this instance to a SendSSPTask, which builds a query map with getParams
 * on every attempt, sends it with a synchronous request to the SSP_STAT URL and then passes the
 * final HTTP code to the data collector. getParams reads static MediationManager state (sUtility,
 * sHostContext, sGoogleAdIdProvider), so that state must be set before an event is sent. Which
 * keys are sent depends on sspStatisticType: SSP_STAT_TYPE_ED adds device, locale and ad-text
 * keys, and SSP_STAT_TYPE_CLICK adds the click type.
 */
package com.eldedor.android.mediation.utility;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.eldedor.android.mediation.api.IUtility;
import com.eldedor.android.mediation.http.HttpCmd;
import com.eldedor.android.mediation.http.OkHttpProcessor;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Response;

public class SSPInfo implements Serializable {
    //SSP service response time
    public long responseTime = 0;

    @Deprecated
    public static final int SSP_STAT_TYPE_REQUEST = 1; //请求数
    @Deprecated
    public static final int SSP_STAT_TYPE_FILLED = 2;  //填充数
    public static final int SSP_STAT_TYPE_ED = 3;      //展示数
    public static final int SSP_STAT_TYPE_CLICK = 4;   //点击数

    /**
     * 点击类型
     */
    public static final int CT_ZD = 0;
    public static final int CT_MN = 1;
    public static final int CT_TZ = 2;
    /**
     * CT_COUNT equals the number of click-type values declared above it.
     */
    public static final int CT_COUNT = 3;

    /**
     * Sent as "clktype" only for SSP_STAT_TYPE_CLICK events and ignored for every other type.
     */
    public int clickType = 0;

    /**
     * 展示类型
     * 0: dsf
     * 1: zdy
     */

    public static final int ET_DSF = 0;
    public static final int ET_ZDY = 1;

    /**
     * Defaults to ET_ZDY and is sent as "edtype" only for SSP_STAT_TYPE_ED events.
     */
    public int edType = 1;

    /**
     * 是否为程序点击：
     * 0: 不是；
     * 1: 是。
     */
    public boolean simulatedClick = false;

    public int adn;
    /**
     * title and description are sent Base64-encoded, only for SSP_STAT_TYPE_ED events and only
     * when non-empty.
     */
    public String title;
    public String description;
    /**
     * 1: request
     * 2: filled
     * 3: ed
     * 4: click
     */
    public int sspStatisticType;
    public int sourceId;
    public String searchId;
    public String expTag;
    public int sspId;
    public String placementId;

    /**
     * placementId stays null here, so getParams leaves out the "placementid" key.
     */
    public SSPInfo(int sspStatisticType, int sourceId, int sspId, String searchId, String expTag) {
        this.sspStatisticType = sspStatisticType;
        this.sourceId = sourceId;
        this.sspId = sspId;
        this.searchId = searchId;
        this.expTag = expTag;
    }

    public SSPInfo(int sspStatisticType, int sourceId, int sspId, String searchId, String placementId, String expTag) {
        this.sspStatisticType = sspStatisticType;
        this.sourceId = sourceId;
        this.sspId = sspId;
        this.searchId = searchId;
        this.placementId = placementId;
        this.expTag = expTag;
    }

    /**
     * Builds a new map on each call, so every retry carries a fresh "prt" timestamp. Object-typed
     * fields that are null are dropped by appendParam.
     */
    private Map<String, Object> getParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Dereferenced without a null check, so MediationManager.sUtility must be set before
        // getParams runs.
        IUtility utility = MediationManager.sUtility;
        appendParam(params, "type", sspStatisticType);
        appendParam(params, "s", searchId);
        appendParam(params, "tu", sourceId);
        appendParam(params, "sspid", sspId);
        appendParam(params, "token", utility.getToken());
        // Read through TimeUtility so that a replaced clock implementation also controls this
        // timestamp.
        appendParam(params, "prt", TimeUtility.currentTimeMillis());

        if (!TextUtils.isEmpty(placementId)) {
            appendParam(params, "placementid", placementId);
        }

        // Unlike placementId, an empty expTag is still sent. Only null is skipped, and the value
        // is URI-encoded first.
        if (expTag != null) {
            appendParam(params, "exp_tag", Uri.encode(expTag));
        }

        if (sspStatisticType == SSP_STAT_TYPE_ED) {
            appendParam(params, "ch", utility.getAppId());
            appendParam(params, "v", utility.getVersionCode());//app version code
            appendParam(params, "nt", Utility.getNetworkClassName(MediationManager.sHostContext));
            appendParam(params, "mnc", Utility.getMncSim(MediationManager.sHostContext));
            // Raw offset in whole hours, truncated by integer division and ignoring daylight
            // saving. For example, +5:30 is 19800000 ms / 3600000, which gives 5.
            appendParam(params, "tz", TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60));
            appendParam(params, "le", Utility.getLocale(MediationManager.sHostContext));

            if(MediationManager.sGoogleAdIdProvider != null) {
                String googleAdId = MediationManager.sGoogleAdIdProvider.getGoogleAdId();
                if(!TextUtils.isEmpty(googleAdId)) {
                    appendParam(params, "gaid", googleAdId);
                }
            }

            appendParam(params, "osv", Build.VERSION.RELEASE);

            if(!TextUtils.isEmpty(Build.MODEL)) {
                // Encodes the bytes of the model string in the platform default charset.
                appendParam(params, "di", Base64.encode(Build.MODEL.getBytes()));//device information
            }

            if(!TextUtils.isEmpty(Build.MANUFACTURER)) {
                appendParam(params, "mf", Base64.encode(Build.MANUFACTURER.getBytes()));//manufacturer
            }
        }

        if(sspStatisticType == SSP_STAT_TYPE_ED){
            if(!TextUtils.isEmpty(title)) {
                appendParam(params, "title", Base64.encode(title.getBytes()));
            }

            if(!TextUtils.isEmpty(description)) {
                appendParam(params,
                        "desc", Base64.encode(description.getBytes()));
            }

            appendParam(params, "edtype", edType);
            appendParam(params, "pc", simulatedClick ? 1 : 0);
        }

        if(sspStatisticType == SSP_STAT_TYPE_CLICK) {
            appendParam(params, "clktype", clickType);
        }

        return params;
    }

    /**
     * Primitive arguments are autoboxed and are never null, so only String values can be skipped
     * here.
     */
    private void appendParam(HashMap<String, Object> params, String key, Object value) {
        if (value != null)
            params.put(key, value);
    }

    public void sendSSP() {
        SendSSPTask sendSSPTask = new SendSSPTask();
        // Runs on Utility.executorService_3 instead of AsyncTask's default serial executor.
        sendSSPTask.executeOnExecutor(Utility.executorService_3, this);
    }

    private class SendSSPTask extends AsyncTask<SSPInfo, Void, Void> {

        @Override
        protected Void doInBackground(SSPInfo... params) {

            // Before MediationManager is initialized, nothing is sent and nothing is recorded.
            if (MediationManager.sInitialized) {
                SSPInfo info = params[0];
                if (MediationManager.sDebugMode) {
                    MediationLog.w(new MediationSourceInfo(info.sourceId), "send ssp " + info.getParams());
                }

                // Stays 0 when every attempt throws or returns no response. It is not reset
                // between attempts, so a failed later attempt keeps the previous attempt's code.
                int result = 0;
                // up to three attempts, three seconds apart, until the server answers 200
                for (int i = 0; i < 3; i++) {
                    try {
                        Response r = OkHttpProcessor.getInstance().getSync(HttpCmd.SSP_STAT.getUrl(), info.getParams());
                        if (r != null) {
                            result = r.code();
                            // Closing the response releases its connection. Only the status code
                            // is used.
                            r.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A 200 ends the loop before the sleep. An event that never succeeds makes
                    // three requests and sleeps three times, holding the executor thread for at
                    // least nine seconds.
                    if (result == HttpURLConnection.HTTP_OK) {
                        break;
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Receives the last status code seen, where 0 means no response was obtained.
                recordStatResult(result, info.sourceId, info.placementId, info.sspStatisticType, info.sspId);
            }
            return null;
        }

        /**
         * Records nothing when no data collector is registered. The placement value may be null.
         */
        private void recordStatResult(int result, int sourceId, String placementId, int sspStatType, int sspId) {
            if (MediationManager.sDataCollect != null) {
                HashMap<String, Object> info = new HashMap<String, Object>();
                info.put("ad_space", sourceId);
                info.put("placement", placementId);
                info.put("ssp_id", sspId);
                info.put("type", sspStatType);
                info.put("result", result);

                MediationManager.sDataCollect.recordData("DVC_STAT_RESULT", info);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }
}
