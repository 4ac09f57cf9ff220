// Stand-in for media3's MediaSourceList.ForwardingEventListener: forwards media-source events to its owner's listener.
package playback;

import analytics.EventCollector;

public class ForwardingListener {
    public static class Owner {
        public final EventCollector listener;

        public Owner(EventCollector listener) {
            this.listener = listener;
        }
    }

    public final Owner owner;

    public ForwardingListener(Owner owner) {
        this.owner = owner;
    }
}
