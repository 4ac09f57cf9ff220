// Stand-in for media3's ExoPlaybackException: a checked playback failure.
package playback;

public class PlaybackError extends Exception {
    public PlaybackError(String message) {
        super(message);
    }
}
