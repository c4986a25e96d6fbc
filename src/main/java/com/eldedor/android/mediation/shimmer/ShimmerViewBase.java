/*
 * Declares what a shimmer view exposes: setup callback and state, shimmer on/off, and gradient x
 * position.
 */
package com.eldedor.android.mediation.shimmer;

public interface ShimmerViewBase {
    public void setAnimationSetupCallback(ShimmerViewHelper.AnimationSetupCallback callback);

    public boolean isSetUp();

    public boolean isShimmering();

    public void setShimmering(boolean isShimmering);

    public void setGradientX(float gradientX);

    public float getGradientX();
}
