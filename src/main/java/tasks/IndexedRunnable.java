package tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.renreza.renreza.IncomingCallActivity;

import lanrorel.dnd.LanrorelDndPlugin;

/**
 * The incoming-call screen's 1 s tick: closes the screen once the call's notification is gone
 * (cancelled, answered or declined elsewhere) and, after 60 s of ringing, stops the ring and closes it.
 */
public final class IndexedRunnable implements Runnable {
    /** Ring ceiling of the incoming-call screen. */
    public static final long RING_CEILING_MS = 60000;

    public final IncomingCallActivity activity;

    public IndexedRunnable(IncomingCallActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void run() {
        IncomingCallActivity a = activity;
        if (a.handled || a.isFinishing()) return;
        long now = SystemClock.uptimeMillis();
        // The first tick comes 1 s after the screen was shown.
        if (a.timeoutStart == 0) a.timeoutStart = now - 1000;
        a.ringCount++;
        if (!notificationShown(a)) {
            a.finish();
            return;
        }
        if (now - a.timeoutStart >= RING_CEILING_MS) {
            try { LanrorelDndPlugin.dndHelper.stopRingtone(); } catch (Exception ignored) {}
            a.finish();
            return;
        }
        a.handler.postDelayed(this, 1000);
    }

    private static boolean notificationShown(IncomingCallActivity a) {
        try {
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                if (s.getId() == a.callIdHash) return true;
            }
            return false;
        } catch (Exception e) {
            // Unknown state: keep the screen until the ceiling.
            return true;
        }
    }
}
