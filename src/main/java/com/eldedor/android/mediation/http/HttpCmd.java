package com.eldedor.android.mediation.http;

/** The ad service's paths; its address is the system property "mediation.server". */
public enum HttpCmd {
    GET_ADVERTISE_CONFIG("/advertise_config"),
    GET_FUNCTION_CONFIG("/function_config"),
    GET_SWITCH_CONFIG("/switch_config"),
    SSP_STAT("/ssp_stat");

    private static final String DEFAULT_SERVER = "http://127.0.0.1:8080";
    private final String mPath;

    HttpCmd(String path) {
        mPath = path;
    }

    public String getUrl() {
        // The property is read on every call, so a change applies to the next request. When it is
        // unset, the local default is used.
        return System.getProperty("mediation.server", DEFAULT_SERVER) + mPath;
    }
}
