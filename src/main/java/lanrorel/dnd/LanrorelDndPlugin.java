/*
 * Bridges a Flutter method channel to Android's Do Not Disturb and notification services for
 * incoming calls. It can temporarily force the interruption filter to "all" and later restore it,
 * mark notification channels to bypass DND, post and cancel a call-style incoming-call
 * notification, and report per-call ring, decline and open markers along with a diagnostic
 * environment map. State is shared through the SharedPreferences file "lanrorel_dnd_override"
 * (go_silent, saved_filter/saved_at and per-call keys) and through static fields, with dndHelper
 * serving as the lock. overrideStart must run before overrideStop or the next engine attach has a
 * snapshot to restore; on API 35 and above the filter is never forced and zen rules are released
 * instead.
 */
package lanrorel.dnd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import io.flutter.plugin.common.EventChannel.EventSink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.renreza.lanrorel_dnd.LanrorelCallActionReceiver;

import belverix.NotificationRepeater;

import ring.RingController;

import app.callring.CallRingManager;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance is created per engine attachment, but the static fields below outlive it and are
 * shared by every attachment in the process.
 */
public final class LanrorelDndPlugin implements FlutterPlugin, MethodCallHandler {

    /**
     * Shared helper for ringtone, ring-claim and pending-marker work; it is also the monitor that
     * isIncomingRinging, releaseRing and ringConsumed synchronize on.
     */
    public static final CallRingManager dndHelper = new CallRingManager(7);
    public static EventSink eventHandler = null;

    public MethodChannel channel;
    public Context appContext;

    // Ringtone player state
    public static MediaPlayer ringPlayer = null;
    public static RingController ringController = null;

    public static int activeCallCount = 0;
    /**
     * Delays in milliseconds for re-posting the call notification. Each delay is scheduled from
     * the moment of posting, not chained, so five reposts fire at 120, 400, 900, 2000 and 4000 ms,
     * the last about 4 s after the first post.
     */
    public static final long[] repostDelays = {120, 400, 900, 2000, 4000};
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Every case in onMethodCall reads appContext, so no call can be served before this
        // assignment has run.
        appContext = binding.getApplicationContext();
        // The channel name must match the one used on the Dart side, or no calls arrive here.
        channel = new MethodChannel(binding.getBinaryMessenger(), "lanrorel_dnd");
        channel.setMethodCallHandler(this);

