package com.eldedor.android.mediation.api;

/** Given by the host: who is asking. */
public interface IUtility {
    /**
     * HostExample returns fixed values: a token, an app id and version 1.
     */
    String getToken();

    String getAppId();

    int getVersionCode();

    int getHadesVersionCode();
}
