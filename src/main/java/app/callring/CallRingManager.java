/*
 * Keeps an incoming call's ringtone, ring notification and SharedPreferences markers consistent.
 * Every method that touches the player or the markers synchronizes on this instance, so start,
 * stop, decline, claim and drain run one at a time. The player itself is stored in
 * LanrorelDndPlugin.ringPlayer. The markers are timestamps keyed by a prefix plus the call id:
 * declineCall and claimRing write them, and drainPending removes them and returns the fresh ids.
 */
package app.callring;

import android.app.AutomaticZenRule;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.renreza.renreza.IncomingCallActivity;

import lanrorel.dnd.LanrorelDndPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Ring and decline state of incoming calls. The one instance is LanrorelDndPlugin.dndHelper, which
 * is also the lock for the ring state and the "lanrorel_dnd_override" call markers.
 */
public final class CallRingManager {
    private static final String TAG = "CallRingManager";
    private static final String PREFS = "lanrorel_dnd_override";

    /** The notification whose ring is playing, cancelled by dismissAndDelete. */
    private Context ringContext;
    private int ringNotifId;
    private boolean hasRingNotif;

    /**
     * kind is not stored. Every instance starts with no ring notification recorded.
     */
    public CallRingManager(int kind) {
    }

    public static NotificationManager getNotificationManager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts the looping default ringtone for the call notification notifId, once. */
    public void startRingtone(Context ctx, int notifId) {
        synchronized (this) {
            // The application context is kept instead of ctx, so holding it until dismissAndDelete
            // does not keep an activity alive.
            ringContext = ctx.getApplicationContext();
            ringNotifId = notifId;
            hasRingNotif = true;
            // A ring that is already playing is left alone, but the notification id is still
            // replaced first. dismissAndDelete then cancels the latest call's notification.
            if (LanrorelDndPlugin.ringPlayer != null) return;
            MediaPlayer player = new MediaPlayer();
            try {
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
                // When no actual default ringtone is set, this falls back to the system's
                // default-ringtone setting.
                if (uri == null) uri = Settings.System.DEFAULT_RINGTONE_URI;
                player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
                player.setDataSource(ctx, uri);
                player.setLooping(true);
                // prepare is synchronous and throws on a bad source, which lands in the catch
                // before anything is stored.
                player.prepare();
                player.start();
                // The player is stored only after start succeeds, so a failed start leaves
                // ringPlayer null and a later call tries again.
                LanrorelDndPlugin.ringPlayer = player;
            } catch (Exception e) {
                Log.w(TAG, "ringtone start failed: " + e.getMessage());
                // Errors from release are ignored, so the start failure is the only one logged.
                try { player.release(); } catch (Exception ignored) {}
            }
        }
    }

    public void stopRingtone() {
        synchronized (this) {
            MediaPlayer player = LanrorelDndPlugin.ringPlayer;
            // The field is cleared before stopping, so it never points at a released player, even
            // if stop or release throws.
            LanrorelDndPlugin.ringPlayer = null;
            if (player == null) return;
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
        }
    }

    /** Stops the ring and removes the ringing call's notification (it is ongoing, not auto-cancel). */
    public void dismissAndDelete() {
        synchronized (this) {
            // The lock on this is reentrant, so calling stopRingtone while already holding it is
            // allowed.
            stopRingtone();
            if (hasRingNotif && ringContext != null) {
                try { getNotificationManager(ringContext).cancel(ringNotifId); } catch (Exception ignored) {}
            }
            // The flag is cleared even when cancel failed, so a second dismiss does not try to
            // cancel again.
            hasRingNotif = false;
        }
    }

    /** Declines callId: ring stopped, its notification cancelled, the decline marker left for Dart. */
    public void declineCall(Context ctx, String callId, String callerName, boolean isVideo, String appName) {
        synchronized (this) {
            stopRingtone();
            // Cancels by callId.hashCode(), not by ringNotifId, and leaves hasRingNotif untouched.
            try { getNotificationManager(ctx).cancel(callId.hashCode()); } catch (Exception ignored) {}
            long now = System.currentTimeMillis();
            // Both markers get the same timestamp. commit writes synchronously, so the decline is
            // on disk before this method returns.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("pending_decline_" + callId, now)
                .putLong("ring_consumed_" + callId, now)
                .commit();
        }
    }

