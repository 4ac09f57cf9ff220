// Stand-in for ML Kit's InputImage (fromBitmap, as R8 inlined it): a bitmap with the rotation that makes it upright.
package vision;

import android.graphics.Bitmap;
import android.util.Log;

public class DetectionImage {
    private final int rotationDegrees;
    private final Bitmap bitmap;

    public DetectionImage(int rotationDegrees, Bitmap bitmap) {
        this.rotationDegrees = rotationDegrees;
        this.bitmap = bitmap;
    }

    /** ML Kit's input logging (format, source, time, size, bytes, rotation); here a verbose log line. */
    public static void logInput(int format, int source, long elapsedMs, int height, int width, int byteCount, int rotation) {
        Log.v("DetectionImage", "input format=" + format + " source=" + source + " t=" + elapsedMs + " " + width + "x" + height
                + " bytes=" + byteCount + " rotation=" + rotation);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
