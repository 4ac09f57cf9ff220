// Stand-in for flutter_webrtc's FlutterWebRTCPlugin: the shared instance and its local tracks by id.
package com.cloudwebrtc.webrtc;

import java.util.HashMap;
import java.util.Map;

public class FlutterWebRTCPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;

    /** The tracks getUserMedia created, by track id. */
    public final Map<String, LocalTrack> localTracks = new HashMap<>();

    public FlutterWebRTCPlugin() {
        sharedSingleton = this;
    }

    public LocalTrack getLocalTrack(String trackId) {
        synchronized (localTracks) {
            return localTracks.get(trackId);
        }
    }
}
