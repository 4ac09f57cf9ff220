// Stand-in for ML Kit's FaceDetector with its Face and FaceLandmark results.
package facedetect;

import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;

import java.util.List;

import vision.DetectionImage;

public interface FaceDetectorClient {
    // ML Kit's FaceLandmark types used by the app.
    int MOUTH_BOTTOM = 0, LEFT_EYE = 4, MOUTH_LEFT = 5, NOSE_BASE = 6, RIGHT_EYE = 10, MOUTH_RIGHT = 11;

    /** The faces in the image, in upright image coordinates (the image turned by its rotation). */
    Task<List<Face>> detect(DetectionImage image);

    final class Landmark {
        private final int type;
        private final PointF position;

        public Landmark(int type, PointF position) {
            this.type = type;
            this.position = position;
        }

        public int getLandmarkType() {
            return type;
        }

        public PointF getPosition() {
            return position;
        }
    }

    final class Face {
        private final Rect boundingBox;
        private final List<Landmark> landmarks;

        public Face(Rect boundingBox, List<Landmark> landmarks) {
            this.boundingBox = boundingBox;
            this.landmarks = landmarks;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        /** The landmark of that type, or null when it was not found. */
        public Landmark getLandmark(int type) {
            for (Landmark landmark : landmarks) {
                if (landmark.getLandmarkType() == type) return landmark;
            }
            return null;
        }
    }
}
