// Stand-in for media3's PlayerMessage: a typed payload for a target, marked processed once delivered.
package playback;

public class QueuedMessage {
    public interface Target {
        void handleMessage(int type, Object payload) throws PlaybackError;
    }

    public final Target recipient;
    public final int type;
    public final Object payload;
    public boolean processed;
    public boolean deleted;

    public QueuedMessage(Target recipient, int type, Object payload) {
        this.recipient = recipient;
        this.type = type;
        this.payload = payload;
    }

    public synchronized void markProcessed(boolean isDeleted) {
        deleted |= isDeleted;
        processed = true;
        notifyAll();
    }
}
