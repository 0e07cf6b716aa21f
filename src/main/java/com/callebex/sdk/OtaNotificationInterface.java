package com.callebex.sdk;

import android.app.Notification;

/**
 * Implemented by the Application: the notification the service shows while it stays in the
 * foreground for a vehicle connection.
 */
public interface OtaNotificationInterface {
    Notification getNotification();
}
