// Stand-in for media3's DefaultBandwidthMeter: network type, country, bitrate estimate, transfer counters and the
// last reported bandwidth sample.
package bandwidth;

import android.content.Context;

public class NetworkStateTracker {
    public int networkType;
    public final boolean resetOnNetworkChange;
    public String countryCode;
    public final Context context;
    public long bitrateEstimate;
    public final Object clock = new Object();
    public int activeTransfers;
    public long sampleStartMs;
    public long sampleBytes;
    public long totalBytes;
    public long totalElapsedMs;
    public final SignalSampler sampler = new SignalSampler();
    /** The last sample reported to listeners: bytes and elapsed ms. */
    public long reportedBytes = -1;
    public int reportedElapsedMs = -1;

    public NetworkStateTracker(Context context, boolean resetOnNetworkChange) {
        this.context = context;
        this.resetOnNetworkChange = resetOnNetworkChange;
    }

    /** Starting estimate in bits per second for a media3 network type (2G 3, 3G 4, 4G 5, 5G 9/10). */
    public long initialBitrateFor(int networkType) {
        // These fixed values ignore countryCode, while media3's DefaultBandwidthMeter picks the
        // starting estimate from per-country tables for the network type.
        switch (networkType) {
            case 2: case 7: return 5_400_000L;
            case 3: return 170_000L;
            case 4: return 600_000L;
            case 5: return 2_000_000L;
            case 9: case 10: return 4_000_000L;
            default: return 1_000_000L;
        }
    }

    public void notifyBandwidthSample(long bytes, int elapsedMs, long bitrate) {
        // This only records the sample and ignores bitrate, while media3 notifies its listeners.
        reportedBytes = bytes;
        reportedElapsedMs = elapsedMs;
    }
}
