package app.beauty2;

import static app.beauty2.BeautyChannelTest.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import app.callbacks.CallbackDispatcher;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import listeners.ErrorListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrame.TextureBuffer.Type;

/** Frames through an attached track, and what face detection results do. */
@RunWith(RobolectricTestRunner.class)
public class BeautyPipelineTest {
    final List<VideoFrame> out = new ArrayList<>();

    @Before
    public void setUp() {
        start();
    }

    VideoFrame send(int w, int h) {
        track.onFrameCaptured(frame(w, h));
        return out.get(out.size() - 1);
    }

    void attach() {
        assertEquals(true, call("attachWebRtcTrack", "trackId", "v1"));
        track.setSink(out::add);
    }

    SharedPreferences prefs() {
        return BeautyConfig.context.getSharedPreferences("lanrorel_effects", 0);
    }

    @Test
    public void framesComeBackFromThePool() {
        attach();
        BeautyConfig.enabled = true;
        BeautyConfig.smooth = 40;
        VideoFrame tiny = frame(1, 1);
        track.onFrameCaptured(tiny);
        assertSame(tiny, out.get(0));
        BeautyConfig.smooth = 0;
        assertEquals(Type.OES, type(send(64, 48)));
        BeautyConfig.smooth = 40;
        // the sink holds every output: four pool entries, then a frame passes through
        for (int i = 0; i < 5; i++) send(64, 48).retain();
        assertEquals(Type.OES, type(out.get(6)));
        assertEquals(4, BeautyRenderer.entries.size());
        VideoFrame first = out.get(2);
        VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) first.getBuffer();
        assertEquals(Type.RGB, buffer.getType());
        assertEquals(BeautyRenderer.entries.get(0).texId, buffer.getTextureId());
        assertEquals(64, buffer.getWidth());
        assertEquals(48, buffer.getHeight());
        assertEquals(90, first.getRotation());
        assertEquals(1234L, first.getTimestampNs());
        for (VideoFrame f : out.subList(2, 6)) f.release();
        for (BufferEntry e : BeautyRenderer.entries) assertFalse(e.inUse.get());
        VideoFrame held = send(64, 48);
        held.retain();
        assertEquals(4, BeautyRenderer.entries.size());
        // a new size frees the idle entries; the held one is freed on the GL thread once released
        send(32, 24);
        assertEquals(2, BeautyRenderer.entries.size());
        held.release();
        idleGl();
        assertEquals(1, BeautyRenderer.entries.size());
        assertEquals(32, BeautyRenderer.entries.get(0).width);
    }

    @Test
    public void detectionEveryThirdOrTenthFrameOneAtATime() {
        attach();
        BeautyConfig.enabled = true;
        BeautyConfig.eyeEnlarge = 50;
        long[] started = new long[7];
        for (int i = 1; i <= 6; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            send(64, 48);
            started[i] = BeautyRenderer.detectionInFlight ? BeautyRenderer.detectionStartedAt : 0;
        }
        long third = started[3];
        assertArrayEquals(new long[] {0, 0, 0, third, third, third, third}, started);
        idle(0);
        assertFalse(BeautyRenderer.detectionInFlight);
        assertEquals(now(), t.lastMark);
        BeautyConfig.eyeEnlarge = 0;
        BeautyConfig.faceBlur = true;
        BeautyRenderer.detectFrameCount = 0;
        for (int i = 1; i <= 10; i++) {
            assertFalse(BeautyRenderer.detectionInFlight);
            send(64, 48);
        }
        assertTrue(BeautyRenderer.detectionInFlight);
    }

    @Test
    public void detectionResultsSetFaceStateOrTryNextRotation() {
        new FaceFoundAction(90, 90, 384, 216).onFacesDetected(Collections.emptyList());
        assertEquals(1, BeautyRenderer.detectQuarterTurns);
        // a face, handed to the result listener as BeautyFrameTask does
        BeautyRenderer.detectionInFlight = true;
        Tasks.forResult(face()).addOnSuccessListener(TaskExecutors.MAIN_THREAD,
                new CallbackDispatcher(new FaceFoundAction(0, 90, 384, 216), 7));
        idle(0);
        assertEquals(now(), t.lastMark);
        assertEquals(now(), t.lastTime);
        assertTrue(t.started);
        assertTrue(BeautyRenderer.faceEverSeen);
        assertFalse(BeautyRenderer.detectionInFlight);
        assertEquals(now(), BeautyRenderer.faceTransformTime);
        // left eye at 70 % across and 40 % down the skin box, in frame heights from the bottom
        float[] ft = BeautyRenderer.faceTransform;
        assertEquals((96 + 0.7f * 192) / 216, ft[0], 1e-4);
        assertEquals(1 - (27 + 0.4f * 162) / 216, ft[1], 1e-4);
        assertTrue(prefs().getBoolean("face_detector_proven_mlkit", false));
        BeautyRenderer.detectionInFlight = true;
        Tasks.forException(new IllegalStateException()).addOnFailureListener(TaskExecutors.MAIN_THREAD, new ErrorListener(26));
        idle(0);
        assertFalse(BeautyRenderer.detectionInFlight);
    }

    @Test
    public void faceBlurBlursAfterTheGapUntilAFaceReturns() {
        prefs().edit().putBoolean("face_detector_proven_mlkit", true).commit();
        call("setWebRtcBeauty", "faceBlur", true, "faceBlurMinutes", 1);
        call("beginWebRtcFaceSession");
        attach();
        idle(3500);
        // the 10th frame starts a detection; the blank readback holds no face
        for (int i = 0; i < 10; i++) assertEquals(Type.OES, type(send(64, 48)));
        idle(0);
        assertEquals(Type.RGB, type(send(64, 48)));
        assertEquals(1, t.pauseCount);
        new FaceFoundAction(0, 90, 384, 216).onFacesDetected(face());
        assertEquals(Type.OES, type(send(64, 48)));
        assertFalse(t.paused);
    }
}
