/*
 * Per-space and global stored state, kept as get/set pairs. Per space there are mediation and
 * function configs, each with a backup copy, plus the auto-cache state and request bookkeeping.
 * Switches hold an int state per switch id. Each of the three config kinds (switch, function,
 * mediation) also keeps a server, version and config timestamp.
 */
package com.eldedor.android.mediation.api;

/** Stored settings of the plug-in: configs, switches, timestamps and version codes. */
public interface IMaterialSettings {
    /**
     * Per-space mediation groups, with a separate backup copy read and written by its own pair.
     */
    void setMediationConfig(int mediationSpace, String groups);
    String getMediationConfig(int mediationSpace);
    void setBackupMediationConfig(int mediationSpace, String priority);
    String getBackupMediationConfig(int mediationSpace);
    /**
     * Written as a boolean but read back as an int status.
     */
    void setAutoCacheEnabled(int mediationSpace, boolean b);
    int getAutoCacheStatus(int mediationSpace);
    void setFunctionConfig(int mediationSpace, String s);
    String getFunctionConfig(int mediationSpace);
    void setBackupFunctionConfig(int mediationSpace, String s);
    String getBackupFunctionConfig(int mediationSpace);
    /**
     * Switch states are ints keyed by switch id.
     */
    void setSwitch(int swi, int state);
    int getSwitch(int swi);
    void setSwitchTransBack(String s);
    String getSwitchTransBack();
    void setLastSwitchConfigUpdateTime(long t);
    long getLastSwitchConfigUpdateTime();
    void setFunctionConfigUpdateTime(int mediationSpace, long t);
    long getFunctionConfigUpdateTime(int mediationSpace);
    /**
     * The last request time and a request count per space are stored next to the update time.
     */
    void setFunctionConfigLastRequestTime(int mediationSpace, long t);
    long getFunctionConfigLastRequestTime(int mediationSpace);
    void setFunctionConfigRequestTimes(int mediationSpace, int t);
    int getFunctionConfigRequestTimes(int mediationSpace);
    /**
     * Current and last version codes are kept as strings.
     */
    String getCurrentVersionCode();
    void setCurrentVersionCode(String versionCode);
    String getLastVersionCode();
    void setLastVersionCode(String code);
    /**
     * Switch config timestamps are global; the function and mediation triples below are per space.
     */
    void setSwitchConfigUpdateServerTimestamp(long timestamp);
    long getSwitchConfigUpdateServerTimestamp();
    void setSwitchConfigVersionTimestamp(long timestamp);
    long getSwitchConfigVersionTimestamp();
    void setSwitchConfigConfigTimestamp(long timestamp);
    long getSwitchConfigConfigTimestamp();
    void setFunctionConfigUpdateServerTimestamp(int mediationSpace, long timestamp);
    long getFunctionConfigUpdateServerTimestamp(int mediationSpace);
    void setFunctionConfigVersionTimestamp(int mediationSpace, long timestamp);
    long getFunctionConfigVersionTimestamp(int mediationSpace);
    void setFunctionConfigConfigTimestamp(int mediationSpace, long timestamp);
    long getFunctionConfigConfigTimestamp(int mediationSpace);
    void setMediationConfigUpdateServerTimestamp(int mediationSpace, long timestamp);
    long getMediationConfigUpdateServerTimestamp(int mediationSpace);
    void setMediationConfigVersionTimestamp(int mediationSpace, long timestamp);
    long getMediationConfigVersionTimestamp(int mediationSpace);
    void setMediationConfigConfigTimestamp(int mediationSpace, long timestamp);
    long getMediationConfigConfigTimestamp(int mediationSpace);
}
