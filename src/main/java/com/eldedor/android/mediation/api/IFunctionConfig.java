/*
 * A space's function config string, with its referrer and version.
 */
package com.eldedor.android.mediation.api;

public interface IFunctionConfig {
    String getFunctionConfig();

    String getReferrer();

    String getVersion();
}
