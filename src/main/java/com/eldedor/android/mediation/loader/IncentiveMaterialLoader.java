/*
 * Loader for incentive spaces: it asks its network for one material per request and wraps each
 * result in an IncentiveMaterial with the loader's expiry time and config id.
 */
package com.eldedor.android.mediation.loader;

import com.eldedor.android.mediation.core.IncentiveMaterial;
import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.impl.LoadImpl;
import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;

public final class IncentiveMaterialLoader extends MaterialLoader {
    public IncentiveMaterialLoader(MediationSourceInfo sourceInfo, LoadImpl loadImpl, String placement, int configId) {
        super(sourceInfo, loadImpl, placement, configId);
    }

    @Override
    public int getRequestMaterialCount() {
        // Fixed at one, unlike the embedded loader, which takes its count from the source info.
        return 1;
    }

    @Override
    Material createMaterial(MaterialImpl materialImpl) {
        return new IncentiveMaterial(mSourceInfo, materialImpl, materialExpireTime, mConfigId);
    }
}
