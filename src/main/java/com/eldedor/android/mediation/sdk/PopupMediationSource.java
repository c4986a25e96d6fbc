/*
 * Fetches one interstitial ad from the base source and adapts it into a PopupMaterial, so callers
 * get one popup type whichever kind of material the source yields.
 */
package com.eldedor.android.mediation.sdk;

import android.content.Context;

import com.eldedor.android.mediation.core.EmbeddedMaterial;
import com.eldedor.android.mediation.core.EmbeddedPopupMaterial;
import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.core.PopupMaterial;
import com.eldedor.android.mediation.core.StripMaterial;
import com.eldedor.android.mediation.core.StripPopupMaterial;
import com.eldedor.android.mediation.utility.MediationLog;

import java.util.List;

/**
 * Popup (interstitial) ad source
 */
public class PopupMediationSource extends MediationSource {

    protected PopupMediationSource(MediationSourceInfo sourceInfo) {
        super(sourceInfo);
    }

    public PopupMaterial fetchAd(Context context) {

        if (MediationManager.sDebugMode) {
            MediationLog.i(mSourceInfo, "try to fetch 1 interstitial ad");
        }

        // Asks the base source for exactly one material; an empty list ends in null.
        List<Material> result = super.fetch(context, 1);
        if (!result.isEmpty()) {
            Material material = result.get(0);
            // The checks run in order, so a PopupMaterial comes back unwrapped even if it also
            // matches a later type; any other type yields null.
            if (material instanceof PopupMaterial) {
                return (PopupMaterial)material;
            }
            if (material instanceof EmbeddedMaterial) {
                return new EmbeddedPopupMaterial((EmbeddedMaterial) material);
            }
            if (material instanceof StripMaterial) {
                return new StripPopupMaterial((StripMaterial) material);
            }
        }
        return null;
    }

}
