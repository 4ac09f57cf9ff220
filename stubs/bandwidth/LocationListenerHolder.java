// Stand-in for media3's DefaultBandwidthMeter network-type listener: the meter it updates.
package bandwidth;

public class LocationListenerHolder {
    public final NetworkStateTracker tracker;

    public LocationListenerHolder(NetworkStateTracker tracker) {
        this.tracker = tracker;
    }
}
