package com.eldedor.android.mediation.impl;

import com.eldedor.android.mediation.api.IMaterialLoaderType;

import java.util.List;

/** An ad network adapter, given by the host. */
public interface IPlatform {
    /**
     * Loader types from all platforms are merged in order, and duplicates are dropped.
     */
    List<IMaterialLoaderType> getLoaderTypes();
}
