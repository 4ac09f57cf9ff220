// Stand-in for the geolocator plugin's pending request: the Flutter result to answer.
package f8;

import io.flutter.plugin.common.MethodChannel;

public final class c_2 {
    public final MethodChannel.Result C;

    public c_2(MethodChannel.Result result) {
        this.C = result;
    }
}
