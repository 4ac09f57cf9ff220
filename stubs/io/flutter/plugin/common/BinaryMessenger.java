// Stand-in for Flutter's BinaryMessenger. The engine stand-in (DartExecutor) carries method and event
// channels in-process, so besides Flutter's byte-message calls it keeps their handlers by channel name.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /** Platform to Dart: a message on a basic channel; callback gets the Dart side's answer (null if none). */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** The handler for method calls on channel (null removes it). */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The handler for listen and cancel on an event channel (null removes it). */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Platform to Dart: a method call on channel; callback (may be null) gets the Dart side's answer. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);
}
