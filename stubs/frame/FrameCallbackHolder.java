// Stand-in for a library vsync callback (R8-renamed): keeps the frame time of the vsync it was given.
package frame;

import android.view.Choreographer;

public class FrameCallbackHolder implements Choreographer.VsyncCallback {
    public final Choreographer choreographer;
    public long frameTimeNanos;

    public FrameCallbackHolder(Choreographer choreographer) {
        this.choreographer = choreographer;
    }

    @Override
    public void onVsync(Choreographer.FrameData data) {
        frameTimeNanos = data.getFrameTimeNanos();
    }
}
