/*
 * A media view that can be loaded, asked about supportCut and recycled.
 */
package com.eldedor.android.mediation.impl;

import android.view.View;

public interface ISSPMedia {
    View getMediaView();

    void loadMedia();

    boolean supportCut();

    void recycle();
}
