package com.eldedor.android.mediation.dvpt;

import android.content.Context;

import com.eldedor.android.mediation.utility.Utility;

import java.util.function.Function;

/** The device checks sent with each config request, each under a short parameter name. */
public enum DevPattern {
    AUTO_TIME("at", Utility::autoTimeEnabled),
    AUTO_TIME_ZONE("atz", Utility::autoTimeZoneEnabled),
    DEV_SETTING("ds", Utility::devSettingEnabled),
    USB_ADB("ae", Utility::usbAdbEnabled),
    USB_ADB_CONNECTED("ac", Utility::usbAdbConnected),
    EMULATOR("emu", context -> Utility.isEmulator()),
    VPN("vpn", Utility::isVpnConnect),
    SSID("ssid", Utility::getSSID),
    XPOSED("xp", Utility::isXposedInstalled),
    SUBSTRATE("sub", Utility::isSubstrateInstalled),
    ROOT("rt", Utility::isRoot);

    private final String mKey;
    private final Function<Context, Object> mValue;

    DevPattern(String key, Function<Context, Object> value) {
        mKey = key;
        mValue = value;
    }

    public String key() {
        return mKey;
    }

    public Object value(Context context) {
        return mValue.apply(context);
    }
}
