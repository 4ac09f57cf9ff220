// Stand-in for a plugin's pending answer (R8-renamed): the sink to deliver to and the value.
package requests;

import io.flutter.plugin.common.EventChannel;

public class PendingRequest {
    public final EventChannel.EventSink result;
    public final Object value;

    public PendingRequest(EventChannel.EventSink result, Object value) {
        this.result = result;
        this.value = value;
    }
}
