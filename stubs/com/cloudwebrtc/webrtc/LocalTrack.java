// Stand-in for flutter_webrtc's LocalTrack: a local media track known by its id.
package com.cloudwebrtc.webrtc;

public class LocalTrack {
    private final String id;

    public LocalTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
