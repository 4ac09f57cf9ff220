// Stand-in for media3's listener-event lambdas (R8-merged, chosen by kind): delivered to each listener of a
// ListenerSet; the analytics collector stamps the event flag before sending.
package analytics;

import androidx.media3.common.util.ListenerSet;

import java.util.function.Consumer;

public class ListenerEvent implements ListenerSet.Event<Consumer<ListenerEvent>> {
    public final int kind;
    public int eventFlag = -1;

    public ListenerEvent(int kind) {
        this.kind = kind;
    }

    @Override
    public void invoke(Consumer<ListenerEvent> listener) {
        listener.accept(this);
    }
}
