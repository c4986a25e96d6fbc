/*
 * Exposes the plug-in's material image view to the host as a View.
 */
package com.eldedor.android.mediation.api;

import android.view.View;

public interface IMaterialImageView {
    View getView();
}
