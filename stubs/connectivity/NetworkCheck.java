// Stand-in for connectivity_plus's ConnectivityBroadcastReceiver as its posted update reads it: the event sink and
// the connectivity source.
package connectivity;

import android.net.ConnectivityManager;

import io.flutter.plugin.common.EventChannel;

public class NetworkCheck {
    public static class Source {
        public final ConnectivityManager connectivityManager;

        public Source(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
        }
    }

    public final EventChannel.EventSink result;
    public final Source source;

    public NetworkCheck(EventChannel.EventSink result, Source source) {
        this.result = result;
        this.source = source;
    }
}
