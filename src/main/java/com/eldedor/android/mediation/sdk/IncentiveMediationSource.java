/*
 * Reward-ad mediation source. It fetches a single material from the base class and returns it only
 * if it is an IncentiveMaterial.
 */
package com.eldedor.android.mediation.sdk;

import android.content.Context;

import com.eldedor.android.mediation.core.IncentiveMaterial;
import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.utility.MediationLog;

import java.util.List;

public class IncentiveMediationSource extends MediationSource {

    protected IncentiveMediationSource(MediationSourceInfo sourceInfo) {
        super(sourceInfo);
    }

    public IncentiveMaterial fetchMaterial(Context context) {
        if (MediationManager.sDebugMode) {
            MediationLog.i(mSourceInfo, "try to fetch 1 reward ad");
        }

        // An empty result or a material of another type gives null, so callers must handle null.
        List<Material> ads = super.fetch(context, 1);
        if (!ads.isEmpty()) {
            Material ad = ads.get(0);
            if (ad instanceof IncentiveMaterial) {
                return (IncentiveMaterial) ad;
            }
        }
        return null;
    }
}
