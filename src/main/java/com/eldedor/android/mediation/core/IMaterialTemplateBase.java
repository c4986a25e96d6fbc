package com.eldedor.android.mediation.core;

import android.view.View;

/** Finds the parts of a material's layout under its root; any may be null. */
public interface IMaterialTemplateBase {
    /**
     * Each lookup runs under the given root, so one template can serve any number of layouts.
     */
    View getIconView(View root);

    View getMediaView(View root);

    View getTitleView(View root);

    View getDescriptionView(View root);

    View getCTAView(View root);

    View getTitleBar(View root);
}
