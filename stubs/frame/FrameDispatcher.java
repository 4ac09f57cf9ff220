// Stand-in for a Flutter renderer part (R8-renamed) that asks the engine's FlutterJNI for frames.
package frame;

import io.flutter.embedding.engine.FlutterJNI;

public class FrameDispatcher {
    public final FlutterJNI scheduler;

    public FrameDispatcher(FlutterJNI scheduler) {
        this.scheduler = scheduler;
    }
}
