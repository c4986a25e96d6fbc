/*
 * Receives a loader's outcome: one material or a list on success, or a failure given as a
 * throwable, code, message, or code with message.
 */
package com.eldedor.android.mediation.impl;

import java.util.List;

public interface ILoadImplListener {
    void onLoadSucceed(MaterialImpl materialImpl);

    void onLoadSucceed(List<MaterialImpl> materials);

    void onLoadFailed(Throwable e);

    void onLoadFailed(int errorCode);

    void onLoadFailed(int errorCode, String message);

    void onLoadFailed(String message);
}
