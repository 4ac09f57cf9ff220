// Stand-in for media3's posted state-update lambda (R8-merged, kind 0): publishes a value on the poster's thread.
package util;

public class ValueUpdate implements Runnable {
    public final PostedValue target;
    public final Object value;

    public ValueUpdate(PostedValue target, Object value, int kind) {
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        target.published = value;
    }
}
