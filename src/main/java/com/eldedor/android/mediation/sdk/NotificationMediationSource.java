/*
 * Mediation source for notification ads. It builds a NotificationMaterialLoader for every request,
 * whatever the source type, and fetchAd returns one fetched material typed as a
 * NotificationMaterial.
 */
package com.eldedor.android.mediation.sdk;

import android.content.Context;

import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.core.NotificationMaterial;
import com.eldedor.android.mediation.impl.LoadImpl;
import com.eldedor.android.mediation.loader.MaterialLoader;
import com.eldedor.android.mediation.loader.NotificationMaterialLoader;
import com.eldedor.android.mediation.utility.MediationLog;

import java.util.List;

public class NotificationMediationSource extends MediationSource {


    protected NotificationMediationSource(MediationSourceInfo sourceInfo) {
        super(sourceInfo);

    }

    /** Every loader of a notification space makes notification materials. */
    @Override
    MaterialLoader createAdsLoader(int sourceType, MediationSourceInfo sourceInfo, LoadImpl loadImpl, String placement, int configId) {
        return new NotificationMaterialLoader(sourceInfo, loadImpl, placement, configId);
    }

    public NotificationMaterial fetchAd(Context context) {
        if (MediationManager.sDebugMode) {
            MediationLog.i(mSourceInfo, "try to fetch 1 banner ad");
        }
        // Requests exactly one material from the base fetch.
        List<Material> result = super.fetch(context, 1);
        // An empty list yields null. Otherwise the cast expects a NotificationMaterial, which is
        // what NotificationMaterialLoader creates.
        return result.isEmpty() ? null : (NotificationMaterial) result.get(0);
    }

}
