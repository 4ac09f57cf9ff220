/*
 * Drives CallForegroundService through Robolectric with its own action intents against a
 * BackendStandIn on loopback. It checks the foreground notification and type, the wake lock,
 * heartbeat pings, and how the end of a call is reported. Every service comes from launch, which
 * records it so tearDown can stop its heartbeat thread before the backend stops. The service's
 * static fields and the killed-process records outlive one instance, so setUp resets them. Timers
 * are reached by advancing the main looper's clock, while backend requests run on other threads
 * and are awaited by polling.
 */
package com.renreza.renreza;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import supabase.BackendStandIn;

/** Issue 3: the ongoing-call service against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CallForegroundServiceTest {
    /**
     * Prefix of every action; intent("CALL_STOP") yields the action
     * "com.renreza.renreza.CALL_STOP".
     */
    private static final String P = "com.renreza.renreza.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every service launched in this test so tearDown can stop heartbeat threads that would
     * otherwise keep pinging.
     */
    private final List<CallForegroundService> services = new ArrayList<>();
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        BackendStandIn.trustCertificate();
        // The backend accepts the key "anon"; the last test passes "wrong" and sees unauthorized
        // counts instead of pings.
        backend = new BackendStandIn("anon").start(0);
        // These fields are static and survive between tests, and a listener left behind changes
        // whether an end goes to Dart or kills the process.
        CallForegroundService.endCallListener = null;
        CallForegroundService.callEndRequested = false;
        // Clears earlier kills so that wasKilled reflects only this test.
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void tearDown() {
        // Heartbeats stop before the backend so that no ping thread outlives the server it
        // targets.
        for (CallForegroundService s : services) s.stopHeartbeat();
        backend.stop();
        CallForegroundService.endCallListener = null;
    }

    private Intent intent(String action) {
        return new Intent(app, CallForegroundService.class).setAction(P + action);
    }

    /**
     * The backend files pings and ends under calls_id ("k1"), not call_id ("c1"); passing a null
     * url leaves the config incomplete.
     */
    private Intent start(boolean video, String key, String url) {
        return intent("CALL_START").putExtra("is_video", video).putExtra("peer_name", "Ana")
            .putExtra("call_id", "c1").putExtra("calls_id", "k1").putExtra("supabase_url", url)
            .putExtra("supabase_key", key).putExtra("user_jwt", "jwt");
    }

    private CallForegroundService launch(Intent intent) {
        // create then startCommand(0, 1) runs onCreate and then onStartCommand with startId 1, in
        // the order the system uses.
        CallForegroundService s = Robolectric.buildService(CallForegroundService.class, intent).create().startCommand(0, 1).get();
        services.add(s);
        return s;
    }

    /** Runs the main looper until condition holds (the backend calls run on their own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 rounds of about 10 ms (roughly 10 s), idling the main looper each round
        // so that work posted from backend threads runs; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void advance(int seconds) {
        // idleFor moves the looper clock forward and runs every task that comes due, which reaches
        // the 5 s ping spacing and the 15 s grace without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The heartbeat thread queues its next ping 5 s after the last one. */
    private static void assertNextPingIn5s(CallForegroundService s) throws InterruptedException {
        Looper heartbeat = s.getHeartbeatThread().getLooper();
        // Waits until the heartbeat looper has a task queued at all (time above 0), because the
        // first ping is sent on another thread.
        await(() -> shadowOf(heartbeat).getNextScheduledTaskTime().toMillis() > 0);
        // The queued ping must be due exactly 5000 ms after now; with uptime 1000 ms, for example,
        // it must be at 6000 ms.
        assertEquals(SystemClock.uptimeMillis() + 5000, shadowOf(heartbeat).getNextScheduledTaskTime().toMillis());
    }

    private static boolean wakeLockHeld() {
        // getLatestWakeLock is null until any wake lock has been created, so null counts as not
        // held.
        return ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void startPingsEvery5sUpdateReplacesGivenExtrasAndStopEndsAll() throws Exception {
        // Camera is granted too so that a video call can take both the microphone and camera
        // foreground types.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        CallForegroundService s = launch(start(true, "anon", backend.url()));

        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("call_ongoing_channel", n.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("call_ongoing_channel"));
        assertEquals("Video call in progress", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("End call", n.actions[0].title.toString());
        // The two types are combined by bitwise OR.
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE | FOREGROUND_SERVICE_TYPE_CAMERA, s.getForegroundServiceType());
        assertTrue(wakeLockHeld());
        assertNotSame(Looper.getMainLooper(), s.getHeartbeatThread().getLooper());
        await(() -> backend.pings("k1") == 1);
        assertNextPingIn5s(s);
        // Advancing 5 s makes the queued ping due; the heartbeat then sends the second ping to k1.
        advance(5);
        await(() -> backend.pings("k1") == 2);

        // Only calls_id is given: it replaces the old one, the rest is kept; the heartbeat restarts.
        s.onStartCommand(intent("CALL_UPDATE_HEARTBEAT").putExtra("calls_id", "k2"), 0, 2);
        await(() -> backend.pings("k2") == 1);
        assertEquals("c1", s.callId);

        // Arms the task-removed grace timer; the CALL_STOP right after it must cancel that timer,
        // which the 15 s advance below checks.
        s.onTaskRemoved(null);
        s.onStartCommand(intent("CALL_STOP"), 0, 3);
        // Stopping drops the heartbeat thread to null rather than leaving an idle thread.
        assertNull(s.getHeartbeatThread());
        assertFalse(wakeLockHeld());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).isForegroundStopped());
        advance(15); // the grace timer was cancelled
        assertFalse(CallForegroundService.callEndRequested);
    }

    @Test
    public void endCallFromNotificationTellsDartOnceMarksEndedAndStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The activity is set up first so that its engine records the calls sent to Dart and the
        // service has an end-call listener.
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        CallForegroundService s = launch(start(false, "anon", backend.url()));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Audio call in progress", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE, s.getForegroundServiceType());

        // Extracts the intent inside the End call PendingIntent, so that the action the user would
        // trigger is delivered directly.
        Intent endCall = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // The same end is delivered twice; Dart must still see onCallEndedRemotely only once.
        s.onStartCommand(endCall, 0, 2);
        s.onStartCommand(endCall, 0, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Collections.frequency(dart.callsToDart, "renreza/ring onCallEndedRemotely"));
        assertFalse(s.getHeartbeatActive());
        assertFalse(wakeLockHeld());
        await(() -> shadowOf(s).isStoppedBySelf());
        // The backend stores the status and reason it received for k1.
        assertArrayEquals(new String[] {"ended", "user_hangup_notification"}, backend.ended("k1"));
        // With a listener attached the end is not treated as abandonment, so the process is not
        // killed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void incompleteConfigSkipsHeartbeatAndEndWithoutCredentialsStillStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A null url makes the config incomplete: no heartbeat thread starts, yet the service
        // stays up.
        CallForegroundService s = launch(start(false, "anon", null));
        assertNull(s.getHeartbeatThread());
        assertFalse(shadowOf(s).isStoppedBySelf());

        // Task removed and no Flutter listener: the end is an abandonment, so the process is killed.
        s.onTaskRemoved(null);
        // Built by hand, with no backend URL or key on this service.
        s.onStartCommand(intent("CALL_END_FROM_NOTIFICATION"), 0, 2);
        await(() -> shadowOf(s).isStoppedBySelf());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Nothing reached the backend, neither an end nor a ping.
        assertTrue(backend.ended.isEmpty());
        assertTrue(backend.pings.isEmpty());
    }

    @Test
    public void taskRemovedGraceEndsCallAsDroppedUnlessANewStartDisarmsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A one-element array lets the lambda increment the count.
        int[] listenerRuns = {0};
        // The listener returns Unit.INSTANCE because it is a Kotlin function type returning Unit.
        CallForegroundService.endCallListener = () -> { listenerRuns[0]++; return Unit.INSTANCE; };
        CallForegroundService s = launch(start(false, "anon", backend.url()));

        s.onTaskRemoved(null);
        assertTrue(s.abandonmentArmed);
        // A fresh CALL_START disarms the pending abandonment.
        s.onStartCommand(start(false, "anon", backend.url()), 0, 2);
        assertFalse(s.abandonmentArmed);
        // A full 15 s passes after disarming with no end.
        advance(15);
        assertEquals(0, listenerRuns[0]);

        // Re-arms the timer; nothing happens at 14 s and the listener runs once at 15 s, so the
        // grace is 15 s from onTaskRemoved.
        s.onTaskRemoved(null);
        advance(14);
        assertEquals(0, listenerRuns[0]);
        advance(1);
        assertEquals(1, listenerRuns[0]);
        assertFalse(s.getHeartbeatActive());
        assertFalse(wakeLockHeld());
        await(() -> shadowOf(s).isStoppedBySelf());
        // A grace expiry is reported as dropped with reason peer_task_removed.
        assertArrayEquals(new String[] {"dropped", "peer_task_removed"}, backend.ended("k1"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void failedPromotionReportsAbortAndStops() throws Exception {
        // Without RECORD_AUDIO the microphone-type foreground start fails, and the service stops
        // itself during launch.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        CallForegroundService s = launch(start(false, "anon", backend.url()));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(s.getHeartbeatThread());
        assertFalse(wakeLockHeld());
        // The abort report is sent on another thread, so the test awaits its arrival.
        await(() -> backend.ended("k1") != null);
        assertArrayEquals(new String[] {"dropped", "foreground_start_failed"}, backend.ended("k1"));
    }

    @Test
    public void wrongApiKeyIsOnlyLoggedAndUnreachableBackendDoesNotBlockTheEnd() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With a wrong key the backend counts unauthorized requests and no pings, yet the service
        // still schedules the next one 5 s later.
        CallForegroundService s = launch(start(false, "wrong", backend.url()));
        await(() -> backend.unauthorized == 1);
        assertNextPingIn5s(s);
        advance(5);
        await(() -> backend.unauthorized == 2);
        assertTrue(backend.pings.isEmpty());

        // Points the heartbeat at port 1 on localhost, where nothing answers; the end that follows
        // must still stop the service.
        s.onStartCommand(intent("CALL_UPDATE_HEARTBEAT").putExtra("supabase_url", "https://localhost:1")
            .putExtra("supabase_key", "anon"), 0, 2);
        s.onStartCommand(intent("CALL_END_FROM_NOTIFICATION"), 0, 3);
        await(() -> shadowOf(s).isStoppedBySelf());
        assertTrue(backend.ended.isEmpty());
    }
}
