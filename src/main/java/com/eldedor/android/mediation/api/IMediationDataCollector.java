package com.eldedor.android.mediation.api;

/** Given by the host: receives every event the plug-in records. */
public interface IMediationDataCollector {
    void recordData(String key, Object value);

    /**
     * HostExample prints internal events the same way as the others.
     */
    void recordInternalData(String key, Object value);
}
