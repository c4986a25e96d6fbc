package com.eldedor.android.mediation.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.eldedor.android.mediation.api.IMaterialLoaderType;

/** One placement of an ad network: loads materials and reports them to its listener. */
public abstract class LoadImpl {
    protected ILoadImplListener mLoadImplListener;

    /**
     * Only one listener is held, and a later call replaces it.
     */
    public void setLoadImplListener(ILoadImplListener listener) {
        mLoadImplListener = listener;
    }

    /** The looper the loader runs on; null lets the loader use a thread per loader type. */
    public Looper getLooper() {
        return null;
    }

    public abstract IMaterialLoaderType getLoaderType();

    public abstract int getSSPId();

    public abstract void requestMediation(Context context, int count);

    public abstract void onTimeOut();

    public abstract long getMaxTimeOutTime();

    public abstract boolean supportTimeOut();

    public abstract boolean refreshSupported();

    /** Why this loader cannot load now, or null when it can. */
    public abstract String notMetCondition();

    /**
     * NEW_TASK is needed because context may not be an Activity. BrowserRedirectContext passes its
     * base context here when no browser takes the intent.
     */
    public void startCTAActivity(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public abstract void destroy();
}
