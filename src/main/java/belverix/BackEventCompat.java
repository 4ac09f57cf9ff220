package belverix;

import android.os.Build;
import android.window.BackEvent;

import androidx.navigationevent.NavigationEvent;

public final class BackEventCompat {
    public final float progress;
    public final float touchX;
    public final float touchY;
    public final int swipeEdge;
    public final long frameTimeMillis;

    /**
     * Copies the event's touch point, progress, swipe edge and frame time into named fields.
     */
    public BackEventCompat(NavigationEvent navigationEvent) {
        this.touchX = navigationEvent.getTouchX();
        this.touchY = navigationEvent.getTouchY();
        this.progress = navigationEvent.getProgress();
        this.swipeEdge = navigationEvent.getSwipeEdge();
        this.frameTimeMillis = navigationEvent.getFrameTimeMillis();
    }

    public final BackEvent toPlatformEvent() {
        // From API 36 the platform event also carries frameTimeMillis. Below that, frameTimeMillis
        // is dropped. The compile SDK (35) lacks the 5-argument constructor, so it is looked up.
        if (Build.VERSION.SDK_INT >= 36) {
            try {
                return BackEvent.class.getConstructor(float.class, float.class, float.class, int.class, long.class).newInstance(this.touchX, this.touchY, this.progress, this.swipeEdge, this.frameTimeMillis);
            } catch (ReflectiveOperationException e) {
                return new BackEvent(this.touchX, this.touchY, this.progress, this.swipeEdge);
            }
        } else {
            return new BackEvent(this.touchX, this.touchY, this.progress, this.swipeEdge);
        }
    }

    @Override
    public final String toString() {
        return "BackEventCompat(touchX=" + this.touchX + ", touchY=" + this.touchY + ", progress=" + this.progress + ", swipeEdge=" + this.swipeEdge + ", frameTimeMillis=" + this.frameTimeMillis + ")";
    }
}
