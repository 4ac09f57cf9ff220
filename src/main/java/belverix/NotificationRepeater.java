package belverix;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

/** Posts a notification again under its id, while it is still shown. */
public final class NotificationRepeater implements Runnable {
    public final int notifId;
    public final NotificationManager manager;
    public final Notification notification;

    public NotificationRepeater(int notifId, int kind, NotificationManager manager, Notification notification) {
        this.notifId = notifId;
        this.manager = manager;
        this.notification = notification;
    }

    @Override
    public void run() {
        try {
            // A cancelled (declined, rejected, dismissed) notification is not brought back.
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                if (active.getId() == notifId) { manager.notify(notifId, notification); return; }
            }
        } catch (Exception ignored) {}
    }
}
