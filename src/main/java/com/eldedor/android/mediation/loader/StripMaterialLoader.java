/*
 * Loader for strip spaces: it asks its network for one material per request and wraps each result
 * in a StripMaterial with the loader's expiry time and config id.
 */
package com.eldedor.android.mediation.loader;

import com.eldedor.android.mediation.core.StripMaterial;
import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.impl.LoadImpl;
import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;

public final class StripMaterialLoader extends MaterialLoader {
    public StripMaterialLoader(MediationSourceInfo sourceInfo, LoadImpl loadImpl, String placement, int configId) {
        super(sourceInfo, loadImpl, placement, configId);
    }

    @Override
    public int getRequestMaterialCount() {
        // Fixed at one; MediationManager hands a strip out one at a time through
        // fetchStripMaterial.
        return 1;
    }

    @Override
    Material createMaterial(MaterialImpl materialImpl) {
        return new StripMaterial(mSourceInfo, materialImpl, materialExpireTime, mConfigId);
    }
}
