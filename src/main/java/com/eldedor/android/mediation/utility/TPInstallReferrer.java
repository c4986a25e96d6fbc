/*
 * Builds a JSON array describing installed apps that declare activities for certain intent
 * actions. getInstallMediation gathers packages matching three actions, one of them with a
 * category, and getInstallPlugin gathers packages matching the plugin action. Each gathered
 * package that is not a plugin gets its own entry with version code, version name and
 * first-install time. A package that is also a plugin only feeds one summary entry "plg" holding
 * the min and max version code and a count. Packages that match only the plugin action are never
 * listed.
 */
package com.eldedor.android.mediation.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPInstallReferrer {

    private static final String ACTION_PLUGIN_DEFAULT = "com.daltedex.smartinput.intent.action.PLUGIN";

    private static final String ACTION_MAIN_PKG_EXISTS = "com.daltedex.smartinput.intent.action.MAIN_PKG_EXISTS";
    private static final String CATEGORY_SMARTINPUT_MAIN = "com.daltedex.smartinput.intent.category.MAIN";

    private static final String ACTION_OTS_IDENTIFY = "com.daltedex.tpots.action.OTS_IDENTIFY";

    private static final String ACTION_TP_INSTALL_REFERRER = "com.eldedor.android.mediation.action.TP_MD_INSTALL_REFERRER";

    /**
     * Never returns null, and the result is empty when nothing matches. A failure for one package,
     * such as a lookup error, skips only that package.
     */
    public static JSONArray getInstalledList(Context context) {
        JSONArray ret = new JSONArray();

        JSONObject pObj = null;
        PackageInfo pInfo = null;

        int pCount = 0;
        // The sentinels are written out only when pCount > 0, so they never appear in the output.
        // For example, plugin versions 12 and 7 give min 7, max 12 and count 2.
        int vCodeMin = Integer.MAX_VALUE;
        int vCodeMax = 0;


        HashSet<String> plugins = getInstallPlugin(context);
        HashSet<String> mediations = getInstallMediation(context);

        if (isNotEmpty(mediations)) {
            for (String pkg : mediations) {
                try {
                    pInfo = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_CONFIGURATIONS);
                    if (pInfo != null) {
                        int vCode = pInfo.versionCode;
                        String vName = pInfo.versionName;
                        long iTs = pInfo.firstInstallTime;

                        // plugins are summarized into a single entry
                        if (isNotEmpty(plugins) && plugins.contains(pkg)) {
                            if (vCode < vCodeMin) {
                                vCodeMin = vCode;
                            }
                            if (vCode > vCodeMax) {
                                vCodeMax = vCode;
                            }
                            pCount++;
                        } else {
                            // org.json's put can throw JSONException, which the surrounding catch
                            // absorbs, skipping that package.
                            pObj = new JSONObject();
                            pObj.put("pkg", pkg);
                            pObj.put("v_code", vCode);
                            pObj.put("v_name", vName);
                            pObj.put("inst_ts", iTs);
                            ret.put(pObj);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Adds at most one summary entry per call, placed after all individual entries.
            if (pCount > 0) {
                try {
                    pObj = new JSONObject();
                    pObj.put("pkg", "plg");
                    pObj.put("v_code_min", vCodeMin);
                    pObj.put("v_code_max", vCodeMax);
                    pObj.put("count", pCount);
                    ret.put(pObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    private static HashSet<String> getInstallPlugin(Context context) {
        return getInstallPackages(context, ACTION_PLUGIN_DEFAULT, null);
    }

    /**
     * The union in a HashSet lists a package that matches several actions only once. Null results
     * from getInstallPackages are skipped.
     */
    private static HashSet<String> getInstallMediation(Context context) {
        HashSet<String> ret = new HashSet<>();

        HashSet<String> imeSet = getInstallPackages(context, ACTION_MAIN_PKG_EXISTS, CATEGORY_SMARTINPUT_MAIN);

        if (isNotEmpty(imeSet)) {
            ret.addAll(imeSet);
        }

        HashSet<String> otsSet = getInstallPackages(context, ACTION_OTS_IDENTIFY, null);
        if (isNotEmpty(otsSet)) {
            ret.addAll(otsSet);
        }

        HashSet<String> refSet = getInstallPackages(context, ACTION_TP_INSTALL_REFERRER, null);
        if (isNotEmpty(refSet)) {
            ret.addAll(refSet);
        }

        return ret;
    }

    /**
     * Returns null rather than an empty set when the context is null, the action is empty, nothing
     * matches or the query throws. Callers test the result with isNotEmpty.
     */
    private static HashSet<String> getInstallPackages(Context context, String action, String category) {
        HashSet<String> ret = null;

        if (context == null || TextUtils.isEmpty(action)) {
            return ret;
        }

        Intent intent = new Intent(action);
        if (!TextUtils.isEmpty(category)) {
            intent.addCategory(category);
        }
        List<ResolveInfo> infoList = null;
        try {
            // Flags 0 resolves activities only, so packages that handle the action only through
            // services or receivers are not found.
            infoList = context.getPackageManager().queryIntentActivities(intent, 0);

            if (isNotEmpty(infoList)) {
                ret = new HashSet<>();
                for (ResolveInfo resInfo : infoList) {
                    // Several matching activities in one package collapse into a single set entry.
                    String pkg = resInfo.activityInfo.packageName;
                    ret.add(pkg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    private static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
