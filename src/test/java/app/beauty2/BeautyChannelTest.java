package app.beauty2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import com.renreza.renreza.MainActivity;

import facedetectimpl.FaceDetectorClientImpl;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

import vision.DetectionImage;

/** The renreza/beauty channel, as Dart calls it on MainActivity's engine. */
@RunWith(RobolectricTestRunner.class)
public class BeautyChannelTest {
    static DartExecutor dart;
    static LocalVideoTrack track;
    static final PauseTracker t = BeautyConfig.pauseTracker;

    /** Fresh beauty state, flutter_webrtc holding video track "v1", MainActivity started. */
    @Before
    public void setUp() {
        start();
    }

    static void start() {
        BeautyConfig.enabled = BeautyConfig.faceBlur = false;
        BeautyConfig.faceBlurMs = BeautyConfig.smooth = BeautyConfig.whiten = BeautyConfig.rosy = BeautyConfig.sharpen = 0;
        BeautyConfig.faceSlim = BeautyConfig.eyeEnlarge = BeautyConfig.noseSlim = BeautyConfig.chinReshape = BeautyConfig.lipTone = 0;
        BeautyConfig.look = "natural";
        BeautyConfig.lutBitmapSource = null;
        BeautyConfig.faceDetectorProven = null;
        BeautyConfig.tracks.clear();
        t.lastMark = t.lastStart = -1;
        t.paused = t.started = t.enabled = false;
        t.pauseCount = 0;
        t.totalOffset = 0;
        BeautyRenderer.entries.clear();
        BeautyRenderer.cachedWidth = BeautyRenderer.detectQuarterTurns = BeautyRenderer.detectFrameCount = 0;
        BeautyRenderer.faceEverSeen = BeautyRenderer.detectionInFlight = false;
        BeautyGlHolder.glHandler = null;
        track = new LocalVideoTrack();
        new FlutterWebRTCPlugin().localTracks.put("v1", track);
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    static Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        return dart.call("renreza/beauty", method, args).value;
    }

    static long now() {
        return SystemClock.elapsedRealtime();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Object type(VideoFrame frame) {
        return ((VideoFrame.TextureBuffer) frame.getBuffer()).getType();
    }

    static void idleGl() {
        shadowOf(BeautyGlHolder.glHandler.getLooper()).idle();
    }

    /** A camera texture frame, rotation 90, time 1234 ns, released through the main looper. */
    static VideoFrame frame(int w, int h) {
        return new VideoFrame(new TextureBufferImpl(w, h, VideoFrame.TextureBuffer.Type.OES, 7, new Matrix(),
                new Handler(Looper.getMainLooper()), null, null), 90, 1234L);
    }

    /** The detector stand-in's answer on a 384x216 image with a skin-coloured 192x162 area at (96, 27). */
    static List<?> face() {
        Bitmap bitmap = Bitmap.createBitmap(384, 216, Bitmap.Config.ARGB_8888);
        int[] skin = new int[192 * 162];
        Arrays.fill(skin, 0xFFE0AC8C);
        bitmap.setPixels(skin, 0, 192, 96, 27, 192, 162);
        return new FaceDetectorClientImpl().detect(new DetectionImage(0, bitmap)).getResult();
    }

    @Test
    public void setWebRtcBeautyFillsConfigAndLoadsLooks() {
        t.paused = true;
        t.pausedAt = now() - 500;
        assertEquals(true, call("setWebRtcBeauty", "enabled", true, "faceBlur", false, "faceBlurMinutes", 2, "smooth", 1,
                "whiten", 2, "rosy", 3, "sharpen", 4, "faceSlim", 5, "eyeEnlarge", 6, "noseSlim", 7, "chinReshape", 8,
                "lipTone", 9, "look", "identity"));
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, new int[] {BeautyConfig.smooth, BeautyConfig.whiten,
                BeautyConfig.rosy, BeautyConfig.sharpen, BeautyConfig.faceSlim, BeautyConfig.eyeEnlarge,
                BeautyConfig.noseSlim, BeautyConfig.chinReshape, BeautyConfig.lipTone});
        assertTrue(BeautyConfig.enabled);
        assertEquals(120_000L, BeautyConfig.faceBlurMs);
        // face blur off closed the open pause
        assertFalse(t.paused);
        assertEquals(500, t.totalOffset);
        Bitmap lut = BeautyConfig.lutBitmap;
        assertEquals(512, lut.getWidth());
        assertEquals("identity", BeautyConfig.look);
        call("setWebRtcBeauty", "look", "identity");
        assertSame(lut, BeautyConfig.lutBitmap);
        call("setWebRtcBeauty", "look", "sepia");
        assertEquals("natural", BeautyConfig.look);
        assertEquals("identity", BeautyConfig.lutBitmapSource);
    }

    @Test
    public void sessionAndBothStatsReadTheTracker() {
        BeautyConfig.context.getSharedPreferences("lanrorel_effects", 0).edit()
                .putBoolean("face_detector_proven_mlkit", true).commit();
        t.pauseCount = 4;
        t.totalOffset = 9000;
        call("setConfig", "faceBlur", true, "faceSlim", 30, "look", "identity");
        assertEquals(30, BeautyConfig.faceSlim);
        assertEquals("identity", BeautyConfig.look);
        assertEquals(true, call("beginWebRtcFaceSession"));
        assertEquals(0, t.pauseCount);
        assertEquals(0, t.totalOffset);
        assertTrue(t.enabled);
        idle(3500);
        // the detector answers "no face" 3.5 s into the session: a blur begins
        new FaceFoundAction(0, 0, 384, 216).onFacesDetected(Collections.emptyList());
        assertTrue(t.detectPause(now(), true));
        idle(1000);
        new FaceFoundAction(0, 0, 384, 216).onFacesDetected(face());
        assertFalse(t.detectPause(now(), true));
        for (String method : new String[] {"getWebRtcStats", "getStats"}) {
            Map<?, ?> stats = (Map<?, ?>) call(method);
            assertEquals(1, stats.get("blurEvents"));
            assertEquals(1000L, stats.get("blurredMs"));
            assertEquals(4500L, stats.get("streamMs"));
            assertEquals(true, stats.get("faceEverSeen"));
            assertEquals(true, stats.get("faceBlurEnabled"));
        }
    }

    @Test
    public void attachOnceDetachReleasesFrameAndGl() {
        assertEquals(false, call("attachWebRtcTrack", "trackId", "nope"));
        assertEquals(true, call("attachWebRtcTrack", "trackId", "v1"));
        Object attached = BeautyConfig.tracks.get("v1");
        assertEquals(true, call("attachWebRtcTrack", "trackId", "v1"));
        assertSame(attached, BeautyConfig.tracks.get("v1"));
        BeautyConfig.enabled = true;
        BeautyConfig.smooth = 50;
        track.onFrameCaptured(frame(64, 48));
        BufferEntry entry = BeautyRenderer.entries.get(0);
        assertTrue(entry.inUse.get());
        assertEquals(true, call("detachWebRtcTrack", "trackId", "v1"));
        assertTrue(BeautyConfig.tracks.isEmpty());
        idleGl();
        assertEquals(0, BeautyRenderer.fboA);
        idle(0);
        assertFalse(entry.inUse.get());
        idleGl();
        assertTrue(BeautyRenderer.entries.isEmpty());
    }
}
