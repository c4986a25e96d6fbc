package com.eldedor.android.mediation.api;

public interface INotificationMaterial extends IMaterial {
    /**
     * HostExample then reads the NotificationManager's active notifications.
     */
    void showAsNotification();
}
