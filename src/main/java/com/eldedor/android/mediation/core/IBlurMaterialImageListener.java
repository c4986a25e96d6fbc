/*
 * Callback that receives a BlurMaterialImage once it is ready.
 */
package com.eldedor.android.mediation.core;

public interface IBlurMaterialImageListener {
    void onBlurImageReady(BlurMaterialImage blurMaterialImage);
}
