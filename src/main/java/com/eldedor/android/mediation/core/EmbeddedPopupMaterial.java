package com.eldedor.android.mediation.core;

import com.eldedor.android.mediation.api.IEmbeddedMaterial;

/** An embedded material handed out by a popup source. */
public class EmbeddedPopupMaterial extends PopupMaterial implements IEmbeddedMaterial {
    private final EmbeddedMaterial mEmbeddedMaterial;

    /**
     * Wraps an embedded material for a popup source, sharing its source info, network material,
     * expiry and config id; shown events go to the wrapped material.
     */
    public EmbeddedPopupMaterial(EmbeddedMaterial material) {
        super(material.sourceInfo, material.materialImpl, material.expireTime, material.configId);
        copyLoaderFields(material);
        mEmbeddedMaterial = material;
    }

    /** The inner material is the one shown, so the network's shown callbacks go on to it. */
    @Override
    public void onShown() {
        mEmbeddedMaterial.onShown();
    }

    /**
     * Forwarded to the wrapped material for the same reason as onShown.
     */
    @Override
    public void onSSPShown() {
        mEmbeddedMaterial.onSSPShown();
    }

    public EmbeddedMaterial getEmbeddedMaterial() {
        return mEmbeddedMaterial;
    }
}
