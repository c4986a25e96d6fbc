/*
 * Static helpers for an ad mediation layer. They open store, browser and app screens through
 * intents, and classify the connection as Wi-Fi, 2G, 3G or 4G. They also read locale, operator
 * codes, user agent and app metadata, and collect device-state signals as 0/1/2 ints for request
 * parameters. Several methods keep results in static fields for the life of the process: the
 * WebView probe, the US operator check and the chosen browser package. A few methods depend on
 * MediationManager's static host context, token and debug flag being set first. isNetworkAvailable
 * builds on is2GMobileNetwork and getMobileNetworkClass, and tryLaunchByBrowser on isBrowserIntent
 * and getBrowserPackage.
 */
package com.eldedor.android.mediation.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.eldedor.android.mediation.dvpt.DevPattern;
import com.eldedor.android.mediation.sdk.MediationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utility {
    /**
     * Package name of the Play Store app. launchMarket pins intents to it, and isBrowserIntent
     * refuses any intent already pinned to it.
     */
    public static final String GOOGLE_PLAY_PKG_NAME = "com.android.vending";
    private static final String GOOGLE_SERVICE_FRAMEWORK_GSF_PKG_NAME = "com.google.android.gsf";
	private static final String GOOGLE_SERVICE_FRAMEWORK_GMS_PKG_NAME = "com.google.android.gms";
    /**
     * Stock browser package. launchBrowser prefers it over other handlers whenever it can resolve
     * the intent.
     */
    private static final String BROWSER_PKG_NAME = "com.android.browser";

    /**
     * Shared executor with one thread, so tasks submitted to it run one at a time in submission
     * order.
     */
    public static ExecutorService executorService_1 = Executors.newSingleThreadExecutor();
    /**
     * Shared pool that runs at most three submitted tasks at once; further tasks wait in its
     * queue.
     */
    public static ExecutorService executorService_3 = Executors.newFixedThreadPool(3);

    /**
     * Builds a per-request id by hashing millis, SDK token and ad space joined with underscores.
     * For example, "123_tok_5" hashes to 32 uppercase hex characters, or null if hashing fails. It
     * needs MediationManager.sUtility to be set before the call.
     */
    public static String getSearchId(int adSpace) {
        long nowTime = TimeUtility.currentTimeMillis();
        String str = nowTime + "_" + MediationManager.sUtility.getToken() + "_"
                + adSpace;
        return MD5(str);
    }

    /**
     * Returns the MD5 digest of s as uppercase hex, two characters per byte, so always 32
     * characters; it returns null after logging any exception.
     */
    private static String MD5(String s) {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F' };
        try {
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] btInput = s.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            // Two hex characters per digest byte, so 16 bytes become 32 chars.
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int before the shift; masking with 0xf keeps only
                // the high nibble. Example: byte 0xAB (-85) becomes 0xFFFFFFAB, shifted
                // 0x0FFFFFFA, masked 0xA, giving 'A'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                // The low nibble of 0xAB is 0xB, giving 'B', so the pair is "AB".
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // google play
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Is Google Play supported on the device?
     * @param context                           context
     * @return                                  true if the Play Store and the Google service framework
     *                                          are installed, else return false.
     */
    public static boolean isGooglePlaySupported(Context context) {
        // Requires the Play package plus the result of hasGoogleServiceFramework; a missing Play
        // package throws and ends in false.
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(GOOGLE_PLAY_PKG_NAME, PackageManager.GET_ACTIVITIES);

            return info != null && hasGoogleServiceFramework(context);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    /**
     * Has "Google Service Framework"?
     * @param context
     * @return                                  true if has, else return false.
     */
    private static boolean hasGoogleServiceFramework(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Both lookups share one try, so if the gms package is absent the exception skips the
            // gsf lookup and the method returns false; in practice true needs both packages
            // installed.
            PackageInfo gmsInfo = pm.getPackageInfo(GOOGLE_SERVICE_FRAMEWORK_GMS_PKG_NAME, PackageManager.GET_SERVICES);
            PackageInfo gsfInfo = pm.getPackageInfo(GOOGLE_SERVICE_FRAMEWORK_GSF_PKG_NAME, PackageManager.GET_SERVICES);

            return (gmsInfo != null) || (gsfInfo != null);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True when the account manager lists at least one account of type "com.google". A
     * SecurityException from a missing permission is logged and yields false.
     */
    public static boolean hasGoogleAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        if (accountManager != null) {
            try {
                Account[] accounts = accountManager.getAccountsByType("com.google");
                if (accounts != null && accounts.length > 0) {
                    return true;
                }
            } catch (SecurityException se) {
                se.printStackTrace();
            }
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("deprecation")
	public static void launchMarket(Context context, String gpUrl) {
	    // Opens gpUrl with ACTION_VIEW. NEW_TASK lets a non-activity context start it; failure to
	    // find or start a handler is only logged.
	    Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(gpUrl);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent is pinned to the Play Store only when Play and the framework packages are
        // present; otherwise any app that handles the URL may open it.
        if (Utility.isGooglePlaySupported(context)) {
            intent.setPackage(Utility.GOOGLE_PLAY_PKG_NAME);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
	}

    public static void launchBrowser(Context context, String url) {
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    Uri uri = Uri.parse(url);
	    intent.setData(uri);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Resolution uses MediationManager.sHostContext rather than the passed context, so the
        // host context must already be set.
        PackageManager pm = MediationManager.sHostContext.getPackageManager();
        if (pm != null) {
            List<ResolveInfo> matchers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // With no matching activity nothing is started and no error is reported.
            if (matchers.size() > 0) {
                // Defaults to the first resolved handler, then overrides it with the stock browser
                // if that appears anywhere in the list. For example, with handlers [chrome,
                // com.android.browser], the stock browser is chosen.
                String packageName = matchers.get(0).activityInfo.packageName;
                for (ResolveInfo m : matchers) {
                    if (BROWSER_PKG_NAME.equalsIgnoreCase(m.activityInfo.packageName)) {
                        packageName = BROWSER_PKG_NAME;
                    }
                }
                // Pinning the package keeps the system from showing a chooser between the resolved
                // handlers.
                intent.setPackage(packageName);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
	}

    /**
     * Starts the package's launcher activity; nothing happens when the package has no launch
     * intent (not installed or no launcher entry).
     */
    public static void launchApp(Context context, String pkgName) {
        Context appContext = context.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        if (pm == null) return;
        Intent intent = pm.getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            // setFlags replaces the flags the launch intent carried. Together these start or bring
            // forward the app's task, clear activities above the target and reset the task when
            // needed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks installation through the host context; it returns false when that context is unset,
     * when the package manager is null or when the lookup throws (logged).
     */
    public static boolean isPackageInstalled(String pkgName) {
        if (MediationManager.sHostContext != null) {
            PackageManager pm = MediationManager.sHostContext.getPackageManager();
            if (pm != null) {
                try {
                    PackageInfo info = pm.getPackageInfo(pkgName, 0);
                    return info != null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Is the network usable (Wi-Fi, or a mobile network better than 2G)?
     *
     * @param context
     * @return true if usable, else return false.
     *
     * <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE"/>
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns true for Wi-Fi, and for any other active network unless telephony reports a 2G
        // class. For example, EDGE gives 2G and false, while an unmapped type gives UNKNOWN and
        // true. No active network, or any exception while reading it, gives false.
        NetworkInfo info;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            info = cm.getActiveNetworkInfo();
        } catch (IllegalArgumentException e) {
            return false;
        } catch (Exception e) {
            return false;
        }

        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (!is2GMobileNetwork(context)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Is 2G mobile network
     *
     * @param context
     * @return true if 2G, else return false.
     *
     */
    public static boolean is2GMobileNetwork(Context context) {
        return getMobileNetworkClass(context) == NETWORK_CLASS_2G;
    }

    /**
     * True only when an active network exists and its type is Wi-Fi; exceptions give false.
     */
    public static boolean isWifiNetwork(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Class codes returned by getMobileNetworkClass; getNetworkClassName turns them into text, and
     * is2GMobileNetwork compares against the 2G code.
     */
    public static final int NETWORK_CLASS_UNKNOWN = 0;
    public static final int NETWORK_CLASS_2G = 1;
    public static final int NETWORK_CLASS_3G = 2;
    public static final int NETWORK_CLASS_4G = 3;

    /**
     * Maps TelephonyManager.getNetworkType to a class code. Any type not listed, including
     * unknown, falls to the default and returns NETWORK_CLASS_UNKNOWN. The context must supply a
     * TelephonyManager.
     */
    public static int getMobileNetworkClass(Context context) {
        int networkType = 0, networkClass = NETWORK_CLASS_UNKNOWN;
        TelephonyManager t =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        networkType = t.getNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkClass = NETWORK_CLASS_2G;
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkClass = NETWORK_CLASS_2G;
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkClass = NETWORK_CLASS_2G;
                break;

            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkClass = NETWORK_CLASS_2G;
                break;

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkClass = NETWORK_CLASS_2G;
                break;

            case TelephonyManager.NETWORK_TYPE_GSM:
                networkClass = NETWORK_CLASS_2G;
                break;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkClass = NETWORK_CLASS_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkClass = NETWORK_CLASS_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkClass = NETWORK_CLASS_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkClass = NETWORK_CLASS_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkClass = NETWORK_CLASS_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkClass = NETWORK_CLASS_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkClass = NETWORK_CLASS_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkClass = NETWORK_CLASS_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkClass = NETWORK_CLASS_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                networkClass = NETWORK_CLASS_3G;
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                networkClass = NETWORK_CLASS_4G;
                break;

            // IWLAN is grouped with LTE as the 4G class here.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                networkClass = NETWORK_CLASS_4G;
                break;

            default:
                break;
        }

        return networkClass;
    }

    /**
     * Wi-Fi wins over mobile: a device on Wi-Fi reports "WIFI" whatever its radio type; otherwise
     * the class code becomes "UNKNOWN", "2G", "3G" or "4G".
     */
    public static String getNetworkClassName(Context context) {
        String className = "UNKNOWN";
        if (isWifiNetwork(context)) {
            className = "WIFI";
        } else {
            switch (getMobileNetworkClass(context)) {
                case NETWORK_CLASS_UNKNOWN:
                    className = "UNKNOWN";
                    break;

                case NETWORK_CLASS_2G:
                    className = "2G";
                    break;

                case NETWORK_CLASS_3G:
                    className = "3G";
                    break;

                case NETWORK_CLASS_4G:
                    className = "4G";
                    break;
            }
        }

        return className;
    }

    /**
     * Returns language and country joined by "-" and lowercased, or "" for a null context or
     * resources. Example: en_US becomes "en-us"; a locale with no country gives "en-".
     */
    public static String getLocale(Context context) {
        String localeStr;
        if (context == null) {
            localeStr = "";
        } else {
            Resources resources = context.getResources();
            if (resources == null) {
                localeStr = "";
            } else {
                Configuration config = resources.getConfiguration();
                Locale locale = config.locale;
                // Lowercasing with Locale.US keeps the result independent of the device language,
                // which would otherwise alter letters such as "I" under Turkish rules.
                localeStr = (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.US);
            }
        }
        return localeStr;
    }

    /**
     * Returns the country part of the configuration locale as Locale reports it; it may be empty,
     * and it is "" for a null context or resources.
     */
    public static String getCountryCode(Context context) {
        String localeStr;
        if (context == null) {
            localeStr = "";
        } else {
            Resources resources = context.getResources();
            if (resources == null) {
                localeStr = "";
            } else {
                Configuration config = resources.getConfiguration();
                Locale locale = config.locale;
                localeStr = locale.getCountry();
            }
        }
        return localeStr;
    }

    /**
     * Returns the operator code (MCC followed by MNC) of the registered network, or a fixed value
     * in debug mode; "" when there is no telephony service.
     */
    public static String getMncNetwork(Context context) {
        if (MediationManager.sDebugMode) {
            return "31001";
        } else {
            String ret = "";
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                ret = telephonyManager.getNetworkOperator();
            }
            return ret;
        }
    }

    /**
     * Returns the SIM's operator code only when the SIM state is READY. Otherwise, or on any
     * exception, it returns ""; in debug mode it returns the same fixed value as getMncNetwork.
     */
    public static String getMncSim(Context context) {
        if (MediationManager.sDebugMode) {
            return "31001";
        } else {
            String ret = "";
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                try {
                    if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        ret = telephonyManager.getSimOperator();
                    }
                } catch (Exception e) {
                }
            }
            return ret;
        }
    }

    /**
     * Starts from the JVM "http.agent" property and replaces it with the WebView user agent when
     * one can be obtained. If that attempt fails the property value, possibly null, is kept.
     */
    public static String getDefaultUserAgentString(Context context) {
        String userAgent = System.getProperty("http.agent");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Below API 17 the WebSettings constructor is not public, so it is called by
            // reflection with a null WebView.
            try {
                Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                constructor.setAccessible(true);

                try {
                    WebSettings settings = constructor.newInstance(context, null);
                    userAgent = settings.getUserAgentString();
                } finally {
                    // Accessibility is reset in finally so it is restored even when the
                    // constructor or the getter throws.
                    constructor.setAccessible(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (userAgent != null) {
            // The second argument lists characters to leave unescaped. For example, "Mozilla/5.0
            // (Linux" becomes "Mozilla%2F5.0%20(Linux", since parentheses are never escaped by
            // Uri.encode. A null agent stays null.
            userAgent = Uri.encode(userAgent, "UTF-8");
        }
        return userAgent;
    }

	/**
	 * Returns this app's versionName, or null (logged) when the lookup fails.
	 */
	public static String getVersionName(Context context) {
		String pkgName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		String versionName = null;
		try {
			versionName = pm.getPackageInfo(pkgName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Returns this app's label cast to String, or null when the lookup fails.
	 */
	public static String getAppName(Context context) {
		try {
			PackageManager manager = context.getApplicationContext().getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), 0);
			if (info != null) {
				return (String) manager.getApplicationLabel(info);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Caches the WebView probe result for the process; null means not yet probed.
     */
    private static Boolean sHasWebView = null;
    /**
     * Returns false without probing whenever BPPreferenceHelper reports the key unsafe; this check
     * runs on every call, even after a cached result. Otherwise it probes WebView once and caches
     * true, or false if any Throwable is thrown.
     */
    public static boolean checkWebView(Context context) {
        BPPreferenceHelper bpHelper = BPPreferenceHelper.getInstance(context);
        if (!bpHelper.isBPSafe(BPPreferenceHelper.KEY_BP_CRASH_CHECK_WEBVIEW)) {
            return false;
        }
        if (sHasWebView == null) {
            try {
                // The before and after calls bracket the three WebView initializations. A
                // Throwable skips the after call, and so does a process that dies during them.
                bpHelper.autoincreBPBefore(BPPreferenceHelper.KEY_BP_CRASH_CHECK_WEBVIEW);
                WebViewDatabase.getInstance(context);
                CookieSyncManager.createInstance(context);
                CookieManager.getInstance();
                bpHelper.autoincreRecordBPAfter(BPPreferenceHelper.KEY_BP_CRASH_CHECK_WEBVIEW);

                sHasWebView = true;
            } catch (Throwable t) {
                sHasWebView = false;
            }
        }
        if (MediationManager.sDebugMode) {
            MediationLog.i("Utility", "checkWebView ---> sHasWebView: " + sHasWebView);
        }
        // Auto-unboxing is safe here because the block above always assigns the cache.
        return sHasWebView;
    }

    /**
     * Must stay sorted ascending, because isAmerican looks codes up with Arrays.binarySearch.
     */
    private static final String[] USA_MCC = {
            "310", "312", "313", "316"
    };

    private static Boolean sIsAmerican;
    /**
     * Returns and caches whether the SIM operator code starts with one of the USA_MCC prefixes.
     * The cache is set to false before reading, so an unready SIM or a code shorter than 5 chars
     * fixes the answer at false for the rest of the process.
     */
    public static boolean isAmerican(Context context) {
        if (sIsAmerican != null) {
            return sIsAmerican;
        }
        sIsAmerican = false;
        String mccMnc = getMncSim(context);
        if (TextUtils.isEmpty(mccMnc) || mccMnc.length() < 5) {
            return sIsAmerican;
        }
        // The first three digits are compared. For example, "31026" gives "310", found at index 0,
        // so true; "40445" gives "404", a negative search result, so false.
        String mcc = mccMnc.substring(0, 3);
        int result = Arrays.binarySearch(USA_MCC, mcc);
        sIsAmerican = result >= 0;
        return sIsAmerican;
    }

    /**
     * True when this app's package carries FLAG_SYSTEM; false when its PackageInfo cannot be read.
     */
    public static boolean isSystemApp(Context context) {
        boolean ret = false;
        PackageInfo packageInfo = getPackageInfo(context, context.getPackageName());
        if (packageInfo != null) {
            ret = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
        }
        return ret;
    }

    /**
     * Returns null for an empty package name or a failed lookup (logged).
     */
    private static PackageInfo getPackageInfo(Context context, String pkg) {
        PackageInfo ret = null;

        if (!TextUtils.isEmpty(pkg)) {
            PackageManager packageManager = context.getPackageManager();
            try {
                ret = packageManager.getPackageInfo(pkg, 0);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return ret;
    }

    @SuppressLint("NewApi")
    public static boolean isNotificationEnabled(Context context) {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            int uid = appInfo.uid;
            String packageName = context.getApplicationContext().getPackageName();
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow and OP_POST_NOTIFICATION are hidden, so they are reached by reflection
            try {
                Class<?> appOpsManagerClazz = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsManagerClazz.getMethod("checkOpNoThrow", Integer.TYPE,
                        Integer.TYPE, String.class);
                Field opPostNotificationField = appOpsManagerClazz.getDeclaredField("OP_POST_NOTIFICATION");
                // OP_POST_NOTIFICATION is static, so the object passed to Field.get is ignored.
                int value = (int) opPostNotificationField.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; any other mode returned by checkOpNoThrow
                // gives false.
                ret = ((int) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, packageName) == AppOpsManager.MODE_ALLOWED);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * The browser chosen by getBrowserPackage, cached until onAppRemoved clears it.
     */
    private static String sSelectedBrowser;
    /**
     * Priority order for getBrowserPackage: the first installed entry wins.
     */
    private static String[] BROWSER_LIST = new String[] {
            "com.android.chrome",
            "com.UCMobile.intl",
            "com.opera.mini.native",
            "com.htc.sense.browser",
            "mobi.mgeek.TunnyBrowser",
            "org.mozilla.firefox",
            "org.easyweb.browser",
            "com.explore.web.browser",
            "com.cloudmosa.puffinFree",
            "quick.browser.secure",
            "com.apusapps.browser",
            "com.ksmobile.cb",
            "com.uc.browser.en",
            "com.opera.browser",
            "com.cmcm.armorfly",
            "com.yandex.browser",
            "mark.via.gpv",
            "com.mx.browser",
            "com.jiubang.browser",
            "com.mmbox.browser",
            "fast.explorer.web.browser",
            "com.brave.browser",
            "com.opera.browser.beta",
            "com.dolphin.browser.zero",
            "com.quark.browser",
            "arun.com.chromer",
            "com.dolphin.browser.express.web",
            "nu.tommie.inbrowser",
            "com.browser.tssomas",
            "com.halo.browser",
            "com.hsv.powerbrowser",
            "com.cloudmosa.puffin",
            "com.boatbrowser.free",
            "com.ilegendsoft.mercury",
            "com.cmcm.lite",
            "com.yo.browser",
            "com.baidu.browser.inter",
            "com.baidu.browserhd.inter",
            "com.baidu.browser.inter.mini"
    };

    /**
     * Scans BROWSER_LIST in order and caches the first installed package. When none is installed
     * it returns null and caches nothing, so the next call scans again. It depends on
     * isPackageInstalled, and so on the host context.
     */
    public static String getBrowserPackage() {
        if (sSelectedBrowser == null) {
            for (String pkg : BROWSER_LIST) {
                if (isPackageInstalled(pkg)) {
                    sSelectedBrowser = pkg;
                    break;
                }
            }
        }
        return sSelectedBrowser;
    }

    /**
     * Drops the cached browser when that package, matched case-insensitively, is removed, so the
     * next getBrowserPackage call picks another.
     */
    static void onAppRemoved(String pkgName) {
        if (sSelectedBrowser != null && sSelectedBrowser.equalsIgnoreCase(pkgName)) {
            sSelectedBrowser = null;
        }
    }

    /**
     * Intents pinned to the Play Store never count. Others count when the filter matches:
     * ACTION_VIEW, http or https scheme, and categories that are all within DEFAULT and BROWSABLE.
     */
    public static boolean isBrowserIntent(Context context, Intent intent) {
        if (Utility.GOOGLE_PLAY_PKG_NAME.equalsIgnoreCase(intent.getPackage())) {
            return false;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // match returns a negative NO_MATCH code on failure and a positive match category on
        // success. An intent carrying a MIME type fails, because the filter declares no types;
        // "Ads" is only a log tag.
        int matchResult = filter.match(intent.getAction(), intent.resolveType(context), intent.getScheme(),
                intent.getData(), intent.getCategories(), "Ads");
        return matchResult > 0;
    }

    /**
     * Re-targets a browser-style intent to the preferred installed browser and starts it. It
     * returns true only if startActivity did not throw, and false when the intent is not
     * browser-style, no browser is installed or the start fails.
     */
    public static boolean tryLaunchByBrowser(Context context, Intent intent) {
        if (isBrowserIntent(context, intent)) {
            String browser = getBrowserPackage();
            if (!TextUtils.isEmpty(browser)) {
                // The explicit component is cleared so that the package alone decides the target;
                // otherwise a set component would override setPackage.
                intent.setComponent(null);
                intent.setPackage(browser);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private static String sProcessFullName;
    /**
     * Returns null when there is no ActivityManager or the process list cannot be read, "" when
     * the list lacks pid, and otherwise the matching process name.
     */
    private static String getProcessFullName(Context context, int pid) {
        String procName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> procInfos = null;
            try {
                procInfos = am.getRunningAppProcesses();
            } catch (Exception e) {
            }
            if (procInfos != null) {
                procName = "";
                for (ActivityManager.RunningAppProcessInfo info : procInfos) {
                    if (info.pid == pid) {
                        procName = info.processName;
                        break;
                    }
                }
            }
        }

        return procName;
    }

    /**
     * Treats a null or empty name as the main process; otherwise a name containing ':' marks a
     * private secondary process. Example: "com.example:remote" gives false. Each call refreshes
     * sProcessFullName.
     */
    public static boolean isMainProcess(Context context) {
        int pid = android.os.Process.myPid();
        sProcessFullName = getProcessFullName(context, pid);
        return TextUtils.isEmpty(sProcessFullName) || !sProcessFullName.contains(":");
    }

    /**
     * Adds "ts" with the current millis, then one entry per DevPattern constant, keyed by key()
     * with value(context); a null context or map leaves the map untouched.
     */
    public static void appendDevPatternParams(Context context, Map<String, Object> params) {
        if (context != null && params != null) {
            params.put("ts", System.currentTimeMillis());
            for (DevPattern pattern : DevPattern.values()) {
                params.put(pattern.key(), pattern.value(context));
            }
        }
    }

    /**
     * Returns the auto-time setting, normally 0 or 1, or 2 when the setting is absent. API 17
     * moved it from System to Global, hence the branch.
     */
    public static int autoTimeEnabled(Context context) {
        int dbValue = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dbValue = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, dbValue);
        } else {
            dbValue = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, dbValue);
        }
        return dbValue;
    }

    /**
     * Same convention as autoTimeEnabled, for automatic time zone.
     */
    public static int autoTimeZoneEnabled(Context context) {
        int dbValue = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dbValue = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, dbValue);
        } else {
            dbValue = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE, dbValue);
        }
        return dbValue;
    }

    /**
     * Returns the developer-options flag, or 2 when it is absent. Below API 16 nothing is read and
     * 2 is returned.
     */
    public static int devSettingEnabled(Context context) {
        int dbValue = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dbValue = Settings.Global.getInt(context.getContentResolver(), "development_settings_enabled", dbValue);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            dbValue = Settings.Secure.getInt(context.getContentResolver(), "development_settings_enabled", dbValue);
        }
        return dbValue;
    }

    /**
     * Returns the adb-enabled flag from Global on API 17+ and Secure before that, or 2 when it is
     * absent.
     */
    public static int usbAdbEnabled(Context context) {
        int dbValue = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dbValue = Settings.Global.getInt(context.getContentResolver(), "adb_enabled", dbValue);
        }  else {
            dbValue = Settings.Secure.getInt(context.getContentResolver(), "adb_enabled", dbValue);
        }
        return dbValue;
    }

    /**
     * Returns 1 when any Build field matches a known emulator pattern, else 0; the generic brand
     * rule needs both brand and device to start with "generic".
     */
    public static int isEmulator() {
        final boolean isEmu = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
        return isEmu?1:0;
    }

    /**
     * Returns 1 or 0 for a connected or connecting VPN on API 21+. It returns 2 below that API, or
     * when any exception occurs, for example a null NetworkInfo when no VPN network info exists.
     */
    public static int isVpnConnect(Context context) {
        int ret = 2;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ret = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnectedOrConnecting()?1:0;
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Returns the connected Wi-Fi SSID, which Android usually wraps in double quotes, or "unknown"
     * when Wi-Fi is not connecting or connected or any call throws.
     */
    public static String getSSID(Context context) {
        String ret = "unknown";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                ret = wifiInfo.getSSID();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns 1 when the named package is installed; a missing package throws
     * NameNotFoundException, which gives 0.
     */
    public static int isXposedInstalled(Context context) {
        int ret = 0;
        try {
            ApplicationInfo info = context.getApplicationContext().getPackageManager().getApplicationInfo("de.robv.android.xposed.installer", PackageManager.GET_META_DATA);
            ret = info!=null?1:0;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Same check as isXposedInstalled for the "com.saurik.substrate" package.
     */
    public static int isSubstrateInstalled(Context context) {
        int ret = 0;
        try {
            ApplicationInfo info = context.getApplicationContext().getPackageManager().getApplicationInfo("com.saurik.substrate", PackageManager.GET_META_DATA);
            ret = info!=null?1:0;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Converts RootUtil.isDeviceRooted to 1 or 0.
     */
    public static int isRoot(Context context) {
        return RootUtil.isDeviceRooted(context)?1:0;
    }

    /**
     * Reads the last sticky USB_STATE broadcast without registering a receiver. It returns 1 only
     * when both the "connected" and "adb" extras are true, 0 otherwise (including no sticky
     * intent), and 2 if the call throws.
     */
    public static int usbAdbConnected(Context context) {
        int ret = 2;
        try {
            Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
            if (intent!=null && intent.getBooleanExtra("connected",false) && intent.getBooleanExtra("adb",false)) {
                ret = 1;
            } else {
                ret = 0;
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
