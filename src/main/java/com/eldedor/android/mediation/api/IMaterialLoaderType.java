package com.eldedor.android.mediation.api;

import com.eldedor.android.mediation.impl.LoadImpl;

/** One kind of loader an ad network offers. */
public interface IMaterialLoaderType {
    String getName();

    boolean canWork();

    /**
     * Whether a placement string has to come with this loader.
     */
    boolean needPlacement();

    boolean supportMultiFloor();

    /** 1 embedded, 2 popup, 3 strip, 4 incentive. */
    int getSourceType();

    LoadImpl createLoadImpl(int space, String placement, StripSize stripSize);
}
