/*
 * Loader for embedded spaces: it asks its network for as many materials as the space's source info
 * allows and wraps each result in an EmbeddedMaterial carrying the loader's expiry time and config
 * id. Image preloading is off until setPreloadImages turns it on, and it is checked each time a
 * material is created.
 */
package com.eldedor.android.mediation.loader;

import com.eldedor.android.mediation.core.EmbeddedMaterial;
import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.impl.LoadImpl;
import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;

public final class EmbeddedMaterialLoader extends MaterialLoader {
    /**
     * Off by default, so images load only when a material asks for them later.
     */
    private boolean mPreloadImages = false;

    public EmbeddedMaterialLoader(MediationSourceInfo sourceInfo, LoadImpl loadImpl, String placement, int configId) {
        super(sourceInfo, loadImpl, placement, configId);
    }

    /** When set, a new material starts loading its icon and banner at once. */
    public void setPreloadImages(boolean preloadImages) {
        mPreloadImages = preloadImages;
    }

    @Override
    public int getRequestMaterialCount() {
        // This is the count given to MediationManager.createEmbeddedSource, so a space created
        // with 3 asks its network for 3 materials.
        return mSourceInfo.materialCount;
    }

    @Override
    Material createMaterial(MaterialImpl materialImpl) {
        EmbeddedMaterial material = new EmbeddedMaterial(mSourceInfo, materialImpl, materialExpireTime, mConfigId);
        if (mPreloadImages) {
            // Preloading starts from here, so only materials created after the flag is set are
            // affected.
            material.loadImages();
        }
        return material;
    }
}
