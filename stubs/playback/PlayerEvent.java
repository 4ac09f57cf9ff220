// Stand-in for media3's player analytics event lambdas (R8-merged, chosen by kind).
package playback;

import analytics.ListenerEvent;

public class PlayerEvent extends ListenerEvent {
    public PlayerEvent(int kind) {
        super(kind);
    }
}
