// Stand-in for Flutter's DartExecutor: no Dart VM. It is the engine's messenger, keeping each
// channel's handler by name, and it lets a caller play the Dart side: call a method on a channel
// and get the reply, listen on an event channel, answer the platform's messages to Dart and
// record its calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DartExecutor implements BinaryMessenger {
    /** One answer on a method channel: "success", "error" or "notImplemented", with its value. */
    public static final class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override public void success(Object result) { kind = "success"; value = result; }

        @Override public void error(String code, String message, Object details) {
            kind = "error"; errorCode = code; errorMessage = message; value = details;
        }

        @Override public void notImplemented() { kind = "notImplemented"; }

        @Override public String toString() {
            if (kind == null) return "(no reply yet)";
            if ("error".equals(kind)) return "error " + errorCode + ": " + errorMessage;
            return "success".equals(kind) ? "success " + value : kind;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new TreeMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new TreeMap<>();
    private final Map<String, BinaryMessageHandler> dartMessageHandlers = new TreeMap<>();
    /** Every call the platform made to the Dart side, as "channel method". */
    public final List<String> callsToDart = new ArrayList<>();

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler dart = dartMessageHandlers.get(channel);
        if (dart != null) dart.onMessage(message, callback);
        else if (callback != null) callback.reply(null);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(methodHandlers, channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        put(streamHandlers, channel, handler);
    }

    /**
     * Every call is answered notImplemented, whatever Dart message handler is set on the channel.
     * Flutter answers this way only when the Dart side has no handler for the call.
     */
    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
        callsToDart.add(channel + " " + call.method);
        if (callback != null) callback.notImplemented();
    }

    // ── The Dart side ─────────────────────────────────────────────────────

    /** Names of the channels that have a method or stream handler now. */
    public List<String> channels() {
        List<String> names = new ArrayList<>();
        for (String n : methodHandlers.keySet()) names.add("method " + n);
        for (String n : streamHandlers.keySet()) names.add("event " + n);
        return names;
    }

    /** Calls method on channel as Dart would; an unregistered channel answers notImplemented. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Starts listening on an event channel; false when nothing handles it. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, sink);
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    /** The Dart side's handler for the platform's byte messages on channel. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        put(dartMessageHandlers, channel, handler);
    }

    private static <T> void put(Map<String, T> map, String channel, T handler) {
        if (handler == null) map.remove(channel);
        else map.put(channel, handler);
    }
}
