// Stand-in for flutter_webrtc's EglUtils: the plugin's root EGL context, made on first use.
package com.cloudwebrtc.webrtc.utils;

import org.webrtc.EglBase;

public class EglUtils {
    private static EglBase rootEglBase;

    public static synchronized EglBase getRootEglBase() {
        if (rootEglBase == null) rootEglBase = EglBase.create();
        return rootEglBase;
    }

    public static EglBase.Context getRootEglBaseContext() {
        EglBase eglBase = getRootEglBase();
        return eglBase == null ? null : eglBase.getEglBaseContext();
    }
}
