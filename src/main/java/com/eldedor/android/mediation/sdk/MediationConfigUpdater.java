/*
 * Fetches the ad configuration for one mediation space and records each fetch as an analytics
 * event. update runs an AsyncTask. Its background step builds the request parameters from the
 * device, the cached config and the stored function config. Its post-execute step, on the main
 * thread, starts the HTTP GET through doConfigRequest. The response callback hands the body to the
 * MediationSource, moves the stored version and config timestamps forward only when the new ones
 * are newer, applies switch changes on the main looper, and now and then samples the whole config;
 * the mcc and countryCode fields set in the background step are read again when sampling.
 */
package com.eldedor.android.mediation.sdk;

import static com.eldedor.android.mediation.sdk.MediationManager.sDataCollect;
import static com.eldedor.android.mediation.sdk.MediationManager.sHostContext;
import static com.eldedor.android.mediation.sdk.MediationManager.sSettings;
import static com.eldedor.android.mediation.sdk.MediationManager.sUtility;
import static com.eldedor.android.mediation.utility.TestMediationConfig.sSkipConfigUpdating;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.daltedex.tark.core.CoreHelper;
import com.google.gson.Gson;
import com.eldedor.android.mediation.api.IMaterialSettings;
import com.eldedor.android.mediation.http.HttpCmd;
import com.eldedor.android.mediation.http.MediationConfigResponseData;
import com.eldedor.android.mediation.http.OkHttpCallBack;
import com.eldedor.android.mediation.http.OkHttpProcessor;
import com.eldedor.android.mediation.sdk.func.FunctionConfigUpdater;
import com.eldedor.android.mediation.sdk.switches.SwitchUpdater;
import com.eldedor.android.mediation.utility.Utility;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MediationConfigUpdater {

    /**
     * Receives every outcome of a fetch through onConfigUpdated, onConfigNotChanged or
     * onConfigError, and supplies the space id, the internal flag and the config id used here.
     */
    MediationSource source;
    /**
     * Set by the background step and read later by the sampling code; mcc is only assigned when
     * the SIM string has at least five characters, so a run that fails that check keeps the
     * earlier value.
     */
    private String mcc;
    private String countryCode;
    FunctionConfigUpdater functionConfigUpdater;

    MediationConfigUpdater(MediationSource source, FunctionConfigUpdater functionConfigUpdater) {
        this.source = source;
        this.functionConfigUpdater = functionConfigUpdater;
    }

    /**
     * Each call starts a new AsyncTask, so overlapping calls send separate requests.
     */
    public void update() {
        AdConfigUpdateTask task = new AdConfigUpdateTask();
        task.execute();
    }

    void doConfigRequest(HashMap<String, Object> requestParams){
        // Taken before the request so every recorded result, success or failure, reports the time
        // elapsed in its duration field.
        final long requestStartTime = System.currentTimeMillis();
        // Added to the caller's map here, after parameter gathering, so every request sent through
        // this method carries it.
        requestParams.put("enc", true);
        OkHttpProcessor.getInstance().get(HttpCmd.GET_ADVERTISE_CONFIG.getUrl(),
                requestParams, new OkHttpCallBack<String>() {
                    @Override
                    public void onError(Exception e) {
                        // Transport failure with no HTTP status, so the result is recorded with
                        // http code 0.
                        source.onConfigError();
                        e.printStackTrace();
                        recordRequestResult(false, 0, 0, requestStartTime);
                    }

                    @Override
                    public void onResponse(int ret, String response) {
                        // Only a 200 with a body is parsed; a 200 with a null body drops to the
                        // failure branch below because its code is not 304.
                        if (ret == HttpURLConnection.HTTP_OK && response != null) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int errorCode = object.optInt("error_code", 0);
                                // A missing error_code is read as 0 and counts as success.
                                if (errorCode == 0) {
                                    source.onConfigUpdated(response);
                                    int adSpace = source.mSourceInfo.mediationSpace;
                                    // Each timestamp defaults to 0 when the response lacks it.
                                    long updateTimestampFromServer = object.optLong("timestamp", 0);
                                    long versionTimestamp = object.optLong("version_timestamp", 0);
                                    long configTimestamp = object.optLong("config_timestamp", 0);
                                    long activateTimestamp = object.optLong("activate_timestamp", 0);

                                    // Stored timestamps only move forward: with 100 stored and 150
                                    // received, 150 is saved, and with 150 stored and 100 received
                                    // nothing changes; 0 or an absent value never overwrites. The
                                    // server update timestamp is saved together with whichever
                                    // value moved forward.
                                    if (versionTimestamp > 0 && versionTimestamp > sSettings.getMediationConfigVersionTimestamp(adSpace)) {
                                        sSettings.setMediationConfigVersionTimestamp(adSpace, versionTimestamp);
                                        sSettings.setMediationConfigUpdateServerTimestamp(adSpace, updateTimestampFromServer);
                                    }
                                    if (configTimestamp > 0 && configTimestamp > sSettings.getMediationConfigConfigTimestamp(adSpace)) {
                                        sSettings.setMediationConfigConfigTimestamp(adSpace, configTimestamp);
                                        sSettings.setMediationConfigUpdateServerTimestamp(adSpace, updateTimestampFromServer);
                                    }

                                    // first_update_timestamp is the stored server timestamp after
                                    // the checks above, which is this response's value only if one
                                    // of the two timestamps moved forward.
                                    recordRequestResult(true, 0, ret, requestStartTime,
                                            updateTimestampFromServer, sSettings.getMediationConfigUpdateServerTimestamp(adSpace),
                                            versionTimestamp, configTimestamp, activateTimestamp);
                                    // Switch changes are read from the same raw body after the
                                    // source has taken it.
                                    checkSwitchUpdate(response);
                                    // sample config
                                    if (new Random().nextInt(100) == 0) {
                                        HashMap<String, Object> sampleMap = new HashMap<>();
                                        sampleMap.put("ad_space", source.mSourceInfo.mediationSpace);
                                        sampleMap.put("config_type", "ad_config");
                                        if (!TextUtils.isEmpty(mcc)) {
                                            sampleMap.put("mcc", mcc);
                                        }
                                        if (!TextUtils.isEmpty(countryCode)) {
                                            sampleMap.put("country_code", countryCode);
                                        }
                                        sampleMap.put("config", response);
                                        // Internal sources report through recordInternalData and
                                        // others through recordData, the same split used in
                                        // recordRequestResult.
                                        if (source.mSourceInfo.internal) {
                                            sDataCollect.recordInternalData("CONFIG_SAMPLE", sampleMap);
                                        } else {
                                            sDataCollect.recordData("CONFIG_SAMPLE", sampleMap);
                                        }
                                    }
                                } else {
                                    source.onConfigError();
                                    recordRequestResult(false, errorCode, ret, requestStartTime);
                                }
                            } catch (JSONException e) {
                                // Malformed JSON in a 200 body is treated as a failure that
                                // records the HTTP code with error code 0.
                                source.onConfigError();
                                recordRequestResult(false, 0, ret, requestStartTime);
                            }
                        } else if (ret != HttpURLConnection.HTTP_NOT_MODIFIED) {
                            source.onConfigError();
                            recordRequestResult(false, 0, ret, requestStartTime);
                        } else {
                            // 304 means the server copy has not changed, so the source keeps its
                            // config and the request still counts as a success.
                            source.onConfigNotChanged();
                            recordRequestResult(true, 0, ret, requestStartTime);
                        }
                    }
                });
    }

    /**
     * Short form for outcomes with no parsed body, so all five timestamp fields are logged as 0.
     */
    private void recordRequestResult(boolean result, int errorCode, int httpCode, long requestStartTime) {
        recordRequestResult(result, errorCode, httpCode, requestStartTime, 0, 0, 0, 0, 0);
    }

    /**
     * Builds one CONFIG_REQUEST_HADES event per request. Duration is computed at record time, so
     * on success it also includes onConfigUpdated and the timestamp updates.
     */
    private void recordRequestResult(boolean result, int errorCode, int httpCode, long requestStartTime,
                                     long updateTimestamp, long firstUpdateTimestamp,
                                     long versionTimestamp, long configTimestamp, long activateTimestamp) {
        HashMap<String, Object> dataMap = new HashMap<>();
        dataMap.put("update_timestamp", updateTimestamp);
        dataMap.put("first_update_timestamp", firstUpdateTimestamp);
        dataMap.put("version_timestamp", versionTimestamp);
        dataMap.put("config_timestamp", configTimestamp);
        dataMap.put("activate_timestamp", activateTimestamp);
        dataMap.put("last_app_version", sSettings.getLastVersionCode());
        dataMap.put("current_app_version", sSettings.getCurrentVersionCode());

        dataMap.put("ad_space", source.mSourceInfo.mediationSpace);
        dataMap.put("config_type", "ad_config");
        dataMap.put("result", result);
        dataMap.put("http_code", httpCode);
        dataMap.put("error_code", errorCode);
        dataMap.put("duration", System.currentTimeMillis() - requestStartTime);
        if (source.mSourceInfo.internal) {
            sDataCollect.recordInternalData("CONFIG_REQUEST_HADES", dataMap);
        } else {
            sDataCollect.recordData("CONFIG_REQUEST_HADES", dataMap);
        }
    }

    /**
     * Runs the device and settings lookups off the main thread and returns the map, so
     * onPostExecute can start the request on the main thread.
     */
    private class AdConfigUpdateTask extends AsyncTask<Object, Object, HashMap<String, Object>> {
        @Override
        protected HashMap<String, Object> doInBackground(Object... params) {
            int adSpace = source.mSourceInfo.mediationSpace;
            HashMap<String, Object> requestParams = new HashMap<>();
            requestParams.put("ad_space_id", adSpace);

            // Overwrites the shared field on each run; an empty result is stored but not sent.
            countryCode = Utility.getCountryCode(sHostContext);
            if (!TextUtils.isEmpty(countryCode)) {
                requestParams.put("country_code", countryCode);
            }
            String mncSim = Utility.getMncSim(sHostContext);
            // Values shorter than five characters are skipped, so substring(0, 3) cannot throw;
            // only the first three characters are kept, so "12345" gives "123".
            if (!TextUtils.isEmpty(mncSim) && mncSim.length() >= 5) {
                mcc = mncSim.substring(0, 3);
                requestParams.put("mcc", mcc);
            }

            MediationConfigResponseData response = null;
            String responseString = getConfigSettings().getMediationConfig(adSpace);
            // An empty cache leaves response null, and a Gson failure is caught and also leaves it
            // null, so no trans_back is sent.
            if (!TextUtils.isEmpty(responseString)) {
                try {
                    response = new Gson().fromJson(responseString, MediationConfigResponseData.class);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            int currentFunctionConfigId = getConfigId(source.mSourceInfo.mediationSpace);
            // The cached trans_back is echoed only when there is no function config id or the
            // source's config id equals it; with function config id 7 and source id 5 it is
            // dropped.
            if (response != null && response.trans_back != null
                    && (currentFunctionConfigId == 0 || source.mConfigId == currentFunctionConfigId)) {
                requestParams.put("trans_back", response.trans_back);
            }
            // 0 means no usable function config, so ad_config_id is left out.
            if (currentFunctionConfigId > 0) {
                requestParams.put("ad_config_id", currentFunctionConfigId);
            }

            JSONArray supportedLoader = source.getSupportedLoader();
            requestParams.put("support_ad_platform", supportedLoader);
            Utility.appendDevPatternParams(sHostContext, requestParams);
            requestParams.put("pc", source.mSourceInfo.simulateClickEnabled ? 1 : 0);
            requestParams.put("nt", Utility.getNetworkClassName(sHostContext));
            // Raw offset in whole hours, ignoring daylight time and truncated toward zero:
            // 19800000 ms gives 5 and -18000000 ms gives -5.
            requestParams.put("tz", TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));
            requestParams.put("app_version", sUtility.getVersionCode());
            requestParams.put("hades_version", sUtility.getHadesVersionCode());
            return requestParams;
        }

        /**
         * Called on the main thread once the parameters are ready.
         */
        @Override
        protected void onPostExecute(HashMap<String, Object> requestParams) {
            doConfigRequest(requestParams);
        }
    }

    public boolean skipConfigUpdating() {
        return sSkipConfigUpdating;
    }

    public IMaterialSettings getConfigSettings(){
        return sSettings;
    }

    /**
     *  每次拉取广告配置时 要传入function config id
     * **/
    public int getConfigId(int adSpace) {
        // getInt throws when ad_config_id is absent or not numeric; the catch then returns 0, as
        // it does for an empty or malformed function config.
        int ret = 0;
        String functionConfig = getConfigSettings().getFunctionConfig(adSpace);
        if (!TextUtils.isEmpty(functionConfig)) {
            try {
                JSONObject object = new JSONObject(functionConfig);
                ret = object.getInt("ad_config_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private void checkSwitchUpdate(String httpResponse) {
        // Called only after a successful parse in doConfigRequest, where the body is already known
        // to be valid JSON.
        if (TextUtils.isEmpty(httpResponse)) {
            return;
        }
        try {
            JSONObject switchRespObj = new JSONObject(httpResponse);
            JSONArray switchArray;
            // When enc is set, the switch list sits inside the decrypted data field, and an empty
            // data field gives a null array; otherwise switch_list is read from the top level.
            if (switchRespObj.optBoolean("enc", false)) {
                String encryptData = switchRespObj.optString("data");
                if (TextUtils.isEmpty(encryptData)) {
                    switchArray = null;
                } else {
                    String decryptData = CoreHelper.decrtptResult(encryptData);
                    JSONObject decryptObj = new JSONObject(decryptData);
                    switchArray = decryptObj.optJSONArray("switch_list");
                }
            } else {
                switchArray = switchRespObj.optJSONArray("switch_list");
            }
            final List<Integer> enabledSwitches = new ArrayList<>();
            final List<Integer> disabledSwitches = new ArrayList<>();
            // The outcome is read only through the two lists passed in, which start empty for each
            // response.
            SwitchUpdater.updateSwitches(switchArray, null, enabledSwitches, disabledSwitches);
            // Changes are posted to the main looper so MediationManager receives them on the main
            // thread, enabled ids before disabled ones. Nothing is posted when both lists are
            // empty or there is no host context.
            if ((enabledSwitches.size() > 0 || disabledSwitches.size() > 0) && sHostContext != null) {
                Handler handler = new Handler(sHostContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int switchId : enabledSwitches) {
                            MediationManager.getInstance().onSwitchOn(switchId);
                        }
                        for (int switchId : disabledSwitches) {
                            MediationManager.getInstance().onSwitchOff(switchId);
                        }
                    }
                });
            }
        } catch (JSONException e) {
        }
    }
}
