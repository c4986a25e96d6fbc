/*
 * Hook that records an event by name; MediationManager keeps one statically.
 */
package com.eldedor.android.mediation.impl;

public interface IFacebookEventLogger {
    void recordFBEvent(String event);
}
