// Stand-in for webview_flutter's PigeonInstanceManager: instances by id, weakly and strongly held, and the periodic
// task that tells Dart about collected ones.
package webview;

import android.os.Handler;
import android.os.Looper;

import app.beauty2.DispatchTask;

import bridge.ApiHolder;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

public class InstanceRegistry {
    public boolean finalized;
    public final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    public final Map<TrackedReference, Long> referenceIds = new HashMap<>();
    public final Map<Long, TrackedReference> weakInstances = new HashMap<>();
    public final Map<Long, Object> strongInstances = new HashMap<>();
    public final ApiHolder finalizationListener;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable releaseTask = new DispatchTask(this, 16);
    public final long releaseDelay = 3000;

    public InstanceRegistry(ApiHolder finalizationListener) {
        this.finalizationListener = finalizationListener;
        handler.postDelayed(releaseTask, releaseDelay);
    }
}
