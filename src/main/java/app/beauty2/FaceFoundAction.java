/*
 * Turns one face detector result into the shared state the beauty renderer reads. The fields
 * describe the detect bitmap: its size, its rotation, and the frame's rotation. Only the first
 * face is used. transform maps its landmarks through map into shader space and builds the
 * float[23] warp transform. detectionInFlight is cleared as the very last step, so the next
 * detection is only allowed once everything else is written.
 */
package app.beauty2;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;

import facedetect.FaceDetectorClient;

import java.util.List;

/**
 * Takes one face detection result (a list of faces, on the main thread). It stamps the pause
 * tracker: lastMark on every result (the detector is alive), lastTime and started when a face is
 * seen. For a face with eyes it stores the warp's face transform; with no face before any face was
 * seen it moves the detection to the next 90° rotation. Last it lets the next detection start.
 *
 * <p>Face transform, float[23], in the warp shader's space (x = u·aspect, y = v with y up, unit =
 * frame height): [0,1] left eye, [2,3] right eye, [4] eye radius, [5,6] nose, [7] nose radius,
 * [8,9] chin, [10] chin radius, [11,12] down (unit), [13,14] perp (unit, left to right eye),
 * [15,16] face centre, [17,18] face half size (along perp, along down), [19,20] mouth centre,
 * [21,22] mouth radii (along perp, along down). The radii as fractions of the eye distance are
 * this app's choice.
 */
public final class FaceFoundAction {
    public final int detectRotation, rotation, detectWidth, detectHeight;

    public FaceFoundAction(int detectRotation, int rotation, int detectWidth, int detectHeight) {
        this.detectRotation = detectRotation;
        this.rotation = rotation;
        this.detectWidth = detectWidth;
        this.detectHeight = detectHeight;
    }

    public void onFacesDetected(Object result) {
        List<?> faces = (List<?>) result;
        long now = SystemClock.elapsedRealtime();
        PauseTracker t = BeautyConfig.pauseTracker;
        FaceDetectorClient.Face face = faces == null || faces.isEmpty() ? null : (FaceDetectorClient.Face) faces.get(0);
        // prove is computed once per result. Only a face seen while faceDetectorProven is not yet
        // TRUE turns the tracker on and writes the preference.
        boolean prove = face != null && !Boolean.TRUE.equals(BeautyConfig.faceDetectorProven);
        synchronized (t) {
            t.lastMark = now;
            if (face != null) {
                t.lastTime = now;
                t.started = true;
                if (prove) t.enabled = true;
            }
        }
        if (face != null) {
            float[] ft = transform(face);
            if (ft != null) {
                // The transform is written only when both eyes were found. Otherwise the previous
                // transform stays, together with its old time.
                BeautyRenderer.faceTransform = ft;
                BeautyRenderer.faceTransformTime = now;
            }
            // A face seen locks the detection rotation.
            BeautyRenderer.faceEverSeen = true;
            if (prove) {
                BeautyConfig.faceDetectorProven = Boolean.TRUE;
                Context context = BeautyConfig.context;
                if (context != null) {
                    context.getSharedPreferences("lanrorel_effects", Context.MODE_PRIVATE).edit()
                            .putBoolean("face_detector_proven_mlkit", true).apply();
                }
            }
        } else if (!BeautyRenderer.faceEverSeen) {
            // Try the next quarter turn on the next detection.
            BeautyRenderer.detectQuarterTurns = (((detectRotation - rotation + 360) % 360) / 90 + 1) % 4;
        }
        // Cleared after every shared field above has been written.
        BeautyRenderer.detectionInFlight = false;
    }

