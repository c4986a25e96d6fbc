/*
 * A media view that shows a given embedded material's media.
 */
package com.eldedor.android.mediation.api;

import android.view.View;

public interface IMaterialMediaView {
    void setEmbeddedMaterial(IEmbeddedMaterial material);

    View getView();
}
