package com.eldedor.android.mediation.api;

import android.view.View;

/**
 * Created by IMediation.createMaterialView; HostExample passes a null style.
 */
public interface IMaterialView {
    void setEmbeddedMaterial(IEmbeddedMaterial material);

    View getView();
}