    /** True for the first claim of callId; later claims are false until releaseRing. */
    public boolean claimRing(Context ctx, String callId) {
        synchronized (this) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String key = "ring_claim_" + callId;
            // The check and the write happen under the same lock, so two threads claiming one id
            // cannot both find it absent. A failed commit also answers false.
            if (prefs.contains(key)) return false;
            return prefs.edit().putLong(key, System.currentTimeMillis()).commit();
        }
    }

    /** Removes the pending_accept_ keys and returns the ids written less than 2 min ago. */
    public List<String> getPendingAccepts(Context ctx) {
        return drainPending(ctx, "pending_accept_");
    }

    /**
     * Sweeps every key starting with prefix ("pending_accept_", "pending_open_") and returns the
     * ids (the rest of the key) still inside the freshness window (2 min), removing them all.
     */
    public List<String> drainPending(Context ctx, String prefix) {
        List<String> drained;
        synchronized (this) {
            try {
                SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                // 120000 ms is 2 minutes. A marker aged exactly 120000 ms is already too old.
                long freshWindowMs = 120000;
                ArrayList<String> ready = new ArrayList<>();
                SharedPreferences.Editor edit = prefs.edit();
                // Every key with the prefix is removed, including stale or unparseable ones,
                // but only those under 2 min old are returned. For example, stored
                // now-30000 is returned and stored now-200000 is only removed. Values may
                // be numbers or numeric strings, and anything else reads as 0 and is
                // dropped.
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // The prefix match is case-sensitive because ignoreCase is false.
                    if (kotlin.text.StringsKt.startsWith(key, prefix, false)) {
                        edit.remove(key);
                        long stored;
                        if (value instanceof Number) {
                            stored = ((Number) value).longValue();
                        } else if (value instanceof String) {
                            Long parsed = kotlin.text.StringsKt.toLongOrNull((String) value);
                             stored = parsed != null ? parsed : 0L;
                        } else {
                            stored = 0;
                        }
                        // A stored value of 0 marks a value that could not be read. Such keys are
                        // removed but never returned.
                        if (stored != 0) {
                            long age = now - stored;
                            // The lower bound rejects timestamps in the future, such as
                            // after the clock moved back.
                            if (0 <= age && age < freshWindowMs) {
                                ready.add(kotlin.text.StringsKt.removePrefix(key, prefix));
                            }
                        }
                    }
                }
                // commit, not apply, so the keys are gone on disk before the ids are returned. If
                // anything above throws, nothing is committed and an empty list is
                // returned.
                edit.commit();
                drained = ready;
            } catch (Exception ignored) {
                drained = Collections.emptyList();
            }
        }
        return drained;
    }

    /** Removes the app's own automatic zen rules (needs notification policy access). */
    public static void releaseZenRules(Context ctx) {
        try {
            NotificationManager nm = getNotificationManager(ctx);
            // Without policy access the rules cannot be read or removed, so the method returns
            // quietly.
            if (!nm.isNotificationPolicyAccessGranted()) return;
            Map<String, AutomaticZenRule> rules = nm.getAutomaticZenRules();
            // Walks a copy of the ids, and each removal failure is caught on its own, so one rule
            // that cannot be removed does not stop the rest.
            for (String id : new ArrayList<>(rules.keySet())) {
                try { nm.removeAutomaticZenRule(id); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            Log.w(TAG, "releaseZenRules failed: " + e.getMessage());
        }
    }

    /** The incoming-call screen for lockMode, or null when it does not resolve. */
    public static Intent buildIncomingCallIntent(Context ctx, String lockMode, String callId,
            String callerName, boolean isVideo, String appName) {
        Intent intent = new Intent(ctx, IncomingCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("lanrorel_lock_mode", lockMode);
        intent.putExtra("lanrorel_call_id", callId);
        intent.putExtra("lanrorel_caller_name", callerName);
        intent.putExtra("lanrorel_is_video", isVideo);
        intent.putExtra("lanrorel_app_name", appName);
        // resolveActivity returns null when no activity matches, and callers then get null instead
        // of an intent that cannot start.
        if (intent.resolveActivity(ctx.getPackageManager()) == null) return null;
        return intent;
    }

    public static Intent buildBroadcastIntent(Context ctx, String action, Bundle extras) {
        Intent intent = new Intent(action);
        // setPackage limits delivery of the broadcast to receivers in this app.
        intent.setPackage(ctx.getPackageName());
        if (extras != null) intent.putExtras(extras);
        return intent;
    }
}
