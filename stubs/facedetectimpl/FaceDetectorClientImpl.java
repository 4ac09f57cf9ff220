// Stand-in for ML Kit's bundled face detector: finds one face as the box of the skin-coloured pixels.
package facedetectimpl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import facedetect.FaceDetectorClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vision.DetectionImage;

/**
 * A pixel is skin when it lies in the beauty shader's YCbCr skin window (Cb 77..127, Cr 133..173,
 * Y at least 15, of 255). Under 2 % skin pixels there is no face; otherwise one face whose box
 * bounds the skin pixels, turned upright by the image rotation. Its landmarks are geometry, not
 * detection: fixed fractions of the upright box (eyes at 40 % height, nose 62 %, mouth 78-84 %).
 */
public class FaceDetectorClientImpl implements FaceDetectorClient {
    /**
     * The returned task is already complete, so its listeners run at once. ML Kit's detector
     * completes its task later, off the calling thread.
     */
    @Override
    public Task<List<Face>> detect(DetectionImage image) {
        try {
            return Tasks.forResult(find(image.getBitmapInternal(), image.getRotationDegrees()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private static List<Face> find(Bitmap bitmap, int rotation) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int count = 0, minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                double luma = 0.299 * r + 0.587 * g + 0.114 * b;
                double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
                double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
                if (luma >= 15 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173) {
                    count++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (count == 0 || count * 50 < w * h) return Collections.emptyList();
        // Bitmap corners to upright corners: the upright image is the bitmap turned clockwise.
        float[] a = upright(minX, minY, w, h, rotation), b = upright(maxX + 1, maxY + 1, w, h, rotation);
        Rect box = new Rect(Math.round(Math.min(a[0], b[0])), Math.round(Math.min(a[1], b[1])),
                Math.round(Math.max(a[0], b[0])), Math.round(Math.max(a[1], b[1])));
        List<Landmark> landmarks = new ArrayList<>();
        // The subject's left eye and mouth corner lie on the image's right.
        landmarks.add(at(LEFT_EYE, box, 0.70f, 0.40f));
        landmarks.add(at(RIGHT_EYE, box, 0.30f, 0.40f));
        landmarks.add(at(NOSE_BASE, box, 0.50f, 0.62f));
        landmarks.add(at(MOUTH_LEFT, box, 0.64f, 0.78f));
        landmarks.add(at(MOUTH_RIGHT, box, 0.36f, 0.78f));
        landmarks.add(at(MOUTH_BOTTOM, box, 0.50f, 0.84f));
        return Collections.singletonList(new Face(box, landmarks));
    }

    private static float[] upright(float x, float y, int w, int h, int rotation) {
        switch (rotation) {
            case 90: return new float[] { h - y, x };
            case 180: return new float[] { w - x, h - y };
            case 270: return new float[] { y, w - x };
            default: return new float[] { x, y };
        }
    }

    private static Landmark at(int type, Rect box, float fx, float fy) {
        return new Landmark(type, new PointF(box.left + fx * box.width(), box.top + fy * box.height()));
    }
}
