/*
 * Exposes the system wall-clock time through an instance method.
 */
package com.eldedor.android.mediation;

public class TimeUtilityImpl {
    /**
     * Returns epoch milliseconds, which can jump if the system clock changes.
     */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
