// Stand-in for media3 ExoPlayerImpl's component listener: B is the player, whose media metadata (s0) is private in media3.
package k0;

import androidx.media3.common.MediaMetadata;

public final class A_2 {
    public final Player B;

    public A_2(Player player) {
        this.B = player;
    }

    public static final class Player {
        public MediaMetadata s0 = MediaMetadata.EMPTY;
    }
}
