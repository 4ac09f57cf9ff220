// Stand-in for webview_flutter's PigeonInternalInstanceManager API: its messenger and its (lazily made) codec.
package webview;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.function.Supplier;

import messaging.ChannelCodec;

public class InstanceApi {
    private static ChannelCodec instance;
    public static final Supplier<ChannelCodec> codec = () -> {
        synchronized (InstanceApi.class) {
            if (instance == null) instance = new ChannelCodec();
            return instance;
        }
    };

    public final BinaryMessenger messenger;

    public InstanceApi(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}
