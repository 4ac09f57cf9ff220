// Stand-in for Flutter's FlutterJNI: there is no native engine, so it only records the requests it was given.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public boolean fontManagerPrefetched;
    public int framesScheduled;

    public void prefetchDefaultFontManager() {
        fontManagerPrefetched = true;
    }

    public void scheduleFrame() {
        framesScheduled++;
    }
}
