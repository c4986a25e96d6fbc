/*
 * Holds the settings a mediation source reads for one space: its id, strip size, material count
 * (default one), and the internal and simulated-click flags.
 */
package com.eldedor.android.mediation.sdk;

import com.eldedor.android.mediation.api.StripSize;

public class MediationSourceInfo {
    public int mediationSpace = 0;

    /*
     * Ad Size
     */
    public StripSize stripSize;
    public int materialCount = 1;

    public boolean internal = false;
    public boolean simulateClickEnabled = false;

    public MediationSourceInfo(int mediationSpace) {
        this.mediationSpace = mediationSpace;
    }
}
