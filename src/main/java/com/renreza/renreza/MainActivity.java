package com.renreza.renreza;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Rational;

import java.util.List;

import app.beauty2.AudioRouteStreamHandler;
import app.beauty2.BeautyConfig;
import app.beauty2.DispatchTask;
import app.beauty2.PluginCallHandler;
import app.callbacks.CallbackDispatcher;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import lanrorel.dnd.LanrorelDndPlugin;

/**
 * The launcher: registers the app's channels on the Flutter engine, hands the call service its
 * end-call listener while the engine is attached, and records the call actions it is launched with.
 */
public class MainActivity extends FlutterActivity {
    /** Channel of each PluginCallHandler kind; the index is the kind. */
    static final String[] CHANNELS = {
        "renreza/device", "renreza/beauty", "renreza/ring", "renreza/apk", "renreza/presence", "renreza/pip"
    };

    /** Set by "setAutoEnterOnLeave": enter picture-in-picture when the user leaves the activity. */
    public boolean pipEnabled;
    public int pipAspectWidth = 9;
    public int pipAspectHeight = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordCallAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recordCallAction(intent);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        BeautyConfig.context = getApplicationContext();
        for (int kind = 0; kind < CHANNELS.length; kind++) {
            new MethodChannel(messenger, CHANNELS[kind]).setMethodCallHandler(new PluginCallHandler(this, kind));
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        new MethodChannel(messenger, "renreza/audio").setMethodCallHandler(new CallbackDispatcher(audioManager, this));
        new EventChannel(messenger, "renreza/audio_route").setStreamHandler(new AudioRouteStreamHandler(this, audioManager));
        flutterEngine.getPlugins().add(new LanrorelDndPlugin());
        // The call service tells Dart that the call ended from the notification or after the task
        // was removed; with no listener it knows that no Flutter side is running.
        MethodChannel ringChannel = new MethodChannel(messenger, "renreza/ring");
        CallForegroundService.endCallListener = () -> {
            new DispatchTask(ringChannel, 0).run();
            return Unit.INSTANCE;
        };
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        CallForegroundService.endCallListener = null;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (pipEnabled) enterPipWithAspectRatio(pipAspectWidth, pipAspectHeight);
    }

    public boolean enterPipWithAspectRatio(int num, int den) {
        try {
            return enterPictureInPictureMode(
                new PictureInPictureParams.Builder().setAspectRatio(new Rational(num, den)).build());
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the first intent that resolves and starts; false when none does. */
    public boolean startFirstAvailableIntent(List<Intent> intents) {
        for (Intent intent : intents) {
            if (intent.resolveActivity(getPackageManager()) == null) continue;
            try {
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public Intent createAppSettingsIntent() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
    }

    /** True when a Bluetooth, wired or USB headset is among the outputs. */
    public static boolean hasExternalAudioOutput(AudioManager audioManager) {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return true;
                default:
            }
        }
        return false;
    }

    /**
     * An accept or open handed over by the incoming-call screen or notification is kept for Dart,
     * which drains it with drainPendingAccepts / drainPendingOpens; an accept also marks the ring
     * consumed.
     */
    private void recordCallAction(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra("lanrorel_call_action");
        String callId = intent.getStringExtra("lanrorel_call_id");
        if (callId == null || callId.isEmpty()) return;
        boolean accept = "accept".equals(action);
        if (!accept && !"open".equals(action)) return;
        long now = System.currentTimeMillis();
        synchronized (LanrorelDndPlugin.dndHelper) {
            SharedPreferences.Editor edit = getSharedPreferences("lanrorel_dnd_override", MODE_PRIVATE).edit();
            if (accept) {
                edit.putLong("pending_accept_" + callId, now).putLong("ring_consumed_" + callId, now);
            } else {
                edit.putLong("pending_open_" + callId, now);
            }
            edit.commit();
        }
    }
}
