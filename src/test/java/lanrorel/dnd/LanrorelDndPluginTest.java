/*
 * Robolectric tests that install LanrorelDndPlugin on a FlutterEngine and call its "lanrorel_dnd"
 * method channel through DartExecutor.call. Replies are checked against NotificationManager,
 * shared preferences and the plugin's static dndHelper. attach must run first in each test: it
 * sets dart, and on attach the plugin removes its own automatic zen rules. Ringing state lives in
 * the static helper, so setUp stops any ringtone left by an earlier test.
 */
package lanrorel.dnd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AutomaticZenRule;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.renreza.lanrorel_dnd.LanrorelCallActionReceiver;
import com.renreza.renreza.IncomingCallActivity;
import com.renreza.renreza.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 4: the lanrorel_dnd plugin's methods, its attach-time release and the decline receiver. */
@RunWith(RobolectricTestRunner.class)
public class LanrorelDndPluginTest {
    /**
     * Channel id the plugin posts call notifications on; the tests read it back.
     */
    private static final String CH = "callkit_incoming_channel_id";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set only by attach; call fails with a NullPointerException before it.
     */
    private DartExecutor dart;

    @Before
    public void setUp() {
        LanrorelDndPlugin.dndHelper.stopRingtone();
        // Every media source reports one hour of length and no preparation delay, so a started
        // ringtone keeps playing throughout a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    private void attach() {
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new LanrorelDndPlugin());
        dart = engine.getDartExecutor();
    }

    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as key, value pairs; an odd count would read past the array.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        DartExecutor.Reply reply = dart.call("lanrorel_dnd", method, args);
        // Every call here must succeed; the helper returns the success value, which is null for
        // void methods.
        assertEquals("success", reply.kind);
        return reply.value;
    }

    private void addZenRule() {
        // A priority-only rule whose owner is this app's MainActivity, so the plugin counts it as
        // its own.
        nm.addAutomaticZenRule(new AutomaticZenRule("call", null, new ComponentName(app, MainActivity.class),
            Uri.parse("condition://call"), null, NotificationManager.INTERRUPTION_FILTER_PRIORITY, true));
    }

    private Object show(String callId) {
        return call("showIncomingCallStyle", "callId", callId, "callerName", "Ana", "isVideo", true,
            "forceWhenLocked", true, "appName", "Renreza");
    }

    @Test
    public void attachAndOverrideStopReleaseOwnZenRulesOnApi35() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        addZenRule();
        // A rule added before attach is gone right after it; overrideStart answers false, and
        // overrideStop removes a rule added later.
        attach();
        assertTrue(nm.getAutomaticZenRules().isEmpty());
        assertEquals(false, call("overrideStart"));
        addZenRule();
        assertNull(call("overrideStop"));
        assertTrue(nm.getAutomaticZenRules().isEmpty());
    }

    @Test
    public void channelBypassNeedsPolicyAccessAndGoSilentClearsIt() {
        attach();
        nm.createNotificationChannel(new NotificationChannel(CH, "Incoming calls", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("renreza_channel", "Renreza", NotificationManager.IMPORTANCE_HIGH));
        // Without notification-policy access, bypass is refused. After access is granted, the call
        // channel and any existing channel named by id can bypass, while an unknown or empty id
        // gives false.
        assertEquals(false, call("ensureCallChannelBypass"));
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertEquals(true, call("ensureCallChannelBypass"));
        assertEquals(true, call("ensureChannelBypass", "id", "renreza_channel"));
        assertEquals(false, call("ensureChannelBypass", "id", "missing"));
        assertEquals(false, call("ensureChannelBypass", "id", ""));
        assertTrue(nm.getNotificationChannel(CH).canBypassDnd());

        assertEquals(false, call("isGoSilent"));
        // Go-silent clears bypass on every channel and refuses new bypass requests, including the
        // static applyDndBypassToCallChannel.
        assertNull(call("setGoSilent", "on", true));
        assertEquals(true, call("isGoSilent"));
        assertFalse(nm.getNotificationChannel(CH).canBypassDnd());
        assertFalse(nm.getNotificationChannel("renreza_channel").canBypassDnd());
        assertEquals(false, call("ensureChannelBypass", "id", "renreza_channel"));
        assertFalse(LanrorelDndPlugin.applyDndBypassToCallChannel(app));
    }

    @Test
    public void showIncomingCallStylePostsRingsAndRepostsThenCancelStops() {
        attach();
        // An empty callId answers "error"; a posted notification uses the callId's hashCode as its
        // id.
        assertEquals("error", show(""));
        assertEquals("posted", show("call-1"));
        int id = "call-1".hashCode();

        NotificationChannel ch = nm.getNotificationChannel(CH);
        assertEquals("Incoming calls", ch.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        Notification n = shadowOf(nm).getNotification(id);
        assertEquals(CH, n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals(0x7f070084, n.getSmallIcon().getResId());
        android.app.Person caller = n.extras.getParcelable(Notification.EXTRA_CALL_PERSON, android.app.Person.class);
        assertEquals("Ana", caller.getName().toString());
        assertEquals(0x7f070083, caller.getIcon().getResId());
        // The answer, content and full-screen intents all open IncomingCallActivity and differ
        // only in the lanrorel_lock_mode extra; decline goes to LanrorelCallActionReceiver.
        assertEquals("lock_accept", lockMode(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)));
        assertEquals("lock_open", lockMode(n.contentIntent));
        assertEquals("lock_fullscreen", lockMode(n.fullScreenIntent));
        Intent decline = shadowOf(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class)).getSavedIntent();
        assertEquals(LanrorelCallActionReceiver.class.getName(), decline.getComponent().getClassName());
        assertEquals(true, call("isIncomingRinging"));

        // The call notification is overwritten with a plain one; within 120 ms the plugin has
        // posted the call notification again under the same id.
        nm.notify(id, new Notification.Builder(app, CH).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(Notification.CATEGORY_CALL, shadowOf(nm).getNotification(id).category);

        assertNull(call("cancelIncomingCallStyle", "callId", "call-1"));
        assertEquals(false, call("isIncomingRinging"));
        // The notification is removed only after a delay, so the clock moves 5 s before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(nm).getNotification(id));

        // In go-silent mode a call still posts but does not ring; fullScreenWhenLocked set to
        // false posts without a full-screen intent.
        assertNull(call("setGoSilent", "on", true));
        assertEquals("posted", show("call-2"));
        assertEquals(false, call("isIncomingRinging"));
        assertEquals("posted", call("showIncomingCallStyle", "callId", "call-3", "fullScreenWhenLocked", false));
        assertNull(shadowOf(nm).getNotification("call-3".hashCode()).fullScreenIntent);
    }

    private static String lockMode(PendingIntent pi) {
        // Checks the target activity and returns the lock-mode extra.
        Intent intent = shadowOf(pi).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("lanrorel_lock_mode");
    }

    @Test
    public void declineReceiverStopsRingCancelsAndLeavesOneShotMarker() {
        attach();
        show("call-1");
        Notification n = shadowOf(nm).getNotification("call-1".hashCode());
        Intent decline = shadowOf(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class)).getSavedIntent();
        // A decline intent without the call id is ignored, and the call keeps ringing.
        Intent noId = new Intent(decline);
        noId.removeExtra("lanrorel_call_id");
        new LanrorelCallActionReceiver().onReceive(app, noId);
        assertEquals(true, call("isIncomingRinging"));

        // A full decline stops the ring and removes the notification after the delay. It also
        // marks the ring consumed and leaves a decline marker that only the first
        // consumePendingDecline takes.
        new LanrorelCallActionReceiver().onReceive(app, decline);
        assertEquals(false, call("isIncomingRinging"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(nm).getNotification("call-1".hashCode()));
        assertEquals(true, call("ringConsumed", "callId", "call-1"));
        assertEquals(true, call("consumePendingDecline", "callId", "call-1"));
        assertEquals(false, call("consumePendingDecline", "callId", "call-1"));
    }

    @Test
    public void ringClaimsAndPendingMarkersAreDrainedOnceWithinTwoMinutes() {
        attach();
        // A claim holds per callId until it is released; an empty callId is still granted.
        assertEquals(true, call("claimRing", "callId", "a"));
        assertEquals(false, call("claimRing", "callId", "a"));
        assertNull(call("releaseRing", "callId", "a"));
        assertEquals(true, call("claimRing", "callId", "a"));
        assertEquals(true, call("claimRing", "callId", ""));

        long now = System.currentTimeMillis();
        // Pending markers are timestamps in "lanrorel_dnd_override", keyed by prefix and callId.
        // An entry 30 s old is returned and one 200 s old is dropped as past two minutes; each
        // drain empties what it returned.
        app.getSharedPreferences("lanrorel_dnd_override", Context.MODE_PRIVATE).edit()
            .putLong("pending_accept_a", now - 30000).putLong("pending_accept_old", now - 200000)
            .putLong("pending_open_b", now).putLong("ring_consumed_old", now - 200000).commit();
        assertEquals(Arrays.asList("a"), call("drainPendingAccepts"));
        assertEquals(Collections.emptyList(), call("drainPendingAccepts"));
        assertEquals(Arrays.asList("b"), call("drainPendingOpens"));
        // A ring_consumed marker older than two minutes also reads as false.
        assertEquals(false, call("ringConsumed", "callId", "old"));

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        show("call-1");
        @SuppressWarnings("unchecked")
        Map<String, Object> env = (Map<String, Object>) call("ringEnv");
        // The test runs at API 35, and ownedZenRules is 0 because attach removed them.
        assertEquals(35, env.get("sdkInt"));
        assertEquals(true, env.get("access"));
        assertEquals(0, env.get("ownedZenRules"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, env.get("chImportance"));
        // The keys must come in this fixed order, not just as a set.
        assertEquals(List.of("goSilent", "sdkInt", "access", "filter", "ownedZenRules", "notifEnabled", "fsi",
            "chImportance", "chBypass", "chHasSound"), List.copyOf(env.keySet()));
    }
}
