package belverix;

import android.app.Notification;
import android.app.NotificationManager;

/** Posts a notification again under its id. */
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
        try { manager.notify(notifId, notification); } catch (Exception ignored) {}
    }
}
