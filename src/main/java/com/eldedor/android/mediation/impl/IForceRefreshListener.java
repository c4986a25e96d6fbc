/*
 * Told when a forceRefresh started on a MaterialImpl has completed.
 */
package com.eldedor.android.mediation.impl;

public interface IForceRefreshListener {
    void onRefreshComplete();
}
