/*
 * A Function0 task whose kind field selects the work, so one class covers several jobs posted to
 * threads. invoke returns the new detector for kind 5 and Unit for everything else.
 */
package app.beauty2;

import android.opengl.GLES20;

import facedetectimpl.FaceDetectorClientImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Small beauty jobs chosen by kind: 5 makes the face detector (the lazy BeautyRenderer.faceDetector);
 * 6 frees stale pool entries and 4 frees the GL targets after the last track detached, both on
 * the GL thread.
 */
public final class BeautyJob implements Function0<Object> {
    public final int kind;

    public BeautyJob(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 5:
                return new FaceDetectorClientImpl();
            case 6:
                BeautyRenderer.recycleUnused();
                return Unit.INSTANCE;
            // Every kind other than 5 or 6 runs this teardown, including 4.
            default: {
                // Entries still held by frames in flight are freed later by their release (kind 6).
                for (BufferEntry entry : BeautyRenderer.entries) entry.stale = true;
                BeautyRenderer.recycleUnused();
                BeautyRenderer.release();
                // A lutTexture of 0 means no texture was made. Resetting lutTexture and lutName
                // afterwards ensures the freed texture name is never used again.
                if (BeautyRenderer.lutTexture != 0) {
                    GLES20.glDeleteTextures(1, new int[] { BeautyRenderer.lutTexture }, 0);
                }
                BeautyRenderer.lutTexture = 0;
                BeautyRenderer.lutName = null;
                return Unit.INSTANCE;
            }
        }
    }
}
