/*
 * Runs one of two jobs chosen by kind. Kind 0 wraps a callable with a result holder and submits it
 * to a dispatcher's executor. Every other kind runs the beauty pipeline on one WebRTC texture
 * frame, using the GL context current on the calling thread. GL programs, framebuffers, counters
 * and the buffer pool live in BeautyRenderer static fields, and user settings come from
 * BeautyConfig static fields, so state carries over from frame to frame. Each frame is drawn into
 * fboA and now and then downscaled for face detection, whose result comes back later on the main
 * thread. Up to four passes then chain through a pooled buffer, and the last output is returned as
 * a new RGB frame, or null when nothing is applied.
 */
package app.beauty;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import app.beauty2.BufferEntry;
import app.beauty2.BeautyGl;
import app.beauty2.BeautyConfig;
import app.beauty2.BeautyRenderer;
import app.beauty2.DispatchTask;
import app.beauty2.FaceFoundAction;
import app.beauty2.PauseTracker;

import app.callbacks.CallbackDispatcher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import concurrency.CallableWrapper;

import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

import facedetect.FaceDetectorClient;
import facedetectimpl.FaceDetectorClientImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import listeners.ErrorListener;
import vision.DetectionImage;

/**
 * A Callable whose call() branches on kind and casts the three untyped slots to the types that
 * branch expects, so the arguments passed to the constructor must match the kind.
 */
public final class BeautyFrameTask implements Callable {
    /**
     * 0 selects executor submission; any other value selects frame processing.
     */
    public final int kind;

    /**
     * For kind 0 these hold a TaskDispatcher, a Callable and a ResultHolder; for other kinds, the
     * incoming VideoFrame, its TextureBuffer and the Handler given to the returned buffer.
     */
    public final Object first, second, third;

