/*
 * Common to every material: click and close listeners, and destroy.
 */
package com.eldedor.android.mediation.api;

public interface IMaterial {
    void setOnMaterialClickListener(OnMaterialClickListener listener);

    void setOnMaterialCloseListener(OnMaterialCloseListener listener);

    void destroy();
}
