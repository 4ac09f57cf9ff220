// Stand-in for media3's ExoPlayerImpl setup as its audio-session task reads it: the context and the session id state.
package playback;

import android.content.Context;

import util.PostedValue;

public class PlayerSetup {
    public final Context context;
    public final PostedValue audioSession;

    public PlayerSetup(Context context, PostedValue audioSession) {
        this.context = context;
        this.audioSession = audioSession;
    }
}
