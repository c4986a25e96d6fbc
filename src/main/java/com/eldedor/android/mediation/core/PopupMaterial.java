/*
 * A plain Material for popup spaces, built by PopupMaterialLoader; EmbeddedPopupMaterial and
 * StripPopupMaterial extend it.
 */
package com.eldedor.android.mediation.core;

import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;

public class PopupMaterial extends Material {
    public PopupMaterial(MediationSourceInfo source, MaterialImpl materialImpl, long materialExpireTime, int configId) {
        super(source, materialImpl, materialExpireTime, configId);
    }
}
