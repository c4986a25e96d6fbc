/*
 * Receives a network material's shown, SSP-shown, click and close events.
 */
package com.eldedor.android.mediation.impl;

public interface IMaterialImplListener {
    void onShown();

    void onSSPShown();

    void onClick();

    void onClose();
}
