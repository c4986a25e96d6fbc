package com.eldedor.android.mediation.core;

/** A strip material handed out by a popup source. */
public class StripPopupMaterial extends PopupMaterial {
    /**
     * Popup-typed copy of a strip material with the same source and network material.
     */
    public StripPopupMaterial(StripMaterial strip) {
        super(strip.sourceInfo, strip.materialImpl, strip.expireTime, strip.configId);
        copyLoaderFields(strip);
    }
}