        // A filter saved by an earlier run: once it is at least 2 min old it is restored
        // (only while under 10 min) and the saved value is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // On API 35 and above overrideStart never saves a filter, so there is no snapshot to
            // restore; only zen rules are released.
            CallRingManager.releaseZenRules(appContext);
        } else {
            SharedPreferences prefs = appContext.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE);
            if (prefs.contains("saved_filter")) {
                // A missing saved_at reads as 0, which makes the age huge, so the snapshot is
                // dropped without being restored.
                long savedAt = prefs.getLong("saved_at", 0);
                long age = System.currentTimeMillis() - savedAt;
                // Worked cases: saved 60 s ago gives age 60000, below 120000, so the keys are left
                // alone, as an override may still be running. Saved 5 min ago (300000) is restored
                // and dropped. Saved 30 min ago is dropped without a restore.
                if (age >= 120000) {
                    NotificationManager nm = CallRingManager.getNotificationManager(appContext);
                    // Changing the filter needs notification policy access. Without it, or on any
                    // exception, the restore is skipped but the keys are still removed below.
                    if (age < 600000 && nm.isNotificationPolicyAccessGranted()) {
                        try { nm.setInterruptionFilter(prefs.getInt("saved_filter", NotificationManager.INTERRUPTION_FILTER_ALL)); }
                        catch (Exception ignored) {}
                    }
                    prefs.edit().remove("saved_filter").remove("saved_at").apply();
                }
            }
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is detached; static ringtone and helper state keeps living after
        // detach.
        channel.setMethodCallHandler(null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // A null method name cannot be switched on, so it is answered as not implemented.
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {

            // Returns true when the filter is already "all" or was switched to it, and false on
            // API 35 and above, with Go silent on, without policy access, or on an exception.
            case "overrideStart": {
                Context ctx = appContext;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    result.success(false);
                    break;
                }
                // Starts as true so that a filter that is already INTERRUPTION_FILTER_ALL still
                // reports success without writing anything.
                boolean forced = true;
                // Respect "Go silent" — skip DND force if user opted out
                SharedPreferences globalPrefs = ctx.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE);
                if (globalPrefs.getBoolean("go_silent", false)) {
                    result.success(false);
                    break;
                }
                NotificationManager nm = CallRingManager.getNotificationManager(ctx);
                if (nm.isNotificationPolicyAccessGranted()) {
                    try {
                        int current = nm.getCurrentInterruptionFilter();
                        if (current != NotificationManager.INTERRUPTION_FILTER_ALL) {
                            SharedPreferences prefs = ctx.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE);
                            // Only the first snapshot is kept. If the filter is changed again
                            // while the app is overriding, the user's original filter and its
                            // timestamp survive instead of being replaced.
                            if (!prefs.contains("saved_filter")) {
                                // First snapshot — also record when it was taken
                                prefs.edit().putInt("saved_filter", current)
                                       .putLong("saved_at", System.currentTimeMillis())
                                       .apply();
                            }
                            // Prefs are written before the filter changes, so a crash between the
                            // two steps still leaves something for onAttachedToEngine to restore.
                            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                        }
                    } catch (Exception e) {
                        forced = false;
                    }
                } else {
                    forced = false;
                }
                result.success(forced);
                break;
            }

            // Always answers null. The saved filter is restored only if it is under 10 minutes old
            // and access is held; the keys are cleared in every case.
            case "overrideStop": {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    CallRingManager.releaseZenRules(appContext);
                } else {
                    SharedPreferences prefs = appContext.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE);
                    if (prefs.contains("saved_filter")) {
                        int saved = prefs.getInt("saved_filter", NotificationManager.INTERRUPTION_FILTER_ALL);
                        long savedAt = prefs.getLong("saved_at", 0);
                        NotificationManager nm = CallRingManager.getNotificationManager(appContext);
                        // Example: saved 9 min ago gives 540000, below 600000, so the filter is
                        // restored; saved 11 min ago is only cleared.
                        if (System.currentTimeMillis() - savedAt < 600000
                                && nm.isNotificationPolicyAccessGranted()) {
                            try { nm.setInterruptionFilter(saved); }
                            catch (Exception ignored) {}
                        }
                        prefs.edit().remove("saved_filter").remove("saved_at").apply();
                    }
                }
                result.success(null);
                break;
            }

            case "ensureCallChannelBypass": {
                Context ctx = appContext;
                // Shares its logic with the public static helper at the bottom of the class, so
                // other native code gets the same answer.
                result.success(applyDndBypassToCallChannel(ctx));
                break;
            }

            case "setGoSilent": {
                // A missing or null "on" argument counts as false, so calling without arguments
                // turns Go silent off.
                Boolean onArg = (Boolean) call.argument("on");
                boolean on = onArg != null && onArg;
                Context ctx = appContext;
                SharedPreferences prefs = ctx.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("go_silent", on).apply();
                // When enabling Go Silent, clear bypass on existing channels too
                if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        NotificationManager nm = CallRingManager.getNotificationManager(ctx);
                        if (nm.isNotificationPolicyAccessGranted()) {
                            // Only these two fixed channel ids are cleared; channels made
                            // bypass-capable through ensureChannelBypass under other ids keep
                            // their bypass.
                            for (String chId : Arrays.asList("callkit_incoming_channel_id", "renreza_channel")) {
                                NotificationChannel ch = nm.getNotificationChannel(chId);
                                // Only channels that currently report DND bypass are cleared and
                                // registered again. With no policy access
                                // nothing changes, but the flag is still stored.
                                if (ch != null && ch.canBypassDnd()) {
                                    ch.setBypassDnd(false);
                                    // The modified channel object is handed back to the manager,
                                    // since editing a fetched channel alone does not update the
                                    // registered one.
                                    nm.createNotificationChannel(ch);
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
                result.success(null);
                break;
            }

            case "isIncomingRinging": {
                // True while an incoming call's ringtone player exists.
                boolean ringing;
                // Reads ringPlayer under the same monitor used elsewhere on dndHelper, so the
                // answer reflects a completed assignment.
                synchronized (dndHelper) {
                    ringing = ringPlayer != null;
                }
                result.success(ringing);
                break;
            }

            case "isGoSilent": {
                Context ctx = appContext;
                SharedPreferences prefs = ctx.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE);
                result.success(prefs.getBoolean("go_silent", false));
                break;
            }

            case "ensureChannelBypass": {
                // A null or empty id skips all work and answers false.
                String id = (String) call.argument("id");
                boolean canBypass = false;
                if (id != null && !id.isEmpty()) {
                    Context ctx = appContext;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Skip if user opted into "Go silent" mode
                        SharedPreferences goSilent = ctx.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE);
                        if (!goSilent.getBoolean("go_silent", false)) {
                            try {
                                NotificationManager nm = CallRingManager.getNotificationManager(ctx);
                                if (nm.isNotificationPolicyAccessGranted()) {
                                    NotificationChannel ch = nm.getNotificationChannel(id);
                                    if (ch != null) {
                                        if (!ch.canBypassDnd()) {
                                            ch.setBypassDnd(true);
                                            nm.createNotificationChannel(ch);
                                        }
                                        // Re-read to confirm actual state
                                        ch = nm.getNotificationChannel(id);
                                        canBypass = ch != null && ch.canBypassDnd();
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                    } else {
                        // Channels only exist from Android O on; report bypass as available before that
                        canBypass = true;
                    }
                }
                result.success(canBypass);
                break;
            }

            // Answers "posted" or "error". An empty callId or a device below Android O always
            // gives "error" with nothing posted.
            case "showIncomingCallStyle": {
                String callkitId = (String) call.argument("callId");
                // A missing callId becomes empty, which fails the length check below and yields
                // "error".
                if (callkitId == null) callkitId = "";
                String callerName = call.argument("callerName") != null ? (String) call.argument("callerName") : "";
                Boolean isVideoBool = (Boolean) call.argument("isVideo");
                // Encoded as an int because EXTRA_CALLKIT_TYPE is stored with putInt: 1 for video,
                // 0 for voice.
                int isVideo = (isVideoBool != null && isVideoBool) ? 1 : 0;
                byte[] avatarBytes = (byte[]) call.argument("avatar");
                // forceWhenLocked defaults to false; only when set is the ringtone
                // started locally (and then only if "Go silent" is off).
                Boolean forceArg = (Boolean) call.argument("forceWhenLocked");
                boolean forceWhenLocked  = forceArg  != null && forceArg;
                Boolean fullscreenArg    = (Boolean) call.argument("fullScreenWhenLocked");
                // fullScreenWhenLocked defaults to true; false posts the call without a full-screen intent.
                boolean fullScreenWhenLocked = fullscreenArg == null || fullscreenArg;
                // When the caller sends no appName, "Lanrorel" is used in every intent extra.
                String appName = call.argument("appName") != null ? (String) call.argument("appName") : "Lanrorel";

                String outcome = "error"; // posted | error
                if (callkitId.length() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Context ctx = appContext;
                    // Create the incoming-call channel if it doesn't exist yet
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationManager mgrChk = CallRingManager.getNotificationManager(ctx);
                            NotificationChannel chkCh = mgrChk.getNotificationChannel("callkit_incoming_channel_id");
                            // The channel is created only when absent, so an existing channel's
                            // settings, including any the user changed, are left untouched.
                            if (chkCh == null) {
                                NotificationChannel builtChk = new NotificationChannel("callkit_incoming_channel_id", "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
                                com.dexterous.flutterlocalnotifications.a_2.n(builtChk);
                                com.dexterous.flutterlocalnotifications.a_2.A(builtChk);
                                mgrChk.createNotificationChannel(builtChk);
                            }
                        }
                    } catch (Exception ignored) {}

                    try {
                        NotificationManager mgr = CallRingManager.getNotificationManager(ctx);
                        // The id's hash is the notification id and the base for the PendingIntent
                        // request codes: body tap uses notifId, accept +1, decline +2, full screen
                        // +3. With FLAG_UPDATE_CURRENT, distinct codes keep the intents from
                        // overwriting each other. Example: "abc" hashes to 96354, giving 96354,
                        // 96355, 96356 and 96357.
                        int notifId = callkitId.hashCode();

                        Person.Builder pb = new Person.Builder();
                        // A blank or whitespace-only caller name shows as "Incoming call".
                        pb.setName(kotlin.text.StringsKt.isBlank(callerName) ? "Incoming call" : callerName);
                        IconCompat avatarIcon = null;
                        if (avatarBytes != null && avatarBytes.length > 0) {
                            try {
                                // decodeByteArray returns null for bytes it cannot decode, which
                                // leaves avatarIcon null and selects the default avatar below.
                                Bitmap bm = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
                                if (bm != null) avatarIcon = IconCompat.createWithBitmap(bm);
                            } catch (Exception ignored) {}
                        }
                        if (avatarIcon == null) {
                            // Default avatar
                            avatarIcon = IconCompat.createWithResource(ctx, com.renreza.renreza.R.drawable.ic_default_avatar);
                        }
                        pb.setIcon(avatarIcon);
                        pb.setImportant(true);
                        Person person = pb.build();

                        // Extras for the CallKit broadcast fallback of the accept action
                        Bundle baseExtras = new Bundle();
                        baseExtras.putString("EXTRA_CALLKIT_ID", callkitId);
                        baseExtras.putString("EXTRA_CALLKIT_NAME_CALLER", callerName);
                        baseExtras.putString("EXTRA_CALLKIT_APP_NAME", appName);
                        baseExtras.putInt("EXTRA_CALLKIT_TYPE", isVideo);
                        baseExtras.putBoolean("EXTRA_CALLKIT_CALLING_SHOW", false);

                        // Launcher activity with accept extras, used when no lock-screen accept target exists
                        Intent openIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                        if (openIntent != null) {
                            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            openIntent.putExtra("lanrorel_call_action", "accept");
                            openIntent.putExtra("lanrorel_call_id", callkitId);
                            openIntent.putExtra("lanrorel_caller_name", callerName);
                            openIntent.putExtra("lanrorel_is_video", isVideo != 0);
                            openIntent.putExtra("lanrorel_app_name", appName);
                        }

                        // Accept: activity if one is available, otherwise the CallKit accept broadcast
                        Intent nativeAcceptIntent = CallRingManager.buildIncomingCallIntent(ctx,
                            "lock_accept", callkitId, callerName, isVideo != 0, appName);
                        // Accept resolution order: the "lock_accept" intent from
                        // buildIncomingCallIntent, then the launcher intent with accept extras,
                        // then the CallKit accept broadcast.
                        if (nativeAcceptIntent == null) nativeAcceptIntent = openIntent;
                        PendingIntent acceptPI;
                        if (nativeAcceptIntent != null) {
                            acceptPI = PendingIntent.getActivity(ctx, notifId + 1,
                                nativeAcceptIntent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            Intent acceptBroadcastFallback = CallRingManager.buildBroadcastIntent(ctx,
                                "com.hiennv.flutter_callkit_incoming.ACTION_CALL_ACCEPT", baseExtras);
                            acceptPI = PendingIntent.getBroadcast(ctx, notifId + 1, acceptBroadcastFallback,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        // Decline goes through the plugin's own receiver
                        Intent declineIntent = new Intent(ctx, LanrorelCallActionReceiver.class);
                        // The action is prefixed with the package name so it stays distinct per
                        // app; the receiver is named explicitly in the intent.
                        declineIntent.setAction(ctx.getPackageName() + ".LANROREL_ACTION_DECLINE");
                        declineIntent.putExtra("lanrorel_call_id", callkitId);
                        declineIntent.putExtra("lanrorel_caller_name", callerName);
                        declineIntent.putExtra("lanrorel_is_video", isVideo != 0);
                        declineIntent.putExtra("lanrorel_app_name", appName);
                        PendingIntent declinePI = PendingIntent.getBroadcast(ctx, notifId + 2,
                            declineIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                        // forIncomingCall takes the decline intent before the answer intent;
                        // swapping them would swap the buttons' effects.
                        NotificationCompat.CallStyle callStyle =
                            NotificationCompat.CallStyle.forIncomingCall(person, declinePI, acceptPI);

                        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, "callkit_incoming_channel_id")
                            .setSmallIcon(isVideo != 0
                                ? com.renreza.renreza.R.drawable.ic_video_call
                                : com.renreza.renreza.R.drawable.ic_phone)
                            .setContentTitle(isVideo != 0 ? "Incoming video call" : "Incoming voice call")
                            .setStyle(callStyle)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setColor(0xFF0955FA)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setOnlyAlertOnce(true)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                        // Body tap target
                        Intent contentIntent = CallRingManager.buildIncomingCallIntent(ctx,
                            "lock_open", callkitId, callerName, isVideo != 0, appName);
                        if (contentIntent == null) {
                            contentIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                        }
                        // Body tap target resolution: "lock_open" intent first, then the launcher
                        // intent. If both are null, nothing is posted on API 31 and above; older
                        // versions post without a content intent.
                        if (contentIntent == null) {
                            // Without a tap target nothing is posted on Android 12+
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                result.success(outcome);
                                // Breaks out of the switch after answering, so the answer at the
                                // end of the case is never sent twice; reposts and the ringtone
                                // are skipped too.
                                break;
                            }
                        } else {
                            contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            contentIntent.putExtra("lanrorel_call_action", "open");
                            contentIntent.putExtra("lanrorel_call_id", callkitId);
                            contentIntent.putExtra("lanrorel_caller_name", callerName);
                            contentIntent.putExtra("lanrorel_is_video", isVideo != 0);
                            contentIntent.putExtra("lanrorel_app_name", appName);
                            // Request code notifId, distinct from the accept (+1), decline (+2)
                            // and full-screen (+3) codes.
                            PendingIntent openPI = PendingIntent.getActivity(ctx, notifId, contentIntent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            nb.setContentIntent(openPI);

                            // The full-screen intent is set only when a body tap target exists, so
                            // a post without a content intent never gets a full-screen intent
                            // either.
                            if (fullScreenWhenLocked) {
                                // Full-screen target, falling back to the body tap target
                                Intent fullScreenIntent = CallRingManager.buildIncomingCallIntent(ctx,
                                    "lock_fullscreen", callkitId, callerName, isVideo != 0, appName);
                                if (fullScreenIntent == null) {
                                    fullScreenIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                                }
                                if (fullScreenIntent != null) {
                                    fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    nb.setFullScreenIntent(PendingIntent.getActivity(ctx, notifId + 3, fullScreenIntent,
                                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT), true);
                                } else {
                                    // With no full-screen target, the body tap PendingIntent is
                                    // reused, so the screen still opens into the app.
                                    nb.setFullScreenIntent(openPI, true);
                                }
                            }
                        }

                        // Tag the post so a later post for the same id can tell it is this call-style banner
                        Bundle lanrorelTag = new Bundle();
                        lanrorelTag.putBoolean("lanrorel_callstyle_banner", true);
                        nb.addExtras(lanrorelTag);
                        Notification notif = nb.build();
                        try {
                            StatusBarNotification existing = null;
                            // Only the numeric id is compared; a notification from another source
                            // with the same id also matches.
                            for (StatusBarNotification s : mgr.getActiveNotifications()) {
                                if (s.getId() == notifId) { existing = s; break; }
                            }
                            // SKIP the cancel if the existing slot already has lanrorel_callstyle_banner
                            if (existing != null) {
                                BaseBundle extras = existing.getNotification().extras;
                                boolean alreadyStamped = extras != null && extras.getBoolean("lanrorel_callstyle_banner", false);
                                // A notification in this slot without the stamp is cancelled
                                // first, so the call banner is posted as a new notification rather
                                // than as an update of it.
                                if (!alreadyStamped) {
                                    mgr.cancel(notifId);
                                }
                                // else: reuse the existing slot; notify() below replaces it in place.
                            }
                        } catch (Exception ignored) {}
                        mgr.notify(notifId, notif);

                        // Re-post the same notification after each repost delay
                        Handler h = new Handler(Looper.getMainLooper());
                        for (long d : repostDelays) {
                            // Each delay schedules its own repeater carrying the same id, manager
                            // and built notification, so every repost shows the content built
                            // above.
                            h.postDelayed(new NotificationRepeater(notifId, 3, mgr, notif), d);
                        }

                        if (forceWhenLocked) {
                            SharedPreferences p = ctx.getSharedPreferences("lanrorel_dnd_override",
                                Context.MODE_PRIVATE);
                            boolean goSilent = p.getBoolean("go_silent", false);
                            if (!goSilent) {
                                // Ringing goes through the shared helper with the notification id,
                                // and only when forceWhenLocked is set and Go silent is off.
                                dndHelper.startRingtone(ctx, notifId);
                            }
                        }

                        outcome = "posted";
                    } catch (Exception ignored) {
                        // Any exception in this block, including one after the notification has
                        // been posted, makes the answer "error".
                        outcome = "error";
                    }
                }
                result.success(outcome);
                break;
            }

            // Always answers null. With a non-empty id it stops the ringtone and cancels the
            // notification whose id is the same hash used when posting.
            case "cancelIncomingCallStyle": {
                String callkitId = call.argument("callId") != null ? (String) call.argument("callId") : "";
                if (callkitId.length() > 0) {
                    Context ctx = appContext;
                    // stopRingtone takes no call id, so it stops whatever ringtone the helper is
                    // playing, not only this call's.
                    dndHelper.stopRingtone();
                    try {
                        NotificationManager mgr = CallRingManager.getNotificationManager(ctx);
                        int notifId = callkitId.hashCode();
                        mgr.cancel(notifId);
                    } catch (Exception ignored) {}
                }
                result.success(null);
                break;
            }

            case "claimRing": {
                String callkitId = call.argument("callId") != null ? (String) call.argument("callId") : "";
                boolean claimed;
                // An empty id is answered true at once without touching stored claims.
                if (callkitId.length() == 0) {
                    claimed = true; // nothing to dedupe
                } else {
                    Context ctx = appContext;
                    // Whether this caller wins the ring for the id is decided entirely by the
                    // helper.
                    claimed = dndHelper.claimRing(ctx, callkitId);
                }
                result.success(claimed);
                break;
            }

            case "releaseRing": {
                String callkitId = call.argument("callId") != null ? (String) call.argument("callId") : "";
                if (callkitId.length() > 0) {
                    Context ctx = appContext;
                    synchronized (dndHelper) {
                        try {
                            // The key is "ring_claim_" plus the id. commit writes synchronously,
                            // so the removal is on disk before the dndHelper lock is released.
                            ctx.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE).edit()
                                .remove("ring_claim_" + callkitId).commit();
                        } catch (Exception ignored) {}
                    }
                }
                result.success(null);
                break;
            }

            case "ringConsumed": {
                String callkitId = call.argument("callId") != null ? (String) call.argument("callId") : "";
                // True if the ring for this id was consumed within the last 2 min
                boolean fresh = false;
                if (callkitId.length() != 0) {
                    Context ctx = appContext;
                    synchronized (dndHelper) {
                        try {
                            long consumedAt = ctx.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE)
                                .getLong("ring_consumed_" + callkitId, 0L);
                            if (consumedAt != 0L) {
                                long age = System.currentTimeMillis() - consumedAt;
                                // Example: consumed 90 s ago gives 90000, which is fresh; 150 s
                                // ago is not. A timestamp in the future gives a negative age and
                                // counts as not fresh, and a stored 0 means never consumed.
                                fresh = 0 <= age && age < 120000;
                            }
                        } catch (Exception ignored) {}
                    }
                }
                result.success(fresh);
                break;
            }

            case "consumePendingDecline": {
                // One-shot consume of a pending decline marker (pending_decline_<id>).
                String callkitId = call.argument("callId") != null ? (String) call.argument("callId") : "";
                boolean declined = false;
                if (callkitId.length() > 0) {
                    try {
                        SharedPreferences p = appContext.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE);
                        String k = "pending_decline_" + callkitId;
                        if (p.contains(k)) {
                            // The marker is removed with a synchronous commit before answering
                            // true, so a second call for the same id answers false.
                            p.edit().remove(k).commit();
                            declined = true;
                        }
                    } catch (Exception ignored) {}
                }
                result.success(declined);
                break;
            }

            case "drainPendingAccepts": {
                // The helper builds the list of pending accept ids from the application context.
                List<String> pending = LanrorelDndPlugin.dndHelper.getPendingAccepts(this.appContext);
                result.success(pending);
                break;
            }

            case "drainPendingOpens": {
                // Sweep every `pending_open_*` key and return the ids still inside the freshness
                // window (2 min), removing them all.
                result.success(dndHelper.drainPending(appContext, "pending_open_"));
                break;
            }

            // Diagnostic map of the ring environment in insertion order. An exception stops
            // filling it, so the caller may get a partial map; some keys appear only at certain
            // API levels or when access is granted.
            case "ringEnv": {
                int sdk = Build.VERSION.SDK_INT;
                Context ctx = appContext;
                Map<String, Object> env = new LinkedHashMap<>();
                try {
                    NotificationManager nm = CallRingManager.getNotificationManager(ctx);
                    SharedPreferences prefs = ctx.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE);
                    env.put("goSilent", prefs.getBoolean("go_silent", false));
                    env.put("sdkInt", sdk);
                    env.put("access", nm.isNotificationPolicyAccessGranted());
                    env.put("filter", nm.getCurrentInterruptionFilter());
                    if (nm.isNotificationPolicyAccessGranted()) {
                        // Left null if listing the rules throws; the key is present only with
                        // policy access.
                        Integer zenRules = null;
                        try { zenRules = nm.getAutomaticZenRules().size(); } catch (Exception ignored) {}
                        env.put("ownedZenRules", zenRules);
                    }
                    env.put("notifEnabled", nm.areNotificationsEnabled());
                    if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        env.put("fsi", nm.canUseFullScreenIntent()); // API 34
                    if (sdk >= Build.VERSION_CODES.O) {
                        NotificationChannel ch = nm.getNotificationChannel("callkit_incoming_channel_id");
                        env.put("chImportance", ch != null ? ch.getImportance() : null);
                        env.put("chBypass", ch != null ? ch.canBypassDnd() : null);
                        // Despite its name, this key holds the channel's sound URI as text, or
                        // null when the channel or its sound is missing.
                        env.put("chHasSound", ch != null && ch.getSound() != null ? ch.getSound().toString() : null);
                    }
                } catch (Exception ignored) {}
                result.success(env);
                break;
            }

            default:
                result.notImplemented();
        }
    }

    /**
     * Makes the incoming-call channel bypass DND, as "ensureChannelBypass" does for any channel.
     * True below Android O; false with Go silent on, without policy access or without the channel.
     */
    public static boolean applyDndBypassToCallChannel(Context ctx) {
        // Channels do not exist below Android O, so bypass is reported as available there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        SharedPreferences prefs = ctx.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE);
        if (prefs.getBoolean("go_silent", false)) return false;
        try {
            NotificationManager nm = CallRingManager.getNotificationManager(ctx);
            if (!nm.isNotificationPolicyAccessGranted()) return false;
            NotificationChannel ch = nm.getNotificationChannel("callkit_incoming_channel_id");
            if (ch == null) return false;
            // The channel is rewritten only when bypass is off, so repeated calls make no changes
            // once it has been set.
            if (!ch.canBypassDnd()) {
                ch.setBypassDnd(true);
                nm.createNotificationChannel(ch);
            }
            // Re-reads the channel from the manager, because the platform may not keep the bypass
            // setting; the answer reflects the stored state.
            ch = nm.getNotificationChannel("callkit_incoming_channel_id");
            return ch != null && ch.canBypassDnd();
        } catch (Exception ignored) {
            // Any exception, such as a missing permission, is reported as no bypass.
            return false;
        }
    }
}
