/*
 * Wraps a loaded notification ad. The base class keeps the implementation passed in, and a second,
 * typed reference to that same object lets showAsNotification display the ad and then report the
 * showing.
 */
package com.eldedor.android.mediation.core;

import com.eldedor.android.mediation.api.INotificationMaterial;
import com.eldedor.android.mediation.impl.MaterialImpl;
import com.eldedor.android.mediation.impl.NotificationMaterialImpl;
import com.eldedor.android.mediation.sdk.MediationSourceInfo;

public class NotificationMaterial extends Material implements INotificationMaterial  {

    private NotificationMaterialImpl mNotificationMaterialImpl;
    public NotificationMaterial(MediationSourceInfo source, MaterialImpl mi, long materialExpireTime, int configId) {
        super(source, mi, materialExpireTime, configId);
        // Throws ClassCastException unless mi is a NotificationMaterialImpl.
        mNotificationMaterialImpl = (NotificationMaterialImpl) mi;
    }

    @Override
    public void showAsNotification() {
        mNotificationMaterialImpl.showAsNotification();
        onShown(false);
    }
}
