/*
 * Fetches one banner ad from the base source and returns it as a StripMaterial, or null when
 * nothing comes back.
 */
package com.eldedor.android.mediation.sdk;

import android.content.Context;

import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.core.StripMaterial;
import com.eldedor.android.mediation.utility.MediationLog;

import java.util.List;

/**
 * Strip banner ad source
 */
public class StripMediationSource extends MediationSource {

    protected StripMediationSource(MediationSourceInfo sourceInfo) {
        super(sourceInfo);
    }

    public StripMaterial fetchAd(Context context) {

        if (MediationManager.sDebugMode) {
            MediationLog.i(mSourceInfo, "try to fetch 1 banner ad");
        }

        List<Material> result = super.fetch(context, 1);
        // The cast expects a strip material; any other type throws ClassCastException instead of
        // returning null.
        return !result.isEmpty() ? (StripMaterial) result.get(0) : null;
    }

}
