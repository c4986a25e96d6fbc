/*
 * Notified once an image's bitmap has been set.
 */
package com.eldedor.android.mediation.api;

public interface ImageBitmapChangeListener {
    void onImageBitmapSet();
}
