/*
 * A network material that can also show itself as a notification.
 */
package com.eldedor.android.mediation.impl;

public abstract class NotificationMaterialImpl extends MaterialImpl {
    public abstract void showAsNotification();
}
