/*
 * Names the device checks and computes each one through Utility for a given context. key() gives
 * the short parameter name, for example "rt" for ROOT, and value() gives the result of the
 * matching check, boxed as an Object so checks of any return type share one method.
 */
package com.eldedor.android.mediation.dvpt;

import android.content.Context;

import com.eldedor.android.mediation.utility.Utility;

/** The device checks sent with each config request, each under a short parameter name. */
public enum DevPattern {
    AUTO_TIME("at"),
    AUTO_TIME_ZONE("atz"),
    DEV_SETTING("ds"),
    USB_ADB("ae"),
    USB_ADB_CONNECTED("ac"),
    EMULATOR("emu"),
    VPN("vpn"),
    SSID("ssid"),
    XPOSED("xp"),
    SUBSTRATE("sub"),
    ROOT("rt");

    private final String mKey;

    DevPattern(String key) {
        mKey = key;
    }

    public String key() {
        return mKey;
    }

    /**
     * Each constant has its own case, and each case returns, so the null after the switch is
     * reached by no constant as declared. EMULATOR is the only check that ignores the context.
     */
    public Object value(Context context) {
        switch (this) {
            case AUTO_TIME:
                return Utility.autoTimeEnabled(context);
            case AUTO_TIME_ZONE:
                return Utility.autoTimeZoneEnabled(context);
            case DEV_SETTING:
                return Utility.devSettingEnabled(context);
            case USB_ADB:
                return Utility.usbAdbEnabled(context);
            case USB_ADB_CONNECTED:
                return Utility.usbAdbConnected(context);
            case EMULATOR:
                return Utility.isEmulator();
            case VPN:
                return Utility.isVpnConnect(context);
            case SSID:
                return Utility.getSSID(context);
            case XPOSED:
                return Utility.isXposedInstalled(context);
            case SUBSTRATE:
                return Utility.isSubstrateInstalled(context);
            case ROOT:
                return Utility.isRoot(context);
        }
        return null;
    }
}
