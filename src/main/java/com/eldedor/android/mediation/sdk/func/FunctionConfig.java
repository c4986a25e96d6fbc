/*
 * Parses one JSON response body into function-config fields. Timestamps, trans_back and
 * next_request_interval come from the outer object. When enc is true, info_list and switch_list
 * come from the JSON produced by passing its data string to CoreHelper.decrtptResult; otherwise
 * they come from the outer object.
 */
package com.eldedor.android.mediation.sdk.func;

import android.text.TextUtils;

import com.daltedex.tark.core.CoreHelper;
import com.eldedor.android.mediation.api.IFunctionConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionConfig implements IFunctionConfig {

    public String functionConfig;
    public String switchConfig;
    public String referrer;
    public String transBack;
    public long timestamp;
    public long versionTimestamp;
    public long activateTimestamp;
    public long nextRequestInterval = 3 * 60 * 60;

    public long configTimestamp;

    public String getFunctionConfig() {
        return functionConfig;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getVersion() {
        return transBack;
    }

    public void parse(String adFunctionBody) {
        // Cleared first, so a failed or partial parse leaves them null; timestamps and
        // nextRequestInterval are not cleared and keep earlier values if the body is not JSON.
        referrer = null;
        functionConfig = null;
        switchConfig = null;

        try {
            JSONObject result = new JSONObject(adFunctionBody);
            boolean encrypted = result.optBoolean("enc", false);
            timestamp = result.optLong("timestamp", 0);
            versionTimestamp = result.optLong("version_timestamp", 0);
            configTimestamp = result.optLong("config_timestamp", 0);
            activateTimestamp = result.optLong("activate_timestamp", 0);
            // info and switch lists come from the decrypted payload when encrypted
            JSONObject dataJson = result;
            if (encrypted) {
                String data = result.getString("data");
                data = CoreHelper.decrtptResult(data);
                dataJson = new JSONObject(data);
            }
            // This reads activate_time from the data object, separate from the activate_timestamp
            // field set above; info_list is kept only when activate_time is missing or not
            // positive.
            long activateTimestamp = dataJson.optLong("activate_time", 0 );
            if( dataJson.has("info_list") && activateTimestamp <= 0 ){
                functionConfig = dataJson.getJSONArray("info_list").toString();
            }


            if (dataJson.has("switch_list")) {
                switchConfig = dataJson.getJSONArray("switch_list").toString();
            }
            transBack = result.optString("trans_back");

            // trans_back must itself be JSON; if not, the catch is reached with functionConfig and
            // switchConfig already set and nextRequestInterval unchanged.
            if (!TextUtils.isEmpty(transBack)) {
                JSONObject transBackJson = new JSONObject(transBack);
                referrer = transBackJson.optString("referrer");
            }
            nextRequestInterval = result.optLong("next_request_interval", nextRequestInterval);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
