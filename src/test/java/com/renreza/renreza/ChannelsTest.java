/*
 * Calls MainActivity's method and event channels through the DartExecutor of its Flutter engine,
 * the way Dart would. The channels cover the device id, the APK path, ring readiness and settings
 * screens, the presence service, picture-in-picture and audio routing. Each test starts from a
 * fresh activity built in launch and arranges system state through Robolectric shadows before the
 * call. The call helper fails on any reply other than success and returns its value, while tests
 * that expect an error or notImplemented read dart.call directly.
 */
package com.renreza.renreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;
    private Application app;

    @Before
    public void launch() {
        // setup runs the activity through create, start and resume, so its engine and channels
        // exist before any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = activity.getApplication();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    private Object call(String channel, String method, Map<String, Object> args) {
        DartExecutor.Reply reply = dart.call(channel, method, args);
        // The reply's text is the assert message, so a failure shows the error it carried.
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    @Test
    public void deviceIdAndSourceDir() {
        // The id is set and then cleared; with no id the channel answers success with null rather
        // than an error.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", call("renreza/device", "androidId", null));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertNull(call("renreza/device", "androidId", null));
        assertEquals(app.getApplicationInfo().sourceDir, call("renreza/apk", "sourceDir", null));
        // An unknown method on a known channel is answered as notImplemented.
        assertEquals("notImplemented", dart.call("renreza/apk", "other", null).kind);
    }

    @Test
    public void ringReadinessAndLockScreen() {
        // Marks the app as exempt from battery optimizations so that both the direct call and the
        // readiness map report true.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, call("renreza/ring", "isIgnoringBatteryOptimizations", null));
        Map<?, ?> readiness = (Map<?, ?>) call("renreza/ring", "getRingReadiness", null);
        // The readiness map has exactly 9 keys; callChannelBypassDnd is present and
        // callChannelImportance is null in this setup.
        assertEquals(9, readiness.size());
        assertEquals(true, readiness.get("ignoringBatteryOptimizations"));
        assertTrue(readiness.containsKey("callChannelBypassDnd"));
        assertNull(readiness.get("callChannelImportance"));
        call("renreza/ring", "setLockScreenVisibility", Map.of("enabled", true));
        // Enabling lock-screen visibility sets both show-when-locked and turn-screen-on on the
        // activity.
        assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn());
        assertEquals("notImplemented", dart.call("renreza/ring", "nope", null).kind);
    }

    @Test
    public void settingsScreensStartTheFirstThatResolves() {
        // Nothing resolves the do-not-disturb settings intent here, so the call returns false and
        // starts no activity.
        assertEquals(false, call("renreza/ring", "openDndSettings", null));
        assertNull(shadowOf(app).getNextStartedActivity());
        ComponentName miui = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registers the vendor autostart activity so that it resolves for the package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(miui);
        // Build.MANUFACTURER is static final, so reflection sets it to pick the vendor branch.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        assertEquals(true, call("renreza/ring", "openAutostartSettings", null));
        // The first candidate that resolves is the one started.
        assertEquals(miui, shadowOf(app).getNextStartedActivity().getComponent());
        // Another brand gets only the app settings screen, the last candidate.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Acme");
        assertEquals(false, call("renreza/ring", "openAutostartSettings", null));
        // Registers a resolver for the exact intent from createAppSettingsIntent, so that the last
        // candidate resolves and the call now returns true.
        Intent appSettings = activity.createAppSettingsIntent();
        android.content.pm.ResolveInfo settings = new android.content.pm.ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppInfo";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(appSettings, settings);
        assertEquals(true, call("renreza/ring", "openAutostartSettings", null));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void presenceServiceStartsAndStops() {
        call("renreza/presence", "start", null);
        // startService only records the intent under Robolectric, so the test takes it and runs
        // the service with it.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.renreza.renreza.PRESENCE_START", start.getAction());
        ServiceController<OnlinePresenceService> service = Robolectric.buildService(OnlinePresenceService.class, start).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // An intent with no action leaves the service running.
        service.withIntent(new Intent()).startCommand(0, 2);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        call("renreza/presence", "stop", null);
        // The stop call sends a second intent; running the service with it stops the foreground
        // state and the service itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isForegroundStopped() && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pictureInPicture() {
        // The feature must be declared for isSupported to return true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals(true, call("renreza/pip", "isSupported", null));
        // With aspectDen 0 the width reads 9 afterwards, so the 16 is not applied.
        call("renreza/pip", "setPipAspect", Map.of("aspectNum", 16, "aspectDen", 0));
        assertEquals(9, activity.pipAspectWidth);
        call("renreza/pip", "setPipAspect", Map.of("aspectNum", 4, "aspectDen", 3));
        assertEquals(4, activity.pipAspectWidth);
        assertEquals(3, activity.pipAspectHeight);
        call("renreza/pip", "setAutoEnterOnLeave", Map.of("enabled", false));
        // userLeaving does not enter picture-in-picture while auto-enter is off, and does once it
        // is on.
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        call("renreza/pip", "setAutoEnterOnLeave", Map.of("enabled", true));
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        // enter succeeds with only aspectDen given.
        assertEquals(true, call("renreza/pip", "enter", Map.of("aspectDen", 5)));
    }

    @Test
    public void speakerRouting() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadowAm = shadowOf(am);
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // The devices are listed as earpiece, speaker, headset, and the test later checks which
        // one is picked from this list.
        shadowAm.setAvailableCommunicationDevices(List.of(earpiece, speaker, headset));
        call("renreza/audio", "setSpeakerOn", Map.of("on", true));
        // Turning the speaker on also puts the audio mode into communication.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(true, call("renreza/audio", "isSpeakerOn", null));
        // Off: the headset comes before the earpiece in the fallback order.
        call("renreza/audio", "setSpeakerOn", Map.of("on", false));
        // The headset is chosen even though the earpiece is listed first.
        assertEquals(headset, am.getCommunicationDevice());
        assertEquals(false, call("renreza/audio", "isSpeakerOn", null));
        assertEquals(false, call("renreza/audio", "isBluetoothActive", null));
        // Bluetooth counts as active once a SCO device appears among the output devices.
        shadowAm.setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));
        assertEquals(true, call("renreza/audio", "isBluetoothActive", null));
    }

    /** An audio service that refuses every mode change. */
    @Implements(AudioManager.class)
    public static class RefusingAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setMode(int mode) {
            // Every setMode throws, which the test below expects to come back as an AUDIO_ERROR
            // reply.
            throw new SecurityException("refused");
        }
    }

    @Test
    @Config(shadows = RefusingAudioManager.class)
    public void speakerRoutingErrorIsReported() {
        assertEquals("AUDIO_ERROR", dart.call("renreza/audio", "setSpeakerOn", Map.of("on", true)).errorCode);
    }

    @Test
    public void audioRouteEvents() {
        List<Object> events = new ArrayList<>();
        // Collects every event the route channel sends.
        EventChannel.EventSink sink = new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); }
            @Override public void endOfStream() { }
        };
        ShadowAudioManager shadowAm = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // listen returns true when the channel has a stream handler for it.
        assertTrue(dart.listen("renreza/audio_route", null, sink));
        AudioDeviceInfo bt = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // Adding the device with notify true fires the device callback; idling the main looper
        // delivers the event that results.
        shadowAm.addOutputDevice(bt, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last event is checked, because earlier events may already have been sent.
        assertEquals(Map.of("speakerOn", false, "bluetoothActive", true), events.get(events.size() - 1));
        shadowAm.removeOutputDevice(bt, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of("speakerOn", false, "bluetoothActive", false), events.get(events.size() - 1));
        int count = events.size();
        // After cancel, a new device change must add no event.
        dart.cancel("renreza/audio_route", null);
        shadowAm.addOutputDevice(bt, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, events.size());
    }

    private static AudioDeviceInfo device(int type) {
        // Only the type is set; the routing checks here go by type alone.
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
