/*
 * Native-ad mediation source. It passes a preload-image setting from the configuration to its
 * embedded loaders. Fetched material comes back as a list of EmbeddedMaterial, with strip material
 * wrapped so callers handle a single type. Base-class fetching supplies the raw material; this
 * class only filters and converts it.
 */
package com.eldedor.android.mediation.sdk;

import android.content.Context;

import com.eldedor.android.mediation.core.EmbeddedMaterial;
import com.eldedor.android.mediation.core.Material;
import com.eldedor.android.mediation.core.StripEmbeddedMaterial;
import com.eldedor.android.mediation.core.StripMaterial;
import com.eldedor.android.mediation.http.MediationConfigResponseData;
import com.eldedor.android.mediation.loader.EmbeddedMaterialLoader;
import com.eldedor.android.mediation.loader.MaterialLoader;
import com.eldedor.android.mediation.utility.MediationLog;
import com.eldedor.android.mediation.utility.TestMediationConfig;

import java.util.ArrayList;
import java.util.List;

public class EmbeddedMediationSource extends MediationSource {

    EmbeddedMediationSource(MediationSourceInfo sourceInfo) {
        super(sourceInfo);
    }

    @Override
    void readSourceConfig(MediationConfigResponseData adsSpaceData) {
        // Preloading stays off unless the test configuration or the server data turns it on.
        boolean preloadImages = false;
        // When config updating is skipped, the test configuration for this space decides.
        // Otherwise the server's preload_image flag decides, and null data leaves it false.
        if (getConfigUpdater().skipConfigUpdating()) {
            preloadImages = TestMediationConfig.preloadImage(this.mSourceInfo.mediationSpace);
        } else {
            if (adsSpaceData != null) {
                preloadImages = adsSpaceData.preload_image;
            }
        }

        // Only EmbeddedMaterialLoader instances take the flag; other loaders in the queue are left
        // as they are.
        for (MaterialLoader loader : mMaterialLoaderQueue) {
            if (loader instanceof EmbeddedMaterialLoader) {
                ((EmbeddedMaterialLoader) loader).setPreloadImages(preloadImages);
            }
        }
    }

    @Override
    protected int getRequestMaterialCount() {
        // The default fetch count comes from the source info.
        return mSourceInfo.materialCount;
    }

    public List<EmbeddedMaterial> fetchAd(Context context) {
        return fetchAd(context, getRequestMaterialCount());
    }

    /**
     * Fetches up to count ads from the base class and converts them to the embedded type.
     */
    public List<EmbeddedMaterial> fetchAd(Context context, int count) {
        if (MediationManager.sDebugMode) {
            MediationLog.i(mSourceInfo, "try to fetch " + count + " native ads");
        }

        List<EmbeddedMaterial> ret = new ArrayList<>();
        // Items that are neither EmbeddedMaterial nor StripMaterial are dropped, so the list can
        // be shorter than count. EmbeddedMaterial is tested first, so such material is added as
        // is.
        List<Material> ads = super.fetch(context, count);
        for (Material ad: ads) {
            if (ad instanceof EmbeddedMaterial) {
                ret.add((EmbeddedMaterial) ad);
            } else if (ad instanceof StripMaterial) {
                ret.add(new StripEmbeddedMaterial((StripMaterial) ad));
            }
        }
        return ret;
    }
}
