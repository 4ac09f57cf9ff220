// Stand-in for flutter_webrtc's LocalTrack: a local media track (the plugin keeps each under its id).
package com.cloudwebrtc.webrtc;

public class LocalTrack {
}
