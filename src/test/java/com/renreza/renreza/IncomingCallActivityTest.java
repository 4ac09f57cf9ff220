/*
 * Posts incoming-call notifications through LanrorelDndPlugin on a separate FlutterEngine. It then
 * opens IncomingCallActivity with the answer, content and full-screen intents those notifications
 * carry, with the keyguard locked or unlocked. It checks what the screen shows, which MainActivity
 * launch each tap produces, that the ringtone player and notification are cleared, and that the 1
 * s tick closes the screen. The ringtone lives in static plugin fields, so setUp stops any left
 * over from an earlier test.
 */
package com.renreza.renreza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import io.flutter.embedding.engine.FlutterEngine;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import lanrorel.dnd.LanrorelDndPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 4: the incoming-call screen for each lock mode, its buttons and its 1 s tick. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private FlutterEngine engine;

    @Before
    public void setUp() {
        LanrorelDndPlugin.dndHelper.stopRingtone();
        // Every media source reports a duration of 3,600,000 ms, so the ringtone can be prepared
        // and outlasts the 60 s test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        engine = new FlutterEngine(app);
        engine.getPlugins().add(new LanrorelDndPlugin());
    }

    /** Posts the ringing call-style notification of callId and returns it. */
    private Notification ring(String callId, String name, boolean video) {
        Map<String, Object> args = new HashMap<>();
        args.put("callId", callId);
        args.put("callerName", name);
        args.put("isVideo", video);
        args.put("forceWhenLocked", true);
        // forceWhenLocked is set so that the notification carries the full-screen intent.
        assertEquals("posted", engine.getDartExecutor().call("lanrorel_dnd", "showIncomingCallStyle", args).value);
        // The notification id is the hash of callId, so it is looked up by the same hash.
        return shadowOf(nm).getNotification(callId.hashCode());
    }

    private IncomingCallActivity open(PendingIntent pi) {
        // The activity is started with the intent saved in the PendingIntent, as a tap would
        // deliver it.
        return Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(pi).getSavedIntent()).setup().get();
    }

    private void locked(boolean locked) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
    }

    private void assertLaunched(String action, String callId) {
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // The accept or open choice and the call id travel to MainActivity as these two extras.
        assertEquals(action, launched.getStringExtra("lanrorel_call_action"));
        assertEquals(callId, launched.getStringExtra("lanrorel_call_id"));
    }

    private static String text(IncomingCallActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void notificationTargetsAcceptOrOpenOrCloseWithoutTheScreen() {
        Notification n = ring("call-1", "Ana", true);
        // The answer intent launches MainActivity with "accept", stops the ring and cancels the
        // notification without ever showing the screen.
        IncomingCallActivity a = open(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        assertLaunched("accept", "call-1");
        assertNull(LanrorelDndPlugin.ringPlayer);
        assertNull(shadowOf(nm).getNotification("call-1".hashCode()));
        assertNull(a.findViewById(R.id.caller_name));

        // Unlocked, the content intent opens the app, and the full-screen intent closes at once
        // without launching anything.
        locked(false);
        open(n.contentIntent);
        assertLaunched("open", "call-1");
        assertTrue(open(n.fullScreenIntent).isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // An intent without call extras makes the activity finish immediately.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, new Intent(app, IncomingCallActivity.class))
            .setup().get().isFinishing());
    }

    @Test
    public void lockedScreenShowsTheCallAndTheFirstTapWins() {
        locked(true);
        // " ana " is trimmed to "ana", and the avatar shows its first letter in upper case, "A".
        IncomingCallActivity a = open(ring("call-1", " ana ", true).fullScreenIntent);
        assertEquals("A", text(a, R.id.caller_avatar));
        assertEquals("ana", text(a, R.id.caller_name));
        assertEquals("Incoming Video Call", text(a, R.id.call_type));
        ImageView accept = a.findViewById(R.id.btn_accept);
        assertEquals(R.drawable.ic_video_call, shadowOf(accept.getDrawable()).getCreatedFromResId());
        // Back presses are ignored while ringing.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        accept.performClick();
        assertNull(LanrorelDndPlugin.ringPlayer);
        assertLaunched("accept", "call-1");
        // After accept, a reject tap does nothing and the screen is not closed.
        a.findViewById(R.id.btn_reject).performClick();
        assertFalse(a.isFinishing());

        // A blank name falls back to "?" for the avatar and "Incoming call" for the name.
        IncomingCallActivity b = open(ring("call-2", "  ", false).fullScreenIntent);
        assertEquals("?", text(b, R.id.caller_avatar));
        assertEquals("Incoming call", text(b, R.id.caller_name));
        assertEquals("Incoming Audio Call", text(b, R.id.call_type));
        assertEquals(R.drawable.ic_phone, shadowOf(((ImageView) b.findViewById(R.id.btn_accept)).getDrawable()).getCreatedFromResId());
        // Reject wins here: the screen closes, nothing launches, the ring stops, the notification
        // goes and a pending decline is stored under "pending_decline_call-2"; the later accept
        // tap has no effect.
        b.findViewById(R.id.btn_reject).performClick();
        b.findViewById(R.id.btn_accept).performClick();
        assertTrue(b.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(LanrorelDndPlugin.ringPlayer);
        assertNull(shadowOf(nm).getNotification("call-2".hashCode()));
        assertTrue(app.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE).contains("pending_decline_call-2"));
    }

    @Test
    public void tickClosesWhenTheNotificationIsGoneOrAfterSixtySecondsOfRinging() {
        locked(true);
        IncomingCallActivity a = open(ring("call-1", "Ana", false).fullScreenIntent);
        advance(Duration.ofSeconds(1));
        assertFalse(a.isFinishing());
        Map<String, Object> cancel = new HashMap<>();
        cancel.put("callId", "call-1");
        engine.getDartExecutor().call("lanrorel_dnd", "cancelIncomingCallStyle", cancel);
        // The next tick sees the notification gone and closes the screen within that second.
        advance(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());

        IncomingCallActivity b = open(ring("call-2", "Bo", false).fullScreenIntent);
        // At 59 s the call is still ringing; the 60th second closes the screen and releases the
        // ring player.
        advance(Duration.ofSeconds(59));
        assertFalse(b.isFinishing());
        assertNotNull(LanrorelDndPlugin.ringPlayer);
        advance(Duration.ofSeconds(1));
        assertTrue(b.isFinishing());
        assertNull(LanrorelDndPlugin.ringPlayer);
    }
}
