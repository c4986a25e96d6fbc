/*
 * Exactly one of these ends a request in HostExample's use.
 */
package com.eldedor.android.mediation.api;

public interface LoadMaterialCallBack {
    void onFinished();

    void onFailed();
}
