// Stand-in for a Flutter engine holder (R8-renamed) whose host owns the FlutterJNI used to prefetch fonts.
package fontmanager;

import io.flutter.embedding.engine.FlutterJNI;

public class FontManagerHolder {
    public static class Host {
        public final FlutterJNI flutterJni;

        public Host(FlutterJNI flutterJni) {
            this.flutterJni = flutterJni;
        }
    }

    public final Host host;

    public FontManagerHolder(Host host) {
        this.host = host;
    }
}
