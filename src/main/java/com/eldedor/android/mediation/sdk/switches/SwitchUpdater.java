/*
 * Fetches on/off states for the registered switch ids from a server and stores them in
 * MediationManager.sSettings. update() starts a fetch only when three hours have passed since the
 * last recorded success, and only after a random delay. forceUpdate() starts one at once. Both run
 * a SwitchUpdateTask on one shared single-thread executor, so fetches never overlap. The task
 * builds the request, parses the reply (decrypting it when marked), applies it through
 * updateSwitches and records report data, then on the main thread tells MediationManager of each
 * switch that turned on or off.
 */
package com.eldedor.android.mediation.sdk.switches;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.daltedex.tark.core.CoreHelper;
import com.eldedor.android.mediation.http.HttpCmd;
import com.eldedor.android.mediation.http.OkHttpProcessor;
import com.eldedor.android.mediation.sdk.MediationManager;
import com.eldedor.android.mediation.utility.MaterialSettings;
import com.eldedor.android.mediation.utility.MediationLog;
import com.eldedor.android.mediation.utility.TimeUtility;
import com.eldedor.android.mediation.utility.Utility;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchUpdater {
    // 每3小时更新一次，非强制更新时在0-300秒的随机时间后进行
    private static final long SWITCH_UPDATE_INTERVAL = TimeUnit.HOURS.toMillis(3);
    /**
     * One thread shared by every task, so queued fetches run one after another and never write the
     * settings at the same time.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Only successes (200 with error code 0, or 304) move the stored time, so after a failure each
     * later call starts a new fetch; with a stored time of 0 the first call always fetches.
     */
    static void update() {
        long lastUpdateTime = MediationManager.sSettings.getLastSwitchConfigUpdateTime();
        if (TimeUtility.currentTimeMillis() - lastUpdateTime >= SWITCH_UPDATE_INTERVAL) {
            if (MediationManager.sDebugMode) {
                MediationLog.w("starting switch updating...");
            }
            SwitchUpdateTask updateTask = new SwitchUpdateTask();
            // false marks a scheduled update, which waits a random delay and sends the saved
            // trans_back.
            updateTask.executeOnExecutor(executorService, false);
        }
    }

    /**
     * Skips the interval check and the random delay, and leaves trans_back out of the request.
     */
    public static void forceUpdate() {
        SwitchUpdateTask updateTask = new SwitchUpdateTask();
        updateTask.executeOnExecutor(executorService, true);
    }

    /**
     * Called from doUpdate only on a 200 reply with error code 0, or on a 304.
     */
    private static void recordSwitchUpdateSuccess() {
        MediationManager.sSettings.setLastSwitchConfigUpdateTime(TimeUtility.currentTimeMillis());
    }

    /**
     * Writes a switch only when its stored value differs from the entry, so enabledSwitches and
     * disabledSwitches get only ids that changed, while setSwitches gets every id parsed; e.g.
     * stored ON with entry {switch_id:5,status:true} adds 5 to setSwitches only. A null list is
     * not filled, and a null switchList does nothing.
     */
    public static void updateSwitches(JSONArray switchList, List<Integer> setSwitches, List<Integer> enabledSwitches, List<Integer> disabledSwitches) {
        if (switchList != null) {
            for (int i = 0; i < switchList.length(); i++) {
                try {
                    JSONObject switchObj = switchList.getJSONObject(i);
                    int switchId = switchObj.getInt("switch_id");
                    boolean on = switchObj.getBoolean("status");
                    if (on && MediationManager.sSettings.getSwitch(switchId) != MaterialSettings.SWITCH_ON) {
                        MediationManager.sSettings.setSwitch(switchId, MaterialSettings.SWITCH_ON);
                        if (enabledSwitches != null) {
                            enabledSwitches.add(switchId);
                        }
                    } else if (!on && MediationManager.sSettings.getSwitch(switchId) != MaterialSettings.SWITCH_OFF) {
                        MediationManager.sSettings.setSwitch(switchId, MaterialSettings.SWITCH_OFF);
                        if (disabledSwitches != null) {
                            disabledSwitches.add(switchId);
                        }
                    }
                    if (setSwitches != null) {
                        setSwitches.add(switchId);
                    }
                } catch (JSONException e) {
                    // An entry missing either field is skipped before reaching setSwitches, so a
                    // requested id with such an entry is later set to unset by doUpdate.
                    if (MediationManager.sDebugMode) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Lists filled in doInBackground and read in onPostExecute on the main thread; each task is a
     * new instance, so they start empty.
     */
    private static class SwitchUpdateTask extends AsyncTask<Boolean, Object, Object> {
        private static final int RANDOM_UPDATE_DELAY = 300;
        private List<Integer> enabledSwitches = new ArrayList<>();
        private List<Integer> disabledSwitches = new ArrayList<>();

        @Override
        protected String doInBackground(Boolean... params) {
            // params[0] is the boolean passed to executeOnExecutor.
            boolean forceUpdate = params[0];
            if (!forceUpdate) {
                int randomDelay;
                if (MediationManager.sDebugMode) {
                    randomDelay = 1;
                } else {
                    randomDelay = RANDOM_UPDATE_DELAY;
                }
                // nextInt(bound) gives 0 to bound-1, so 0-299 s normally (e.g. 137 becomes 137000
                // ms); in debug nextInt(1) is always 0, so there is no wait.
                int randomSeconds = new Random().nextInt(randomDelay);
                long delayTime = randomSeconds * 1000L;
                try {
                    Thread.sleep(delayTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            doUpdate(forceUpdate);
            return null;
        }

        /**
         * Builds the request from the registered ids and device values, sends it synchronously on
         * the task thread, applies a good reply, and records a CONFIG_REQUEST_HADES entry even
         * when the request fails.
         */
        private void doUpdate(boolean forceUpdate) {
            List<Integer> switchIds = MediationManager.getInstance().getSwitchIds();
            // With no registered ids nothing is sent and no report is recorded.
            if (switchIds.isEmpty()) {
                if (MediationManager.sDebugMode) {
                    MediationLog.e("no switch id registered, update aborted");
                }
                return;
            }
            // build request param
            HashMap<String, Object> requestParams = new HashMap<>();
            // trans_back
            if (!forceUpdate) {
                // The value saved from the last good reply; forced updates never send it.
                String transBack = MediationManager.sSettings.getSwitchTransBack();
                if (!TextUtils.isEmpty(transBack)) {
                    requestParams.put("trans_back", transBack);
                }
            }
            requestParams.put("ad_space_list", switchIds);

            // country code
            String countryCode = Utility.getCountryCode(MediationManager.sHostContext);
            if (!TextUtils.isEmpty(countryCode)) {
                requestParams.put("country_code", countryCode);
            }

            // debug
            requestParams.put("debug", MediationManager.sDebugMode);

            //locale
            String locale = Utility.getLocale(MediationManager.sHostContext);
            if (!TextUtils.isEmpty(locale)) {
                requestParams.put("locale", locale);
            }

            //mcc
            String mcc = Utility.getMncSim(MediationManager.sHostContext);
            // Only the first three characters are sent, e.g. "310260" gives "310"; values of fewer
            // than five characters are not sent.
            if (!TextUtils.isEmpty(mcc) && mcc.length() >= 5) {
                requestParams.put("mcc", mcc.substring(0, 3));
            }

            //app_version
            requestParams.put("app_version", MediationManager.sUtility.getVersionCode());
            requestParams.put("hades_version", MediationManager.sUtility.getHadesVersionCode());

            //加密
            requestParams.put("enc", true);

            // dev pattern
            Utility.appendDevPatternParams(MediationManager.sHostContext, requestParams);

            long requestStartTime = System.currentTimeMillis();
            Response response = null;
            try {
                // Exceptions are swallowed here; response stays null and the run reports result
                // false with http_code 0.
                response = OkHttpProcessor.getInstance().getSync(HttpCmd.GET_SWITCH_CONFIG.getUrl(), requestParams);
            } catch (Exception e) {
                if (MediationManager.sDebugMode) {
                    MediationLog.e("switch update failed with " + e.getClass().getName());
                }
            }
            // Covers only the request, not the random delay.
            long duration = System.currentTimeMillis() - requestStartTime;
            int ret = 0;
            int errorCode = 0;
            long updateTimestampFromServer = 0;
            long versionTimestamp = 0;
            long configTimestamp = 0;
            long activateTimestamp = 0;
            if (response != null) {
                try {
                    String responseData = response.body().string();
                    // A 304 comes with an empty body, so it is parsed as an empty object; a non-JSON
                    // body on any other status throws into the catch below and counts as failed.
                    ret = response.code();
                    JSONObject responseObj = new JSONObject(ret == HttpURLConnection.HTTP_NOT_MODIFIED ? "{}" : responseData);
                    errorCode = responseObj.optInt("error_code", 0);
                    updateTimestampFromServer = responseObj.optLong("timestamp", 0);
                    versionTimestamp = responseObj.optLong("version_timestamp", 0);
                    configTimestamp = responseObj.optLong("config_timestamp", 0);
                    activateTimestamp = responseObj.optLong("activate_timestamp", 0);
                    // Switches change only on HTTP 200 with error_code 0, where an absent
                    // error_code counts as 0.
                    if (ret == HttpURLConnection.HTTP_OK && errorCode == 0) {
                        if (MediationManager.sDebugMode) MediationLog.w("switch updated: " + responseData);
                        boolean encrypt = responseObj.optBoolean("enc", false);
                        JSONArray switchList = null;
                        // With enc true, switch_list comes from the decrypted data string; an
                        // empty data leaves switchList null, so updateSwitches does nothing and
                        // every requested id becomes unset.
                        if (encrypt) {
                            String encryptData = responseObj.optString("data");
                            if (!TextUtils.isEmpty(encryptData)) {
                                JSONObject dataObj = new JSONObject(CoreHelper.decrtptResult(encryptData));
                                switchList = dataObj.optJSONArray("switch_list");
                            }
                        } else {
                            switchList = responseObj.optJSONArray("switch_list");
                        }
                        List<Integer> setSwitches = new ArrayList<>();
                        updateSwitches(switchList, setSwitches, enabledSwitches, disabledSwitches);
                        // 不在响应数据里的switch会被设为未设置状态
                        List<Integer> unsetSwitchIds = new ArrayList<>(switchIds);
                        // Integer lists compare by equals, e.g. requested [1,2,3] minus set [2]
                        // leaves [1,3].
                        unsetSwitchIds.removeAll(setSwitches);
                        for (int unsetSwitchId : unsetSwitchIds) {
                            // Set directly to unset, so these ids are not put in the enabled or
                            // disabled lists and no listener hears of them.
                            MediationManager.sSettings.setSwitch(unsetSwitchId, MaterialSettings.SWITCH_UNSET);
                        }
                        // An empty or absent trans_back keeps the previously saved one.
                        String transBack = responseObj.optString("trans_back");
                        if (!TextUtils.isEmpty(transBack)) {
                            MediationManager.sSettings.setSwitchTransBack(transBack);
                        }
                        recordSwitchUpdateSuccess();
                    } else if (ret == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        recordSwitchUpdateSuccess();
                        if (MediationManager.sDebugMode) {
                            MediationLog.e("switch config unchanged");
                        }
                    } else if (MediationManager.sDebugMode) {
                        MediationLog.e("update switch config failed " + ret);
                    }
                } catch (Exception e) {
                    // Resetting ret makes a parse failure report result false and http_code 0
                    // below, even after a 200.
                    ret = 0;
                    if (MediationManager.sDebugMode) {
                        MediationLog.e("switch response parse exception: " + e.getMessage());
                    }
                }
            } else if (MediationManager.sDebugMode) {
                MediationLog.e("update switch config returns null response");
            }

            HashMap<String, Object> dataMap = new HashMap<>();
            if (ret == HttpURLConnection.HTTP_OK && errorCode == 0) {
                // Timestamps only move forward: each is saved only if positive and greater than
                // the stored one, and the server timestamp is saved with whichever advanced.
                if ((versionTimestamp > 0) && (versionTimestamp > MediationManager.sSettings.getSwitchConfigVersionTimestamp())) {
                    MediationManager.sSettings.setSwitchConfigVersionTimestamp(versionTimestamp);
                    MediationManager.sSettings.setSwitchConfigUpdateServerTimestamp(updateTimestampFromServer);
                }
                if ((configTimestamp > 0) && (configTimestamp > MediationManager.sSettings.getSwitchConfigConfigTimestamp())) {
                    MediationManager.sSettings.setSwitchConfigConfigTimestamp(configTimestamp);
                    MediationManager.sSettings.setSwitchConfigUpdateServerTimestamp(updateTimestampFromServer);
                }
                dataMap.put("result", true);
            } else if (ret == HttpURLConnection.HTTP_NOT_MODIFIED) {
                dataMap.put("result", true);
            } else {
                dataMap.put("result", false);
            }
            // These lists are empty unless a 200 reply changed switches; e.g. [4,9] is sent as
            // "#4#9#".
            dataMap.put("enabled_ad_spaces", joinSwitchIds(enabledSwitches));
            dataMap.put("disabled_ad_spaces", joinSwitchIds(disabledSwitches));
            dataMap.put("update_timestamp", updateTimestampFromServer);
            // Reports the stored server timestamp, which changes only when a version or config
            // timestamp advanced.
            dataMap.put("first_update_timestamp", MediationManager.sSettings.getSwitchConfigUpdateServerTimestamp());
            dataMap.put("version_timestamp", versionTimestamp);
            dataMap.put("config_timestamp", configTimestamp);
            dataMap.put("activate_timestamp", activateTimestamp);
            dataMap.put("last_app_version", MediationManager.sSettings.getLastVersionCode());
            dataMap.put("current_app_version", MediationManager.sSettings.getCurrentVersionCode());
            dataMap.put("req_ad_spaces", joinSwitchIds(switchIds));
            dataMap.put("config_type", "switch_config");
            dataMap.put("http_code", ret);
            dataMap.put("error_code", errorCode);
            dataMap.put("duration", duration);
            MediationManager.sDataCollect.recordInternalData("CONFIG_REQUEST_HADES", dataMap);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Runs on the main thread after doInBackground; listeners hear only of ids whose
            // stored state changed in this run, enabled ones first.
            for (int switchId : enabledSwitches) {
                MediationManager.getInstance().onSwitchOn(switchId);
            }
            for (int switchId : disabledSwitches) {
                MediationManager.getInstance().onSwitchOff(switchId);
            }
        }
    }

    /**
     * Wraps each id in '#': [3,7] gives "#3#7#", an empty list gives "#", and null gives null.
     */
    private static String joinSwitchIds(List<Integer> switchIds) {
        if (switchIds == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        for (int s : switchIds) {
            sb.append(s);
            sb.append("#");
        }
        return sb.toString();
    }
}
