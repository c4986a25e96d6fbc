package com.eldedor.android.mediation.core;

import android.content.Context;

import com.eldedor.android.mediation.sdk.MaterialImageView;

/** The backdrop of a MaterialMediaView: shows loading until its bitmap arrives. */
public class AdLoadingView extends MaterialImageView {
    /**
     * Adds no behaviour of its own to MaterialImageView.
     */
    public AdLoadingView(Context context) {
        super(context);
    }
}
