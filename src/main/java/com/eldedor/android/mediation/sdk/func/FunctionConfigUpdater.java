/*
 * Fetches, caches and persists a per-ad-space function configuration from a remote endpoint.
 * getSavedFunctionConfig supplies the current config: from the in-memory map, or on first use from
 * the stored string, falling back to a backup string. updateFunctionConfig starts from that config
 * and skips any request while the last success is within the config's interval. Otherwise it asks
 * the update helper, sends an HTTP request and, on a good response, parses and stores the new
 * config and applies any switch changes. It also tracks request times and consecutive failure
 * counts in the settings and reports telemetry for each attempt.
 */
package com.eldedor.android.mediation.sdk.func;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.eldedor.android.mediation.api.IMaterialSettings;
import com.eldedor.android.mediation.http.HttpCmd;
import com.eldedor.android.mediation.http.OkHttpProcessor;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;
import com.eldedor.android.mediation.sdk.switches.SwitchUpdater;
import com.eldedor.android.mediation.utility.MediationLog;
import com.eldedor.android.mediation.utility.TimeUtility;
import com.eldedor.android.mediation.utility.Utility;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionConfigUpdater {
    /**
     * Per-ad-space configs filled lazily by getSavedFunctionConfig and replaced only after a
     * successful parse in updateFunctionConfig; getConfigMap hands out this same map, so changes
     * made through it change what both methods return.
     */
    private ConcurrentHashMap<Integer, FunctionConfig> mFunctionConfigMap = new ConcurrentHashMap<>();

    private FunctionConfigUpdateHelper mUpdateHelper;
    private IMaterialSettings mAdSettings;

    public FunctionConfigUpdater(IMaterialSettings adSettings) {
        mAdSettings = adSettings;
        mUpdateHelper = new FunctionConfigUpdateHelper(adSettings);
        // The auto updater is given this instance but is not kept in a field here.
        new FunctionConfigAutoUpdater(MediationManager.sHostContext, this);
    }

    /**
     * Returns the cached config unchanged when throttled or when the helper declines. After a
     * request it returns a new object: the parsed response on success, or otherwise a copy holding
     * only the old functionConfig and referrer, with other fields at their FunctionConfig
     * defaults.
     */
    @NonNull
    public FunctionConfig updateFunctionConfig(int adSpace) {
        FunctionConfig oldFunctionConfig = getSavedFunctionConfig(adSpace);

        long lastUpdateTime = mAdSettings.getFunctionConfigUpdateTime(adSpace);
        long updateInterval = oldFunctionConfig.nextRequestInterval;
        long current = TimeUtility.currentTimeMillis();

        // nextRequestInterval is in seconds and the times are in milliseconds. Example: interval
        // 3600, last success at T, call at T+1800000 gives 1800000 < 3600000, so no request is
        // made.
        if (current - lastUpdateTime < updateInterval * 1000) {
            if (MediationManager.sDebugMode) {
                MediationLog.i(new MediationSourceInfo(adSpace), "close to last successful update, return old function config");
            }
        } else if (mUpdateHelper.needUpdate(adSpace)) {
            // Records when a request was attempted; the update time read above changes only in
            // recordRequestSuccess.
            mAdSettings.setFunctionConfigLastRequestTime(adSpace, current);
            FunctionConfig newConfig = new FunctionConfig();
            // Carrying these two fields over means a failed or 304 request still returns the
            // previous info and referrer.
            newConfig.functionConfig = oldFunctionConfig.functionConfig;
            newConfig.referrer = oldFunctionConfig.referrer;

            HashMap<String, Object> params = new HashMap<>();
            params.put("ad_space_id", adSpace);
            if(!TextUtils.isEmpty(oldFunctionConfig.transBack)) {
                params.put("trans_back", oldFunctionConfig.transBack);
            }
            String countryCode = Utility.getCountryCode(MediationManager.sHostContext);
            if (!TextUtils.isEmpty(countryCode)) {
                params.put("country_code", countryCode);
            }
            String mcc = null;
            String mccMnc = Utility.getMncSim(MediationManager.sHostContext);
            // MCC is the first three digits of the MCC+MNC string; for example "46001" gives
            // "460". Strings shorter than five characters send no mcc.
            if (!TextUtils.isEmpty(mccMnc) && mccMnc.length() >= 5) {
                mcc = mccMnc.substring(0, 3);
                params.put("mcc", mcc);
            }
            String lc = Utility.getLocale(MediationManager.sHostContext);
            if (!TextUtils.isEmpty(lc)) {
                params.put("locale", lc);
            }
            params.put("app_version", MediationManager.sUtility.getVersionCode());
            params.put("hades_version", MediationManager.sUtility.getHadesVersionCode());
            Utility.appendDevPatternParams(MediationManager.sHostContext, params);

            long requestStartTime = System.currentTimeMillis();
            Response response = null;
            try {
                response = doConfigRequest(params);
            } catch (Exception e) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("ad_space", adSpace);
                map.put("exception", e.getClass().getSimpleName());
                if (MediationManager.getInstance().isInternalSpace(adSpace)) {
                    MediationManager.sDataCollect.recordInternalData("FUNCTION_CONFIG_UPDATE_EXCEPTION", map);
                } else {
                    MediationManager.sDataCollect.recordData("FUNCTION_CONFIG_UPDATE_EXCEPTION", map);
                }
            }
            long duration = System.currentTimeMillis() - requestStartTime;

            // Stays 0 when there is no response or the body cannot be read or parsed, so the
            // telemetry block treats the attempt as failed.
            int resultCode = 0;
            int errorCode = 0;
            if (response != null) {
                resultCode = response.code();
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    try {
                        String responseString = response.body().string();
                        JSONObject newConfigObj = new JSONObject(responseString);
                        // An HTTP 200 can still carry a server error; a non-zero error_code
                        // replaces resultCode, so the reported http_code holds that error code.
                        errorCode = newConfigObj.optInt("error_code", 0);
                        if (errorCode == 0) {
                            newConfig.parse(responseString);
                            // The raw response is stored so getSavedFunctionConfig can parse it
                            // again after the in-memory map is lost.
                            mAdSettings.setFunctionConfig(adSpace, responseString);

                            // 检验switches
                            checkSwitchUpdate(newConfig.switchConfig);

                            if (MediationManager.sDebugMode) {
                                MediationLog.w("[" + adSpace + "]" + " updated info: " + newConfig.functionConfig);
                                MediationLog.w("[" + adSpace + "]" + " updated referrer: " + newConfig.referrer);
                                MediationLog.w("[" + adSpace + "]" + " updated interval: " + newConfig.nextRequestInterval);
                            }
                            // About one successful update in a hundred also reports the whole
                            // response as a sample.
                            if (new Random().nextInt(100) == 0) {
                                HashMap<String, Object> sampleMap = new HashMap<>();
                                sampleMap.put("ad_space", adSpace);
                                sampleMap.put("config_type", "func_config");
                                if (!TextUtils.isEmpty(mcc)) {
                                    sampleMap.put("mcc", mcc);
                                }
                                if (!TextUtils.isEmpty(countryCode)) {
                                    sampleMap.put("country_code", countryCode);
                                }
                                sampleMap.put("config", responseString);
                                if (MediationManager.getInstance().isInternalSpace(adSpace)) {
                                    MediationManager.sDataCollect.recordInternalData("CONFIG_SAMPLE", sampleMap);
                                } else {
                                    MediationManager.sDataCollect.recordData("CONFIG_SAMPLE", sampleMap);
                                }
                            }
                            recordRequestSuccess(adSpace);

                            // This is the only place an update changes the cached entry; failures
                            // and 304 keep the old one in the map.
                            mFunctionConfigMap.put(adSpace, newConfig); // 新配置替换旧配置。
                        } else {
                            resultCode = errorCode;
                            recordRequestFailure(adSpace);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any read, JSON or parse error is counted as a failure and reported with
                        // result code 0.
                        resultCode = 0;
                        recordRequestFailure(adSpace);
                    }
                } else if (resultCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // 304 counts as success: it resets the failure count and restarts the throttle
                    // window, but the returned object is the partial copy, not the cached config.
                    recordRequestSuccess(adSpace);
                } else {
                    recordRequestFailure(adSpace);
                }
                // Closed only after the body has been read in the 200 branch.
                response.close();
            } else {
                recordRequestFailure(adSpace);
            }

            if (MediationManager.sDebugMode) {
                MediationLog.w("[" + adSpace + "]" + " request result: " + resultCode + ", error code: " + errorCode);
            }
            HashMap<String, Object> dataMap = new HashMap<>();
            if (resultCode == HttpURLConnection.HTTP_OK && errorCode == 0) {
                // 只有在服务端时间戳比本地保存的更新时才进行更新。
                if (newConfig.versionTimestamp > 0 && newConfig.versionTimestamp > MediationManager.sSettings.getFunctionConfigVersionTimestamp(adSpace)) {
                    MediationManager.sSettings.setFunctionConfigVersionTimestamp(adSpace, newConfig.versionTimestamp);
                    MediationManager.sSettings.setFunctionConfigUpdateServerTimestamp(adSpace, newConfig.timestamp);
                }
                if (newConfig.configTimestamp > 0 && newConfig.configTimestamp > MediationManager.sSettings.getFunctionConfigConfigTimestamp(adSpace)) {
                    MediationManager.sSettings.setFunctionConfigConfigTimestamp(adSpace, newConfig.configTimestamp);
                    MediationManager.sSettings.setFunctionConfigUpdateServerTimestamp(adSpace, newConfig.timestamp);
                }
                dataMap.put("result", true);
            } else if (resultCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                dataMap.put("result", true);
            } else {
                dataMap.put("result", false);
            }
            // After a failed request these fields are the FunctionConfig defaults, not the old
            // config's values.
            dataMap.put("update_timestamp", newConfig.timestamp);
            dataMap.put("first_update_timestamp", MediationManager.sSettings.getFunctionConfigUpdateServerTimestamp(adSpace));
            dataMap.put("version_timestamp", newConfig.versionTimestamp);
            dataMap.put("config_timestamp", newConfig.configTimestamp);
            dataMap.put("activate_timestamp", newConfig.activateTimestamp);
            dataMap.put("last_app_version", MediationManager.sSettings.getLastVersionCode());
            dataMap.put("current_app_version", MediationManager.sSettings.getCurrentVersionCode());
            dataMap.put("ad_space", adSpace);
            dataMap.put("config_type", "func_config");
            dataMap.put("http_code", resultCode);
            dataMap.put("error_code", errorCode);
            dataMap.put("duration", duration);
            if (MediationManager.getInstance().isInternalSpace(adSpace)) {
                MediationManager.sDataCollect.recordInternalData("CONFIG_REQUEST_HADES", dataMap);
            } else {
                MediationManager.sDataCollect.recordData("CONFIG_REQUEST_HADES", dataMap);
            }

            // The caller gets the new object even when the request failed.
            oldFunctionConfig = newConfig;
        }

        return oldFunctionConfig;
    }

    /**
     * Resets the consecutive failure count and sets the time the throttle check compares against.
     */
    private void recordRequestSuccess(int adSpace) {
        long timestamp = TimeUtility.currentTimeMillis();
        mAdSettings.setFunctionConfigUpdateTime(adSpace, timestamp);
        mAdSettings.setFunctionConfigRequestTimes(adSpace, 0);
    }

    /**
     * Failures leave the update time untouched, so the interval throttle does not delay the next
     * retry; only the count grows.
     */
    private void recordRequestFailure(int adSpace) {
        // 只记录失败次数。
        int requestRetryTimes = mAdSettings.getFunctionConfigRequestTimes(adSpace);
        mAdSettings.setFunctionConfigRequestTimes(adSpace, requestRetryTimes + 1);
    }

    /*package*/ Response doConfigRequest(HashMap<String, Object> params) throws Exception {
        params.put("enc", true);
        return OkHttpProcessor.getInstance().getSync(HttpCmd.GET_FUNCTION_CONFIG.getUrl(), params);
    }

    public IMaterialSettings getAdSettings() {
        return mAdSettings;
    }

    /**
     * Lookup order: memory, then the primary stored string, then the backup. The backup status is
     * reported whenever the primary is empty, even if the backup is empty too.
     */
    public FunctionConfig getSavedFunctionConfig(int adSpace) {
        if (mFunctionConfigMap.containsKey(adSpace)) {
            return mFunctionConfigMap.get(adSpace);
        }
        FunctionConfig ret = new FunctionConfig();
        String configString = mAdSettings.getFunctionConfig(adSpace);
        String configStringBackup = mAdSettings.getBackupFunctionConfig(adSpace);
        if (TextUtils.isEmpty(configString)) {
            configString = configStringBackup;
            recordConfigStatus("backup_func_config", adSpace);
        }
        if (!TextUtils.isEmpty(configString)) {
            // With both strings empty, ret stays a default FunctionConfig.
            ret.parse(configString);
        }
        // Even an empty default is cached, so later calls skip the stored settings until an update
        // replaces the entry.
        mFunctionConfigMap.put(adSpace, ret);
        return ret;
    }

    private void recordConfigStatus(String configStatus, int adSpace) {
        HashMap<String, Object> configStatusMap = new HashMap<>();
        configStatusMap.put("config_status", configStatus);
        configStatusMap.put("ad_space", adSpace);
        if (MediationManager.getInstance().isInternalSpace(adSpace)) {
            MediationManager.sDataCollect.recordInternalData("CONFIG_SAVE_FUNC_HADES", configStatusMap);
        } else {
            MediationManager.sDataCollect.recordData("CONFIG_SAVE_FUNC_HADES", configStatusMap);
        }
    }

    /**
     * Package-private access to the live cache map, not a copy.
     */
    ConcurrentHashMap<Integer, FunctionConfig> getConfigMap() {
        return mFunctionConfigMap;
    }

    /**
     * Parses the switch list as a JSON array and lets SwitchUpdater split the changes into enabled
     * and disabled ids. Listeners are then told on the main looper, enabled ids first. Malformed
     * JSON is ignored and changes nothing here.
     */
    private void checkSwitchUpdate(String switchConfig) {
        if (!TextUtils.isEmpty(switchConfig)) {
            try {
                final JSONArray switchList = new JSONArray(switchConfig);
                final List<Integer> enabledSwitches = new ArrayList<>();
                final List<Integer> disabledSwitches = new ArrayList<>();
                SwitchUpdater.updateSwitches(switchList, null, enabledSwitches, disabledSwitches);

                // Without a host context the switch changes still go through updateSwitches above,
                // but no onSwitchOn or onSwitchOff calls are made.
                if ((enabledSwitches.size() > 0 || disabledSwitches.size() > 0) && MediationManager.sHostContext != null) {
                    Handler handler = new Handler(MediationManager.sHostContext.getMainLooper());
                    // The lists are final so the Runnable can read them after this method returns.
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
}
