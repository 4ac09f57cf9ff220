// Stand-in for camera_android's obfuscated CameraEventApi: the messenger (C) and the channel-name suffix (D).
package com.google.android.gms.internal.auth;

import io.flutter.plugin.common.BinaryMessenger;

public class o_2 {
    public final BinaryMessenger C;
    public final String D;

    public o_2(BinaryMessenger messenger, String suffix) {
        this.C = messenger;
        this.D = suffix;
    }
}
