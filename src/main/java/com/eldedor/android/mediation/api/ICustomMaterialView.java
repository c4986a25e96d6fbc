package com.eldedor.android.mediation.api;

import android.view.View;

/** Given by the host: its own layout for a material; any view but the root may be null. */
public interface ICustomMaterialView {
    /**
     * The one view here that must never be null.
     */
    View getRootView();

    View getBannerView();

    View getIconView();

    View getTitleView();

    View getDescriptionView();

    View getCTAView();
}
