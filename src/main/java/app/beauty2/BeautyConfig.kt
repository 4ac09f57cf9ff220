/*
 * Holds process-wide beauty state that is shared between the channel writer and the GL reader.
 * Each field is volatile on its own, so a write becomes visible to the next read. No group of
 * fields is updated together, though, so one frame may see some settings from before an update and
 * some from after it.
 */
package app.beauty2

import android.content.Context
import android.graphics.Bitmap
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.video.LocalVideoTrack

/**
 * The WebRTC beauty settings, written by the renreza/beauty channel on the main thread and read by
 * the GL thread for each frame. Strengths are 0..100; 0 turns the effect off.
 */
object BeautyConfig {
    @JvmField @Volatile var enabled: Boolean = false
    // Face blur: frames are blurred while no face is seen, during the first faceBlurMs of a face
    // session (0 or less means the whole session).
    @JvmField @Volatile var faceBlur: Boolean = false
    @JvmField @Volatile var faceBlurMs: Long = 0L
    /**
     * pauseTracker is never replaced, so it is not volatile. Its fields are changed while holding
     * its own lock, as FaceFoundAction does.
     */
    @JvmField val pauseTracker = PauseTracker()
    @JvmField @Volatile var smooth: Int = 0
    @JvmField @Volatile var whiten: Int = 0
    @JvmField @Volatile var rosy: Int = 0
    @JvmField @Volatile var sharpen: Int = 0
    /**
     * BeautyGl.setWarpUniforms divides these strengths by 100, so 100 gives each effect its full
     * scale and 50 gives half of it.
     */
    @JvmField @Volatile var faceSlim: Int = 0
    @JvmField @Volatile var eyeEnlarge: Int = 0
    @JvmField @Volatile var noseSlim: Int = 0
    @JvmField @Volatile var chinReshape: Int = 0
    @JvmField @Volatile var lipTone: Int = 0
    // The LUT look: "natural" is no grade; lutBitmap is the decoded LUT of lutBitmapSource.
    @JvmField @Volatile var look: String = "natural"
    @JvmField @Volatile var lutBitmap: Bitmap? = null
    @JvmField @Volatile var lutBitmapSource: String? = null
    // Cached "lanrorel_effects"/"face_detector_proven_mlkit": null until first read.
    @JvmField @Volatile var faceDetectorProven: Boolean? = null
    /**
     * context and webRtcPlugin stay null until set. FaceFoundAction skips its preference write
     * while context is null.
     */
    @JvmField @Volatile var context: Context? = null
    @JvmField @Volatile var webRtcPlugin: FlutterWebRTCPlugin? = null
    // Attached track id -> (track, its processor); changed under the BeautyConfig lock.
    @JvmField val tracks = HashMap<String, Pair<LocalVideoTrack, BeautyFrameProcessor>>()
}
