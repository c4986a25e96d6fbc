/*
 * Supplies the Google advertising ID as a string; MediationManager keeps one.
 */
package com.eldedor.android.mediation.impl;

public interface IGoogleIdProvider {
    String getGoogleAdId();
}