    /**
     * Stores the arguments as they are, with no checks; a mismatch only shows up as a
     * ClassCastException when call() runs.
     */
    public BeautyFrameTask(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    /**
     * Returns what the executor's submit call returns for kind 0. For other kinds it returns a
     * processed VideoFrame, or null when the frame is too small, the shaders failed, the buffer
     * type is unsupported, no pass is enabled or no pooled buffer is free.
     */
    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                TaskDispatcher dispatcher = (TaskDispatcher) this.first;
                Callable callable = (Callable) this.second;
                ResultHolder resultHolder = (ResultHolder) this.third;
                // The wrapper is built with code 3 and carries both the callable and the holder,
                // so the executor runs the wrapper rather than the bare callable.
                return dispatcher.executor.submit(new CallableWrapper(3, callable, resultHolder));
            }
            default:
                // The frame supplies rotation and timestamp for the output. The texture buffer
                // supplies the pixels, size and transform.
                VideoFrame videoFrame = (VideoFrame) this.first;
                VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) this.second;
                Handler handler = (Handler) this.third;
                ArrayList arrayList = BeautyRenderer.entries;
                int width = textureBuffer.getWidth();
                int height = textureBuffer.getHeight();
                // Sizes below 2 are rejected because the derived half, detect, small and tiny
                // targets are floored at 2, and a frame under 2 pixels wide or high has nothing to
                // scale down.
                if (width < 2 || height < 2 || BeautyRenderer.shadersFailed) return null;
                // A zero passthrough id is the marker that programs have not been built yet. It is
                // assigned last, after the other six ids, so it only becomes non-zero once all
                // seven programs compiled.
                if (BeautyRenderer.programPassthrough == 0) {
                    try {
                        // Copies the input texture unchanged. It is used for the downscale into
                        // the detection target.
                        int passthroughId = BeautyGl.createProgram("\n        precision mediump float;\n        varying vec2 vUv;\n        uniform sampler2D uTex;\n        void main() { gl_FragColor = texture2D(uTex, vUv); }\n    ");
                        // Edge-preserving blur along the single direction uStep: four taps each
                        // side with spatial weight exp(-i²/8), e.g. 0.88 at i=1 and 0.14 at i=4,
                        // each multiplied by a range weight that falls off with the squared colour
                        // difference from the centre pixel. Dividing by wsum, which starts at 1
                        // for the centre, keeps brightness unchanged.
                        int bilateralId = BeautyGl.createProgram("\n        precision mediump float;\n        varying vec2 vUv;\n        uniform sampler2D uTex;\n        uniform vec2 uStep;\n        uniform float uInvTwoSigmaR2;\n        void main() {\n            vec3 c0 = texture2D(uTex, vUv).rgb;\n            vec3 sum = c0;\n            float wsum = 1.0;\n            for (int i = 1; i <= 4; i++) {\n                float fi = float(i);\n                float ws = exp(-fi * fi / 8.0);\n                vec3 a = texture2D(uTex, vUv + uStep * fi).rgb;\n                vec3 b = texture2D(uTex, vUv - uStep * fi).rgb;\n                vec3 da = a - c0;\n                vec3 db = b - c0;\n                float wa = ws * exp(-dot(da, da) * uInvTwoSigmaR2);\n                float wb = ws * exp(-dot(db, db) * uInvTwoSigmaR2);\n                sum += a * wa + b * wb;\n                wsum += wa + wb;\n            }\n            gl_FragColor = vec4(sum / wsum, 1.0);\n        }\n    ");
                        // Skin-masked retouch. Smoothing blends toward uBlur only where the skin
                        // mask is high and the blur differs little from the source. Sharpening
                        // adds the difference from the four-neighbour mean. Whitening applies
                        // log(1+c(β−1))/log β with β=1+4·uWhiten: at uWhiten 0.5, β=3 and a
                        // channel of 0.5 becomes log2/log3 ≈ 0.63. The rosy step scales red up and
                        // green and blue down on skin.
                        int beautyId = BeautyGl.createProgram("\n        #ifdef GL_FRAGMENT_PRECISION_HIGH\n        precision highp float;\n        #else\n        precision mediump float;\n        #endif\n        varying vec2 vUv;\n        uniform sampler2D uTex;\n        uniform sampler2D uBlur;\n        uniform vec2 uTexel;\n        uniform float uSmooth;\n        uniform float uWhiten;\n        uniform float uRosy;\n        uniform float uSharpen;\n\n        // YCbCr skin range (Cb 77..127, Cr 133..173 of 255) with soft edges.\n        // Wide enough for the full range of Indian skin tones; deep shadows\n        // are excluded so hair/background darks are left alone.\n        float skinMask(vec3 c) {\n            float y = dot(c, vec3(0.299, 0.587, 0.114));\n            float cb = 0.5 - 0.168736 * c.r - 0.331264 * c.g + 0.5 * c.b;\n            float cr = 0.5 + 0.5 * c.r - 0.418688 * c.g - 0.081312 * c.b;\n            float mcb = smoothstep(0.27, 0.31, cb) * (1.0 - smoothstep(0.49, 0.53, cb));\n            float mcr = smoothstep(0.50, 0.53, cr) * (1.0 - smoothstep(0.67, 0.71, cr));\n            float my = smoothstep(0.06, 0.18, y);\n            return mcb * mcr * my;\n        }\n\n        void main() {\n            vec4 src = texture2D(uTex, vUv);\n            vec3 c = src.rgb;\n            float skin = skinMask(c);\n            vec3 col = c;\n            if (uSmooth > 0.0) {\n                vec3 b = texture2D(uBlur, vUv).rgb;\n                // Big local differences are features, not blemishes \u2014 keep them.\n                float keep = smoothstep(0.12, 0.30, length(c - b));\n                col = mix(c, b, uSmooth * skin * (1.0 - keep));\n            }\n            if (uSharpen > 0.0) {\n                vec3 n = texture2D(uTex, vUv + vec2(uTexel.x, 0.0)).rgb\n                       + texture2D(uTex, vUv - vec2(uTexel.x, 0.0)).rgb\n                       + texture2D(uTex, vUv + vec2(0.0, uTexel.y)).rgb\n                       + texture2D(uTex, vUv - vec2(0.0, uTexel.y)).rgb;\n                vec3 detail = c - n * 0.25;\n                // Mostly off on smoothed skin, or it would undo the smoothing.\n                col += detail * uSharpen * (1.0 - 0.8 * skin * min(uSmooth * 2.0, 1.0));\n            }\n            if (uWhiten > 0.0) {\n                float beta = 1.0 + uWhiten * 4.0;\n                vec3 w = log(clamp(col, 0.0, 1.0) * (beta - 1.0) + 1.0) / log(beta);\n                float l = dot(w, vec3(0.299, 0.587, 0.114));\n                // A touch less yellow on skin reads as \"fairer\", not just brighter.\n                w = mix(w, vec3(l), 0.18 * uWhiten * skin);\n                col = mix(col, w, 0.45 + 0.55 * skin);\n            }\n            if (uRosy > 0.0) {\n                vec3 r = col * vec3(1.05, 0.96, 0.98) + vec3(0.02, 0.0, 0.012);\n                col = mix(col, r, uRosy * skin);\n            }\n            gl_FragColor = vec4(clamp(col, 0.0, 1.0), src.a);\n        }\n    ");
                        // Reshapes the face by moving the sample point rather than the pixels. x
                        // is multiplied by uAspect so distances are circular in image space.
                        // magnify scales the offset from an eye by s=1−k(1−t²): with k=0.2 and
                        // r=0.5R, s=0.85, so nearby texels spread out, and at r=R s=1, so the edge
                        // stays continuous. The slim, nose and chin terms shift the sample along
                        // uPerp or uDown with smooth falloffs. The lip tint uses the unwarped
                        // point p for its elliptical mask.
                        int warpId = BeautyGl.createProgram("\n        precision highp float;\n        varying vec2 vUv;\n        uniform sampler2D uTex;\n        uniform float uAspect;\n        uniform vec2 uEyeL;\n        uniform vec2 uEyeR;\n        uniform float uEyeRad;\n        uniform float uEyeK;\n        uniform vec2 uNose;\n        uniform float uNoseRad;\n        uniform float uNoseK;\n        uniform vec2 uChin;\n        uniform float uChinRad;\n        uniform float uChinK;\n        uniform vec2 uDown;\n        uniform vec2 uPerp;\n        uniform vec2 uFaceC;\n        uniform vec2 uFaceHalf;\n        uniform float uSlimK;\n        uniform vec2 uMouthC;\n        uniform vec2 uMouthRad;\n        uniform float uLipK;\n\n        vec2 magnify(vec2 q, vec2 c, float R, float k) {\n            vec2 d = q - c;\n            float r = length(d);\n            if (r < R && R > 0.0) {\n                float t = r / R;\n                float s = 1.0 - k * (1.0 - t * t);\n                q = c + d * s;\n            }\n            return q;\n        }\n\n        void main() {\n            vec2 p = vec2(vUv.x * uAspect, vUv.y);\n            vec2 q = p;\n            if (uEyeK > 0.0) {\n                q = magnify(q, uEyeL, uEyeRad, uEyeK);\n                q = magnify(q, uEyeR, uEyeRad, uEyeK);\n            }\n            if (uSlimK > 0.0) {\n                float dx = dot(q - uFaceC, uPerp);\n                float dy = abs(dot(q - uFaceC, uDown));\n                float ax = abs(dx) / max(uFaceHalf.x, 1e-4);\n                float band = smoothstep(0.25, 0.75, ax) * (1.0 - smoothstep(0.9, 1.4, ax));\n                float vert = 1.0 - smoothstep(0.9, 1.3, dy / max(uFaceHalf.y, 1e-4));\n                q += uPerp * sign(dx) * (uSlimK * band * vert);\n            }\n            if (uNoseK > 0.0) {\n                float rn = length(q - uNose);\n                float fall = 1.0 - smoothstep(0.0, uNoseRad, rn);\n                float dxn = dot(q - uNose, uPerp);\n                q += uPerp * sign(dxn) * (uNoseK * fall);\n            }\n            if (uChinK > 0.0) {\n                float rc = length(q - uChin);\n                float fall = 1.0 - smoothstep(0.0, uChinRad, rc);\n                q += uDown * (uChinK * fall);\n            }\n            vec2 suv = vec2(q.x / uAspect, q.y);\n            suv = clamp(suv, vec2(0.0), vec2(1.0));\n            vec4 c = texture2D(uTex, suv);\n            if (uLipK > 0.0) {\n                vec2 m = p - uMouthC;\n                float eu = dot(m, uPerp) / max(uMouthRad.x, 1e-4);\n                float ev = dot(m, uDown) / max(uMouthRad.y, 1e-4);\n                float e = eu * eu + ev * ev;\n                float mask = 1.0 - smoothstep(0.55, 1.0, e);\n                vec3 tinted = clamp(c.rgb * vec3(1.08, 0.62, 0.72), 0.0, 1.0);\n                c.rgb = mix(c.rgb, tinted, mask * uLipK);\n            }\n            gl_FragColor = c;\n        }\n    ");
                        // Reads a 512×512 colour table laid out as an 8×8 grid of 64×64 tiles.
                        // Blue picks two adjacent tiles and red and green index inside a tile. For
                        // blue 0.5: b=31.5, t0=31, t1=32, f=0.5, and tile 31 sits at column 7, row
                        // 3, offset (0.875, 0.375). The half-texel term keeps samples off tile
                        // borders.
                        int lutId = BeautyGl.createProgram("\n        precision highp float;\n        varying vec2 vUv;\n        uniform sampler2D uTex;\n        uniform sampler2D uLut;\n        void main() {\n            vec4 c = texture2D(uTex, vUv);\n            float b = clamp(c.b, 0.0, 1.0) * 63.0;\n            float t0 = floor(b);\n            float t1 = min(t0 + 1.0, 63.0);\n            float f = b - t0;\n            vec2 sc = clamp(c.rg, 0.0, 1.0) * (63.0 / 512.0) + (0.5 / 512.0);\n            vec2 o0 = vec2(mod(t0, 8.0), floor(t0 / 8.0)) * (64.0 / 512.0);\n            vec2 o1 = vec2(mod(t1, 8.0), floor(t1 / 8.0)) * (64.0 / 512.0);\n            vec3 l0 = texture2D(uLut, o0 + sc).rgb;\n            vec3 l1 = texture2D(uLut, o1 + sc).rgb;\n            gl_FragColor = vec4(mix(l0, l1, f), c.a);\n        }\n    ");
                        // One direction of a separable Gaussian. Each off-centre tap sits between
                        // two texels so linear filtering reads both at once, and the weights
                        // 0.2270 + 2·0.3162 + 2·0.0703 sum to 1, keeping brightness.
                        int gaussianId = BeautyGl.createProgram("\n        precision mediump float;\n        varying vec2 vUv;\n        uniform sampler2D uTex;\n        uniform vec2 uDir;\n        void main() {\n            vec4 c = texture2D(uTex, vUv) * 0.2270270270;\n            c += texture2D(uTex, vUv + uDir * 1.3846153846) * 0.3162162162;\n            c += texture2D(uTex, vUv - uDir * 1.3846153846) * 0.3162162162;\n            c += texture2D(uTex, vUv + uDir * 3.2307692308) * 0.0702702703;\n            c += texture2D(uTex, vUv - uDir * 3.2307692308) * 0.0702702703;\n            gl_FragColor = c;\n        }\n    ");
                        // Moves colour 85% of the way to its luma and multiplies by 0.6, giving a
                        // dim, nearly grey image with alpha forced to 1.
                        int outputId = BeautyGl.createProgram("\n        precision mediump float;\n        varying vec2 vUv;\n        uniform sampler2D uTex;\n        void main() {\n            vec3 c = texture2D(uTex, vUv).rgb;\n            float l = dot(c, vec3(0.299, 0.587, 0.114));\n            gl_FragColor = vec4(mix(c, vec3(l), 0.85) * 0.6, 1.0);\n        }\n    ");
                        // The drawer copies camera textures into fboA and the converter is handed
                        // to each returned buffer; both are created only once, together with the
                        // programs.
                        BeautyRenderer.rectDrawer = new GlRectDrawer();
                        BeautyRenderer.yuvConverter = new YuvConverter();
                        BeautyRenderer.programBilateral = bilateralId;
                        BeautyRenderer.programBeauty = beautyId;
                        BeautyRenderer.programWarp = warpId;
                        BeautyRenderer.programLut = lutId;
                        BeautyRenderer.programGaussian = gaussianId;
                        BeautyRenderer.programOutput = outputId;
                        BeautyRenderer.programPassthrough = passthroughId;
                    } catch (Throwable th) {
                        // With shadersFailed set, every later frame returns null at the size check above,
                        // so the shaders are not compiled again on each frame.
                        BeautyRenderer.shadersFailed = true;
                        Log.e("WebRtcBeauty", "beauty shaders failed on this GPU — beauty off", th);
                        return null;
                    }
                }
                // All size-dependent targets are rebuilt only when the frame size changes.
                // release() runs first, before the sizes and ids are replaced.
                if (width != BeautyRenderer.cachedWidth || height != BeautyRenderer.cachedHeight) {
                    BeautyRenderer.release();
                    BeautyRenderer.cachedWidth = width;
                    BeautyRenderer.cachedHeight = height;
                    // Worked example for 1280×720: half 640×360; scale 384/1280 = 0.3 gives detect
                    // 384×216; small 160×90; tiny 40×22, since 720/32 = 22.5 truncates.
                    BeautyRenderer.halfWidth = Math.max(2, width / 2);
                    BeautyRenderer.halfHeight = Math.max(2, height / 2);
                    // The longer side of the detection image is always about 384 pixels, whatever
                    // the camera resolution, so detection cost stays bounded.
                    float scale = 384.0f / Math.max(width, height);
                    BeautyRenderer.detectWidth = Math.max(2, (int) (width * scale));
                    BeautyRenderer.detectHeight = Math.max(2, (int) (height * scale));
                    // Each createTarget result is read as [framebuffer id, texture id]; fboA/texA
                    // holds the captured frame and B and C are the other full-size targets.
                    int[] fullA = BeautyGl.createTarget(width, height);
                    BeautyRenderer.fboA = fullA[0];
                    BeautyRenderer.texA = fullA[1];
                    int[] fullB = BeautyGl.createTarget(width, height);
                    BeautyRenderer.fboB = fullB[0];
                    BeautyRenderer.texB = fullB[1];
                    int[] fullC = BeautyGl.createTarget(width, height);
                    BeautyRenderer.fboC = fullC[0];
                    BeautyRenderer.texC = fullC[1];
                    // The D and E targets are half size, F is the detection target.
                    int[] halfA = BeautyGl.createTarget(BeautyRenderer.halfWidth, BeautyRenderer.halfHeight);
                    BeautyRenderer.fboD = halfA[0];
                    BeautyRenderer.texD = halfA[1];
                    int[] halfB = BeautyGl.createTarget(BeautyRenderer.halfWidth, BeautyRenderer.halfHeight);
                    BeautyRenderer.fboE = halfB[0];
                    BeautyRenderer.texE = halfB[1];
                    int[] detect = BeautyGl.createTarget(BeautyRenderer.detectWidth, BeautyRenderer.detectHeight);
                    BeautyRenderer.fboF = detect[0];
                    BeautyRenderer.texF = detect[1];
                    BeautyRenderer.smallWidth = Math.max(2, width / 8);
                    BeautyRenderer.smallHeight = Math.max(2, height / 8);
                    int[] small = BeautyGl.createTarget(BeautyRenderer.smallWidth, BeautyRenderer.smallHeight);
                    BeautyRenderer.fboI = small[0];
                    BeautyRenderer.texI = small[1];
                    BeautyRenderer.tinyWidth = Math.max(2, width / 32);
                    BeautyRenderer.tinyHeight = Math.max(2, height / 32);
                    int[] tinyA = BeautyGl.createTarget(BeautyRenderer.tinyWidth, BeautyRenderer.tinyHeight);
                    BeautyRenderer.fboH = tinyA[0];
                    BeautyRenderer.texH = tinyA[1];
                    int[] tinyB = BeautyGl.createTarget(BeautyRenderer.tinyWidth, BeautyRenderer.tinyHeight);
                    BeautyRenderer.fboG = tinyB[0];
                    BeautyRenderer.texG = tinyB[1];
                    // Holds one readback of the detection target at 4 bytes per pixel, e.g.
                    // 384·216·4 = 331,776 bytes, in native order for glReadPixels. The bitmap gets
                    // the same size so copyPixelsFromBuffer takes the whole buffer.
                    BeautyRenderer.pixelBuffer = ByteBuffer.allocateDirect(BeautyRenderer.detectWidth * BeautyRenderer.detectHeight * 4).order(ByteOrder.nativeOrder());
                    BeautyRenderer.bitmap = Bitmap.createBitmap(BeautyRenderer.detectWidth, BeautyRenderer.detectHeight, Bitmap.Config.ARGB_8888);
                    // Pooled output buffers of the old size are only flagged stale here, not
                    // deleted, since an earlier frame may still hold one. The search below skips
                    // stale entries.
                    Iterator it = BeautyRenderer.entries.iterator();
                    while (it.hasNext()) {
                        Object next = it.next();
                        BufferEntry staleEntry = (BufferEntry) next;
                        if (staleEntry.width != width || staleEntry.height != height) {
                            staleEntry.stale = true;
                        }
                    }
                    BeautyRenderer.recycleUnused();
                    int halfWidth = BeautyRenderer.halfWidth;
                    int halfHeight = BeautyRenderer.halfHeight;
                    int detectWidth = BeautyRenderer.detectWidth;
                    int detectHeight = BeautyRenderer.detectHeight;
                    StringBuilder message = new StringBuilder("GL sized ").append(width).append(" x ").append(height).append(" (half ");
                    message.append(halfWidth).append(" x ").append(halfHeight).append(", detect ");
                    message.append(detectWidth);
                    message.append(" x ");
                    message.append(detectHeight);
                    message.append(")");
                    Log.i("WebRtcBeauty", message.toString());
                }
                // Converts the buffer's Android transform into the column-major float array that
                // GlRectDrawer takes. Applying it here means fboA holds an upright copy, so later
                // passes need no transform.
                float[] convertMatrixFromAndroidGraphicsMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(textureBuffer.getTransformMatrix());
                GLES20.glBindFramebuffer(36160, BeautyRenderer.fboA);
                VideoFrame.TextureBuffer.Type type = textureBuffer.getType();
                if (type == null) return null;
                // OES (external camera) and RGB textures need different shaders; any other type,
                // or a null type, ends processing with null, leaving fboA bound.
                switch (type) {
                    case OES:
                        GlRectDrawer glRectDrawer = BeautyRenderer.rectDrawer;
                        Intrinsics.checkNotNull(glRectDrawer);
                        glRectDrawer.drawOes(textureBuffer.getTextureId(), convertMatrixFromAndroidGraphicsMatrix, width, height, 0, 0, width, height);
                        break;
                    case RGB:
                        GlRectDrawer glRectDrawer2 = BeautyRenderer.rectDrawer;
                        Intrinsics.checkNotNull(glRectDrawer2);
                        glRectDrawer2.drawRgb(textureBuffer.getTextureId(), convertMatrixFromAndroidGraphicsMatrix, width, height, 0, 0, width, height);
                        break;
                    default:
                        return null;
                }
                // One timestamp per frame is used for the pause check, the stall timeout, the
                // detection start time, detectPause and the warp freshness test, so they all
                // agree.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                BeautyConfig beautyParams = BeautyConfig.INSTANCE;
                boolean active = BeautyConfig.enabled;
                boolean pauseActive = false;
                // pauseActive is true while face blur is on and the last pause began less than
                // faceBlurMs ago, e.g. lastStart 10,000, now 12,000, threshold 3,000 gives 2,000 <
                // 3,000. A threshold of zero or less, or a negative lastStart, also counts as
                // active.
                if (BeautyConfig.faceBlur) {
                    PauseTracker pauseTracker = BeautyConfig.pauseTracker;
                    long thresholdMs = BeautyConfig.faceBlurMs;
                    // lastStart is read under the tracker's own lock, the same object detectPause
                    // is later called on.
                    synchronized (pauseTracker) {
                        long lastStart = pauseTracker.lastStart;
                        if (thresholdMs <= 0 || lastStart < 0 || elapsedRealtime - lastStart < thresholdMs) {
                            pauseActive = true;
                        }
                    }
                }
                boolean warpEnabled = false;
                // Warping is wanted when beauty is enabled and at least one shape or lip setting
                // is positive; it still only runs later if a recent face transform exists.
                if (active && (BeautyConfig.eyeEnlarge > 0 || BeautyConfig.noseSlim > 0 || BeautyConfig.chinReshape > 0 || BeautyConfig.lipTone > 0 || BeautyConfig.faceSlim > 0)) {
                    warpEnabled = true;
                }
                // Face detection runs only when a face position can be used: for the pause blur or
                // for warping.
                if (pauseActive || warpEnabled) {
                    int rotation = videoFrame.getRotation();
                    // Warping follows the face, so it gets detection every 3rd frame; the pause
                    // case makes do with every 10th.
                    int interval = warpEnabled ? 3 : 10;
                    BeautyRenderer.detectFrameCount++;
                    // detectionInFlight allows only one detection in flight. If no result clears it within
                    // 2000 ms, it is cleared here so that one lost callback cannot stop detection
                    // for good.
                    if (BeautyRenderer.detectionInFlight && elapsedRealtime - BeautyRenderer.detectionStartedAt > 2000) {
                        Log.w("WebRtcBeauty", "detection stalled >2000ms - clearing in-flight");
                        BeautyRenderer.detectionInFlight = false;
                    }
                    // detectFrameCount counts every frame while pause or warp is active. Detection
                    // runs on every 3rd frame when warping and every 10th otherwise, and never
                    // while a detection is in flight.
                    if (!BeautyRenderer.detectionInFlight && BeautyRenderer.detectFrameCount % interval == 0) {
                        // Downscale the frame into the detection buffer and read it back for face detection.
                        int program = BeautyRenderer.programPassthrough;
                        int sourceTexture = BeautyRenderer.texA;
                        int targetFbo = BeautyRenderer.fboF;
                        int viewportWidth = BeautyRenderer.detectWidth;
                        int viewportHeight = BeautyRenderer.detectHeight;
                        // This pass uses flippedTexCoords, while later passes use texCoords.
                        // glReadPixels returns rows bottom-up, but copyPixelsFromBuffer fills the
                        // bitmap from the top row down.
                        FloatBuffer floatBuffer = BeautyRenderer.flippedTexCoords;
                        GLES20.glBindFramebuffer(36160, targetFbo);
                        // The viewport must match the detection target, or the quad would cover
                        // only part of it or spill outside.
                        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
                        GLES20.glUseProgram(program);
                        GLES20.glActiveTexture(33984);
                        GLES20.glBindTexture(3553, sourceTexture);
                        // The sampler reads from unit 0, which is the unit made active just above.
                        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
                        GLES20.glActiveTexture(33984);
                        int posLocation = GLES20.glGetAttribLocation(program, "aPos");
                        int uvLocation = GLES20.glGetAttribLocation(program, "aUv");
                        // The shared vertex and texture-coordinate buffers are rewound before use
                        // because glVertexAttribPointer reads from a buffer's current position.
                        FloatBuffer vertices = BeautyRenderer.fullQuadVertices;
                        vertices.rewind();
                        floatBuffer.rewind();
                        GLES20.glEnableVertexAttribArray(posLocation);
                        GLES20.glVertexAttribPointer(posLocation, 2, 5126, false, 0, vertices);
                        GLES20.glEnableVertexAttribArray(uvLocation);
                        GLES20.glVertexAttribPointer(uvLocation, 2, 5126, false, 0, floatBuffer);
                        // Draws the four quad vertices, so the whole detection target is covered
                        // by one copy of texA, scaled down.
                        GLES20.glDrawArrays(5, 0, 4);
                        GLES20.glDisableVertexAttribArray(posLocation);
                        GLES20.glDisableVertexAttribArray(uvLocation);
                        GLES20.glBindFramebuffer(36160, BeautyRenderer.fboF);
                        ByteBuffer buffer = BeautyRenderer.pixelBuffer;
                        Intrinsics.checkNotNull(buffer);
                        buffer.rewind();
                        // Reads the full detection target into pixelBuffer. The rewind before
                        // makes the read start at index 0, and the rewind after lets
                        // copyPixelsFromBuffer start from the first byte.
                        GLES20.glReadPixels(0, 0, BeautyRenderer.detectWidth, BeautyRenderer.detectHeight, 6408, 5121, buffer);
                        buffer.rewind();
                        Bitmap bitmap = BeautyRenderer.bitmap;
                        Intrinsics.checkNotNull(bitmap);
                        // The same bitmap is reused for every detection. It is overwritten on the
                        // next detection only after detectionInFlight has been cleared.
                        bitmap.copyPixelsFromBuffer(buffer);
                        // Worked example: detectQuarterTurns 1 with rotation 270 gives (90 + 270) % 360 =
                        // 0.
                        int detectRotation = (BeautyRenderer.detectQuarterTurns * 90 + rotation) % 360;
                        int detectWidth = BeautyRenderer.detectWidth;
                        int detectHeight = BeautyRenderer.detectHeight;
                        // Set before dispatch so a detection that throws below still reaches the
                        // catch, which clears the flag again.
                        BeautyRenderer.detectionInFlight = true;
                        BeautyRenderer.detectionStartedAt = elapsedRealtime;
                        try {
                            // getValue() suggests a lazily created detector; the result is cast to
                            // the implementation class to call detect.
                            FaceDetectorClient faceDetector = (FaceDetectorClient) BeautyRenderer.faceDetector.getValue();
                            long inputTimestamp = SystemClock.elapsedRealtime();
                            DetectionImage image = new DetectionImage(detectRotation, bitmap);
                            // Records the input's size, byte count and rotation; the width and
                            // height are passed to logInput in height, width order.
                            DetectionImage.logInput(-1, 1, inputTimestamp, bitmap.getHeight(), bitmap.getWidth(),
                                    bitmap.getAllocationByteCount(), detectRotation);
                            Task task = ((FaceDetectorClientImpl) faceDetector).detect(image);
                            // The result handler gets both the rotation used for detection and the
                            // frame's own rotation, plus the detection size, so it can map face
                            // coordinates back to frame space.
                            FaceFoundAction action = new FaceFoundAction(detectRotation, rotation, detectWidth, detectHeight);
                            CallbackDispatcher listener = new CallbackDispatcher(action, 7);
                            // Success and failure callbacks run on the main thread, not the GL
                            // thread, so the face data reaches this method only through
                            // BeautyRenderer fields on a later frame.
                            Executor executor = TaskExecutors.MAIN_THREAD;
                            task.addOnSuccessListener(executor, listener);
                            task.addOnFailureListener(executor, new ErrorListener(26));
                        } catch (Throwable th2) {
                            // Dispatch failure clears the flag at once, so the next eligible frame
                            // can try again instead of waiting out the 2,000 ms timeout.
                            Log.w("WebRtcBeauty", "face detection dispatch failed", th2);
                            BeautyRenderer.detectionInFlight = false;
                        }
                    }
                }
                // detectPause gets the same timestamp and pauseActive and decides whether this
                // frame is blurred. When it returns true, the beauty, warp and LUT passes are all
                // off.
                boolean blur = BeautyConfig.pauseTracker.detectPause(elapsedRealtime, pauseActive);
                float[] faceTransform = BeautyRenderer.faceTransform;
                // The face transform is used only if set within the last 800 ms, e.g. set at 5,000
                // and now 5,900 gives 900, so no warp. This keeps the mesh from following a face
                // that has left the frame.
                boolean warp = !blur && warpEnabled && faceTransform != null && elapsedRealtime - BeautyRenderer.faceTransformTime < 800;
                boolean beauty;
                // Colour retouching needs beauty enabled and at least one of smooth, whiten, rosy
                // or sharpen above zero.
                if (!blur && active) {
                    BeautyConfig params = BeautyConfig.INSTANCE;
                    beauty = BeautyConfig.smooth > 0 || BeautyConfig.whiten > 0 || BeautyConfig.rosy > 0 || BeautyConfig.sharpen > 0;
                } else {
                    beauty = false;
                }
                boolean lut;
                if (!blur && active && !Intrinsics.areEqual(BeautyConfig.look, "natural")) {
                    String lutName = BeautyConfig.look;
                    if (!Intrinsics.areEqual(lutName, "natural")) {
                        // An uploaded texture under the same look name is reused with no new
                        // upload, so a look costs one upload until it changes.
                        if (Intrinsics.areEqual(BeautyRenderer.lutName, lutName) && BeautyRenderer.lutTexture != 0) {
                            lut = true;
                        } else {
                            Bitmap lutBitmap = BeautyConfig.lutBitmap;
                            // The bitmap is used only if it was loaded for the look now requested.
                            // If it is missing or belongs to another look, this frame runs without
                            // the LUT until a matching bitmap appears.
                            if (lutBitmap == null || !Intrinsics.areEqual(BeautyConfig.lutBitmapSource, lutName)) {
                                lut = false;
                            } else {
                                try {
                                    int lutTexture = BeautyRenderer.lutTexture;
                                    // The texture id is created once and then reused; later looks
                                    // replace its contents in place.
                                    if (lutTexture == 0) {
                                        int[] ids = new int[1];
                                        GLES20.glGenTextures(1, ids, 0);
                                        lutTexture = ids[0];
                                    }
                                    // Uploads the bitmap to the texture, sets its filtering and
                                    // wrap parameters, then unbinds it so later passes do not
                                    // sample it by accident.
                                    GLES20.glBindTexture(3553, lutTexture);
                                    GLUtils.texImage2D(3553, 0, lutBitmap, 0);
                                    GLES20.glTexParameteri(3553, 10241, 9729);
                                    GLES20.glTexParameteri(3553, 10240, 9729);
                                    GLES20.glTexParameteri(3553, 10242, 33071);
                                    GLES20.glTexParameteri(3553, 10243, 33071);
                                    GLES20.glBindTexture(3553, 0);
                                    // Name and id are saved only after a successful upload, so a
                                    // failure leaves the cache saying nothing was uploaded.
                                    BeautyRenderer.lutTexture = lutTexture;
                                    BeautyRenderer.lutName = lutName;
                                    lut = true;
                                } catch (Throwable th3) {
                                    Log.w("WebRtcBeauty", "LUT upload failed — look off", th3);
                                    BeautyConfig params = BeautyConfig.INSTANCE;
                                    // Resetting the look turns the LUT off for the frames that
                                    // follow, so a failing upload is not retried each frame; the
                                    // user has to choose a look again.
                                    BeautyConfig.look = "natural";
                                    lut = false;
                                }
                            }
                        }
                    } else {
                        lut = false;
                    }
                } else {
                    lut = false;
                }
                // Counts the enabled passes, from 0 to 4. pickBuffers receives this count with the
                // pass counter, presumably to choose where each output goes.
                int passCount = (blur ? 1 : 0) + (beauty ? 1 : 0) + (warp ? 1 : 0) + (lut ? 1 : 0);
                if (passCount != 0) {
                    // With no pass enabled, the method returns null below without taking a buffer
                    // from the pool.
                    BeautyRenderer.recycleUnused();
                    Iterator it2 = BeautyRenderer.entries.iterator();
                    BufferEntry bufferEntry;
                    // Looks for the first entry that is not stale, matches the frame size and can
                    // be claimed; compareAndSet makes the claim atomic, so an entry held elsewhere
                    // is never taken twice.
                    while (true) {
                        if (it2.hasNext()) {
                            Object next2 = it2.next();
                            bufferEntry = (BufferEntry) next2;
                            if (!bufferEntry.stale && bufferEntry.width == width && bufferEntry.height == height && bufferEntry.inUse.compareAndSet(false, true)) {
                                break;
                            }
                        } else {
                            ArrayList entries = BeautyRenderer.entries;
                            // The pool is capped at 4 entries. If all 4 are busy or unusable this
                            // frame returns null rather than allocating more.
                            if (entries.size() >= 4) {
                                bufferEntry = null;
                            } else {
                                // A new entry is marked in use before it is added, so the search
                                // never sees it unclaimed.
                                int[] created = BeautyGl.createTarget(width, height);
                                bufferEntry = new BufferEntry(created[0], created[1], width, height);
                                bufferEntry.inUse.set(true);
                                entries.add(bufferEntry);
                            }
                            break;
                        }
                    }
                    if (bufferEntry == null) return null;
                    // intRef holds the texture the next pass reads, starting with the captured
                    // frame in texA; intRef2 is given to every pickBuffers call and starts at 0.
                    Ref.IntRef intRef = new Ref.IntRef();
                    intRef.element = BeautyRenderer.texA;
                    Ref.IntRef intRef2 = new Ref.IntRef();
                    try {
                        // Passes always run in this order: blur, beauty, warp, LUT. Each one reads
                        // intRef's texture, draws into the framebuffer pickBuffers returns at
                        // index 0, and sets intRef to index 1's texture for the next pass.
                        if (blur) {
                            int[] pickBuffers = BeautyRenderer.pickBuffers(intRef2, passCount, bufferEntry, intRef);
                            BeautyRenderer.renderBlur(intRef.element, pickBuffers[0], width, height);
                            intRef.element = pickBuffers[1];
                        }
                        if (beauty) {
                            int[] pickBuffers2 = BeautyRenderer.pickBuffers(intRef2, passCount, bufferEntry, intRef);
                            BeautyRenderer.renderBeauty(intRef.element, pickBuffers2[0], width, height);
                            intRef.element = pickBuffers2[1];
                        }
                        // The warp pass is inlined because it needs the face transform and shape
                        // settings passed as uniforms.
                        if (warp) {
                            int[] pickBuffers3 = BeautyRenderer.pickBuffers(intRef2, passCount, bufferEntry, intRef);
                            // The aspect ratio makes the shader's distances circular, e.g.
                            // 1280/720 ≈ 1.78, so the centre column (u = 0.5) maps to x ≈ 0.89.
                            float aspect = ((float) width) / height;
                            int warpProgram = BeautyRenderer.programWarp;
                            int inputTexture = intRef.element;
                            int outputFbo = pickBuffers3[0];
                            FloatBuffer texCoords = BeautyRenderer.texCoords;
                            GLES20.glBindFramebuffer(36160, outputFbo);
                            GLES20.glViewport(0, 0, width, height);
                            GLES20.glUseProgram(warpProgram);
                            GLES20.glActiveTexture(33984);
                            GLES20.glBindTexture(3553, inputTexture);
                            GLES20.glUniform1i(GLES20.glGetUniformLocation(warpProgram, "uTex"), 0);
                            Intrinsics.checkNotNull(faceTransform);
                            BeautyConfig params = BeautyConfig.INSTANCE;
                            // faceTransform was checked non-null when warp was decided; the
                            // uniforms are set only after glUseProgram, since glUniform applies to
                            // the program in use.
                            BeautyGl.setWarpUniforms(warpProgram, faceTransform, aspect, BeautyConfig.eyeEnlarge, BeautyConfig.noseSlim, BeautyConfig.chinReshape, BeautyConfig.lipTone, BeautyConfig.faceSlim);
                            GLES20.glActiveTexture(33984);
                            int posLocation = GLES20.glGetAttribLocation(warpProgram, "aPos");
                            int uvLocation = GLES20.glGetAttribLocation(warpProgram, "aUv");
                            FloatBuffer vertices = BeautyRenderer.fullQuadVertices;
                            vertices.rewind();
                            texCoords.rewind();
                            GLES20.glEnableVertexAttribArray(posLocation);
                            GLES20.glVertexAttribPointer(posLocation, 2, 5126, false, 0, vertices);
                            GLES20.glEnableVertexAttribArray(uvLocation);
                            GLES20.glVertexAttribPointer(uvLocation, 2, 5126, false, 0, texCoords);
                            GLES20.glDrawArrays(5, 0, 4);
                            GLES20.glDisableVertexAttribArray(posLocation);
                            GLES20.glDisableVertexAttribArray(uvLocation);
                            intRef.element = pickBuffers3[1];
                        }
                        // The LUT pass binds two textures: the previous pass's output on unit 0
                        // and the table on unit 1.
                        if (lut) {
                            int[] pickBuffers4 = BeautyRenderer.pickBuffers(intRef2, passCount, bufferEntry, intRef);
                            int lutProgram = BeautyRenderer.programLut;
                            int inputTexture = intRef.element;
                            int outputFbo = pickBuffers4[0];
                            FloatBuffer texCoords = BeautyRenderer.texCoords;
                            GLES20.glBindFramebuffer(36160, outputFbo);
                            GLES20.glViewport(0, 0, width, height);
                            GLES20.glUseProgram(lutProgram);
                            GLES20.glActiveTexture(33984);
                            GLES20.glBindTexture(3553, inputTexture);
                            GLES20.glUniform1i(GLES20.glGetUniformLocation(lutProgram, "uTex"), 0);
                            // Unit 1 holds the table. Unit 0 is made active again afterwards so
                            // later texture binds go to the default unit.
                            GLES20.glActiveTexture(33985);
                            GLES20.glBindTexture(3553, BeautyRenderer.lutTexture);
                            GLES20.glUniform1i(GLES20.glGetUniformLocation(lutProgram, "uLut"), 1);
                            GLES20.glActiveTexture(33984);
                            int posLocation = GLES20.glGetAttribLocation(lutProgram, "aPos");
                            int uvLocation = GLES20.glGetAttribLocation(lutProgram, "aUv");
                            FloatBuffer vertices = BeautyRenderer.fullQuadVertices;
                            vertices.rewind();
                            texCoords.rewind();
                            GLES20.glEnableVertexAttribArray(posLocation);
                            GLES20.glVertexAttribPointer(posLocation, 2, 5126, false, 0, vertices);
                            GLES20.glEnableVertexAttribArray(uvLocation);
                            GLES20.glVertexAttribPointer(uvLocation, 2, 5126, false, 0, texCoords);
                            GLES20.glDrawArrays(5, 0, 4);
                            GLES20.glDisableVertexAttribArray(posLocation);
                            GLES20.glDisableVertexAttribArray(uvLocation);
                            intRef.element = pickBuffers4[1];
                        }
                        // Blocks until all passes have finished on the GPU, so the output texture
                        // is complete before another consumer reads it.
                        GLES20.glFinish();
                    } catch (Throwable th4) {
                        // Releases the claimed entry before rethrowing; otherwise a failed frame
                        // would hold one of the four pool slots for good.
                        bufferEntry.inUse.set(false);
                        throw th4;
                    }
                    // An identity matrix, since the input transform was already applied when the
                    // frame was drawn into fboA.
                    Matrix matrix = new Matrix();
                    YuvConverter yuvConverter = BeautyRenderer.yuvConverter;
                    Intrinsics.checkNotNull(yuvConverter);
                    // Wraps the pooled texture as an RGB frame with the input's size, rotation and
                    // timestamp. On this path the last pass's output is expected in bufferEntry's
                    // texture; the DispatchTask wraps the entry as the buffer's release callback.
                    return new VideoFrame(new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB, bufferEntry.texId, matrix, handler, yuvConverter, new DispatchTask(bufferEntry, 3)), videoFrame.getRotation(), videoFrame.getTimestampNs());
                }
                // Reached when no pass is enabled; the captured frame in fboA is left as it is.
                return null;
        }
    }
}
