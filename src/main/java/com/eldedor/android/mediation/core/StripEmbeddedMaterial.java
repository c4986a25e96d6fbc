package com.eldedor.android.mediation.core;

import android.view.ViewGroup;

/** A strip material handed out where embedded materials are expected. */
public class StripEmbeddedMaterial extends EmbeddedMaterial {
    /**
     * Reuses the strip's source info, network material, expiry and config id.
     */
    public StripEmbeddedMaterial(StripMaterial strip) {
        super(strip.sourceInfo, strip.materialImpl, strip.expireTime, strip.configId);
        copyLoaderFields(strip);
    }

    /**
     * Reports this wrapper as shown, not the StripMaterial it was built from.
     */
    public void addStrip(ViewGroup parent) {
        StripMaterial.addStrip(this, parent);
    }
}
