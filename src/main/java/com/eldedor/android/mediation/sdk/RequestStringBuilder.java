/*
 * Collects query parameters as "&key=value", skipping null values; build turns the leading '&'
 * into '?', so a=1, b=null, c=x gives "?a=1&c=x", and no parameters give an empty string.
 */
package com.eldedor.android.mediation.sdk;

/**
 * Request string builder
 */
public class RequestStringBuilder {

    private StringBuilder mSB = new StringBuilder();

    public void appendParam(String key, Object value) {
        if (value != null) {
            mSB.append("&");
            mSB.append(key);
            mSB.append("=");
            mSB.append(value);
        }
    }

    public String build() {
        if (mSB.length() > 0) {
            mSB.replace(0, 1, "?");
        }
        return mSB.toString();
    }
}
