// Stand-in for Flutter's BasicMessageChannel (R8-merged constructor with a kind): encodes a message, sends it on the
// named channel and decodes the answer for the reply.
package channels;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.function.Consumer;

import messaging.ChannelCodec;

public class ChannelHandle {
    public final BinaryMessenger messenger;
    public final ChannelCodec codec;
    public final String name;

    public ChannelHandle(int kind, BinaryMessenger messenger, ChannelCodec codec, Object taskQueue, String name) {
        this.messenger = messenger;
        this.codec = codec;
        this.name = name;
    }

    public void send(Object message, Consumer<Object> reply) {
        messenger.send(name, codec.encode(message), reply == null ? null : answer -> reply.accept(codec.decode(answer)));
    }
}
