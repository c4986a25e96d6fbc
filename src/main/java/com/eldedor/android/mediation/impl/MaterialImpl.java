/*
 * Base for one material of an ad network. Subclasses give the texts and image URLs the plug-in
 * shows, the identifiers and expiry times the loaders and caches read, and the hooks to record
 * impressions, refresh, register click views under a root, build a strip view and release
 * resources. Events flow back through the listener set with setMaterialImplListener.
 */
package com.eldedor.android.mediation.impl;

import android.content.Context;
import android.view.View;

import java.util.List;

/** One material of an ad network. */
public abstract class MaterialImpl {
    /**
     * Subclasses report shown, click and close events through this protected field; it stays null
     * until a listener is set.
     */
    protected IMaterialImplListener mMaterialImplListener;

    public void setMaterialImplListener(IMaterialImplListener listener) {
        mMaterialImplListener = listener;
    }

    public abstract void onRecordImpression();

    public abstract int getSSPId();

    public abstract int getMaterialType();

    public abstract long getDefaultExpireTime();

    /** A positive value overrides the time left before the material expires. */
    public abstract long getValidTime();

    public abstract void forceRefresh(IForceRefreshListener listener);

    public abstract void destroy();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getActionTitle();

    public abstract String getIconUrl();

    public abstract String getBannerUrl();

    public abstract void registerClickView(Context context, View root, List<View> clickViews);

    public abstract View getStripView(Context context);
}
