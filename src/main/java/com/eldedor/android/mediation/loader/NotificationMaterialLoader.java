/*
 * Loads notification ads one at a time and wraps each loaded implementation in a
 * NotificationMaterial with this loader's source, expiry time and config id. It frees its cache
 * when memory runs low.
 */
package com.eldedor.android.mediation.loader;

import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.core.NotificationMaterial;
import com.eldedor.android.mediation.impl.LoadImpl;
import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;

public final class NotificationMaterialLoader extends MaterialLoader {
    public NotificationMaterialLoader(MediationSourceInfo sourceInfo, LoadImpl loadImpl, String placement, int configId) {
        super(sourceInfo, loadImpl, placement, configId);
    }

    @Override
    public int getRequestMaterialCount() {
        // One ad per request, which matches the count of one that fetchAd asks for.
        return 1;
    }

    @Override
    Material createMaterial(MaterialImpl materialImpl) {
        return new NotificationMaterial(mSourceInfo, materialImpl, materialExpireTime, mConfigId);
    }

    @Override
    public int onLowMemory() {
        // Counts the still valid cached ads that are about to be released.
        int count = 0;
        for (Material ad : mMaterialCache) {
            if (!ad.isExpired()) {
                count++;
            }
        }
        // Counting must happen before destroy(), which releases the cache being counted.
        destroy();
        return count;
    }
}
