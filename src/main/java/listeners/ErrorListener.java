package listeners;

import android.util.Log;

import app.beauty2.BeautyRenderer;

import com.google.android.gms.tasks.OnFailureListener;

/** Failure listener of a face detection: logs it and lets the next frame detect again. */
public final class ErrorListener implements OnFailureListener {
    public final int kind;

    public ErrorListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("WebRtcBeauty", "face detection failed", e);
        // The failed detection is no longer in flight.
        BeautyRenderer.detectionInFlight = false;
    }
}
