package com.eldedor.android.mediation.api;

/**
 * Registered per switch id; that id comes back in both calls.
 */
public interface ISwitchListener {
    void onSwitchOn(int switchId);

    void onSwitchOff(int switchId);
}
