// Stand-in for media3's AsynchronousMediaCodecCallback: pending flushes and the buffer indices a flush drops.
package codec;

import java.util.ArrayDeque;

public class CodecCallback {
    public final Object lock = new Object();
    public boolean stopped;
    public long pendingFlushes;
    public IllegalStateException pendingError;
    public final ArrayDeque<Integer> availableInputBuffers = new ArrayDeque<>();
    public final ArrayDeque<Integer> availableOutputBuffers = new ArrayDeque<>();

    /**
     * Only the two index queues are cleared, while media3's callback also clears its buffer infos
     * and formats and keeps the last format pending.
     */
    public void flush() {
        availableInputBuffers.clear();
        availableOutputBuffers.clear();
    }
}
