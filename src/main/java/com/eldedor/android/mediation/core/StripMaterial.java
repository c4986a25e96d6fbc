/*
 * A Material for strip spaces, built by StripMaterialLoader, whose network supplies a ready-made
 * strip view. The static addStrip is package-level so StripEmbeddedMaterial can reuse it with
 * itself as the material.
 */
package com.eldedor.android.mediation.core;

import android.view.View;
import android.view.ViewGroup;

import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;

public class StripMaterial extends Material {
    public StripMaterial(MediationSourceInfo source, MaterialImpl materialImpl, long materialExpireTime, int configId) {
        super(source, materialImpl, materialExpireTime, configId);
    }

    /** Adds the network's strip view to parent and reports the material shown. */
    static void addStrip(Material material, ViewGroup parent) {
        View strip = material.materialImpl.getStripView(parent.getContext());
        // A network may return no strip view; then nothing is added and the material is not
        // reported shown.
        if (strip != null) {
            parent.addView(strip);
            material.onShown();
        }
    }
}
