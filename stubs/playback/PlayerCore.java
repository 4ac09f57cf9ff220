// Stand-in for media3's ExoPlayerImpl as its posted tasks use it: the analytics collector and play-when-ready.
// No other stand-in may extend it: DispatchTask(PlayerCore, int) always builds kind 5.
package playback;

import analytics.EventCollector;

public class PlayerCore {
    public final EventCollector analytics;
    public boolean playWhenReady = true;
    public int playWhenReadyChangeReason;

    public PlayerCore(EventCollector analytics) {
        this.analytics = analytics;
    }

    public void update(int reason, boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        this.playWhenReadyChangeReason = reason;
    }
}
