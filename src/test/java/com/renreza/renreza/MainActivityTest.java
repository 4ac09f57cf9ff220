/*
 * Checks how MainActivity wires up its Flutter engine. Every method channel is registered and
 * answers success, and the audio route event channel accepts a listener. The end-call listener set
 * on CallForegroundService lives only while the activity does. Call actions that arrive with the
 * launch intent or later intents are queued for Dart to drain.
 */
package com.renreza.renreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Discards events; only whether listening is accepted matters here.
     */
    private static final EventChannel.EventSink NO_SINK = new EventChannel.EventSink() {
        @Override public void success(Object event) { }
        @Override public void endOfStream() { }
    };

    @Test
    public void launchRegistersEveryChannelAndEachAnswers() {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // One harmless method per channel, so a channel that is missing or fails is named in the
        // assert message.
        Map<String, String> calls = Map.of(
            "renreza/device", "androidId", "renreza/beauty", "getWebRtcStats", "renreza/ring", "isIgnoringBatteryOptimizations",
            "renreza/apk", "sourceDir", "renreza/presence", "stop", "renreza/pip", "isSupported",
            "renreza/audio", "isSpeakerOn", "lanrorel_dnd", "isGoSilent");
        for (Map.Entry<String, String> call : calls.entrySet()) {
            // channels() lists each method channel as "method " followed by its name.
            assertTrue(dart.channels().contains("method " + call.getKey()));
            assertEquals(call.getKey(), "success", dart.call(call.getKey(), call.getValue(), null).kind);
        }
        assertTrue(dart.listen("renreza/audio_route", null, NO_SINK));
    }

    @Test
    public void endCallListenerSendsToDartWhileTheEngineIsAttached() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        // setup installs the listener, and invoking it sends onCallEndedRemotely to Dart on
        // renreza/ring.
        assertNotNull(CallForegroundService.endCallListener);
        CallForegroundService.endCallListener.invoke();
        assertEquals(List.of("renreza/ring onCallEndedRemotely"), dart.callsToDart);
        // Destroying the activity clears the static listener so that the service no longer targets
        // a detached engine.
        controller.destroy();
        assertNull(CallForegroundService.endCallListener);
    }

    @Test
    public void callActionExtrasArePendingForDart() {
        Intent accept = new Intent().putExtra("lanrorel_call_action", "accept").putExtra("lanrorel_call_id", "c1");
        // Accept comes with the launch intent, while open and decline arrive later through
        // newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, accept).setup();
        controller.newIntent(new Intent().putExtra("lanrorel_call_action", "open").putExtra("lanrorel_call_id", "c2"));
        controller.newIntent(new Intent().putExtra("lanrorel_call_action", "decline").putExtra("lanrorel_call_id", "c3"));
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        // Only c1 is pending as an accept, and ringConsumed is true for it but false for the
        // declined c3.
        assertEquals(List.of("c1"), dart.call("lanrorel_dnd", "drainPendingAccepts", null).value);
        assertEquals(true, dart.call("lanrorel_dnd", "ringConsumed", Map.of("callId", "c1")).value);
        assertEquals(List.of("c2"), dart.call("lanrorel_dnd", "drainPendingOpens", null).value);
        assertEquals(false, dart.call("lanrorel_dnd", "ringConsumed", Map.of("callId", "c3")).value);
        // A second drain returns an empty list, so draining also clears the queue.
        assertEquals(Collections.emptyList(), dart.call("lanrorel_dnd", "drainPendingOpens", null).value);
    }
}
