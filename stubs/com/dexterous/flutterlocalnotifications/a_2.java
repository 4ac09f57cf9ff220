// Stand-in for flutter_local_notifications' outlined NotificationChannel setters (which setter each is, is not evident: n = lock-screen visibility public, A = vibration on).
package com.dexterous.flutterlocalnotifications;

import android.app.Notification;
import android.app.NotificationChannel;

public final class a_2 {
    public static void n(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void A(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
