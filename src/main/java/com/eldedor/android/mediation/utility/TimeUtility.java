/*
 * Acts as a replaceable clock: currentTimeMillis delegates to a TimeUtilityImpl that is created
 * lazily and can be swapped through setImpl.
 */
package com.eldedor.android.mediation.utility;

import com.eldedor.android.mediation.TimeUtilityImpl;

public class TimeUtility {

    public static long currentTimeMillis() {
        return getImpl().currentTimeMillis();
    }

    private static TimeUtilityImpl sImpl;

    private static TimeUtilityImpl getImpl() {
        if (sImpl == null) {
            sImpl = new TimeUtilityImpl();
        }
        return sImpl;
    }

    /**
     * Passing null makes the next call create a new default instance.
     */
    public static void setImpl(TimeUtilityImpl impl) {
        sImpl = impl;
    }
}
