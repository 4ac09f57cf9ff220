package belverix;

import H.p0_2;

import android.os.Build;
import android.window.BackEvent;

public final class BackEventCompat {
    public final float progress;
    public final float touchX;
    public final float touchY;
    public final int swipeEdge;
    public final long frameTimeMillis;

    /**
     * Copies fields a to e of the event one to one into named fields.
     */
    public BackEventCompat(s1.b_2 navigationEvent) {
        this.touchX = navigationEvent.c;
        this.touchY = navigationEvent.d;
        this.progress = navigationEvent.b;
        this.swipeEdge = navigationEvent.a;
        this.frameTimeMillis = navigationEvent.e;
    }

    public final BackEvent toPlatformEvent() {
        // From API 36 the platform event also carries frameTimeMillis. Below that, frameTimeMillis
        // is dropped.
        if (Build.VERSION.SDK_INT >= 36) {
            p0_2.r();
            return D.a_2.e(this.touchX, this.touchY, this.progress, this.swipeEdge, this.frameTimeMillis);
        } else {
            p0_2.r();
            return p0_2.p(this.swipeEdge, this.touchX, this.touchY, this.progress);
        }
    }

    @Override
    public final String toString() {
        return "BackEventCompat(touchX=" + this.touchX + ", touchY=" + this.touchY + ", progress=" + this.progress + ", swipeEdge=" + this.swipeEdge + ", frameTimeMillis=" + this.frameTimeMillis + ")";
    }
}