    private float[] transform(FaceDetectorClient.Face face) {
        float[] eyeL = point(face.getLandmark(FaceDetectorClient.LEFT_EYE));
        float[] eyeR = point(face.getLandmark(FaceDetectorClient.RIGHT_EYE));
        if (eyeL == null || eyeR == null) return null;
        Rect box = face.getBoundingBox();
        float[] centre = map(box.exactCenterX(), box.exactCenterY());
        float[] mouthL = point(face.getLandmark(FaceDetectorClient.MOUTH_LEFT));
        float[] mouthR = point(face.getLandmark(FaceDetectorClient.MOUTH_RIGHT));
        float[] nose = point(face.getLandmark(FaceDetectorClient.NOSE_BASE));
        float dx = eyeR[0] - eyeL[0], dy = eyeR[1] - eyeL[1];
        float d = (float) Math.hypot(dx, dy);
        // Eyes at the same point give no direction, so this result stores no transform.
        if (d <= 0f) return null;
        // (px, py) is the unit vector from the left eye to the right eye. d is the eye distance in
        // shader units and sets the scale of most of the radii.
        float px = dx / d, py = dy / d;
        float midX = (eyeL[0] + eyeR[0]) / 2f, midY = (eyeL[1] + eyeR[1]) / 2f;
        float[] mouth = mouthL != null && mouthR != null
                ? new float[] { (mouthL[0] + mouthR[0]) / 2f, (mouthL[1] + mouthR[1]) / 2f } : null;
        // Down is perpendicular to the eye line, on the mouth's side (else the face centre's).
        float[] toward = mouth != null ? mouth : nose != null ? nose : centre;
        // Rotates perp by −90°, then flips it if it points away from toward. For example, perp
        // (1,0) gives down (0,−1), which points downward in y-up space.
        float downX = py, downY = -px;
        if (downX * (toward[0] - midX) + downY * (toward[1] - midY) < 0f) {
            downX = -downX;
            downY = -downY;
        }
        // A missing mouth or nose is placed along down, at 1.1 and 0.6 eye distances from the eye
        // midpoint.
        if (mouth == null) mouth = new float[] { midX + downX * 1.1f * d, midY + downY * 1.1f * d };
        if (nose == null) nose = new float[] { midX + downX * 0.6f * d, midY + downY * 0.6f * d };
        float mouthWidth = mouthL != null && mouthR != null
                ? (float) Math.hypot(mouthR[0] - mouthL[0], mouthR[1] - mouthL[1]) : 0.8f * d;
        // Both halves are divided by height because shader units are frame heights. map already
        // divides x by h as well.
        float halfX = box.width() / 2f / detectHeight, halfY = box.height() / 2f / detectHeight;
        // The chin is placed 0.9 of the half height from the box centre along down.
        float chinX = centre[0] + downX * 0.9f * halfY, chinY = centre[1] + downY * 0.9f * halfY;
        return new float[] {
                eyeL[0], eyeL[1], eyeR[0], eyeR[1], 0.5f * d,
                nose[0], nose[1], 0.4f * d,
                chinX, chinY, 0.6f * d,
                downX, downY, px, py,
                centre[0], centre[1], halfX, halfY,
                mouth[0], mouth[1], 0.6f * mouthWidth, 0.25f * d };
    }

    private float[] point(FaceDetectorClient.Landmark landmark) {
        if (landmark == null) return null;
        PointF p = landmark.getPosition();
        return map(p.x, p.y);
    }

    /** Upright detector point -> detect bitmap point -> shader space (y up, unit = height). */
    private float[] map(float xu, float yu) {
        float w = detectWidth, h = detectHeight, x, y;
        switch (detectRotation) {
            // Each case undoes the detector's rotation. For 90, the upright point (xu, yu) came
            // from the bitmap point (yu, h − xu).
            case 90: x = yu; y = h - xu; break;
            case 180: x = w - xu; y = h - yu; break;
            case 270: x = w - yu; y = xu; break;
            default: x = xu; y = yu; break;
        }
        // Example: with h 640, the point (320, 160) becomes (0.5, 0.75). y is flipped so that up
        // is positive.
        return new float[] { x / h, 1f - y / h };
    }
}
