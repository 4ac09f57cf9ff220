// Stand-in for media3 MediaMetricsListener's private state: pending error o, dropped y and played z frames, IO error type w.
package l0;

import androidx.media3.common.PlaybackException;

public final class g_2 {
    public PlaybackException o;
    public int y;
    public int z;
    public int w;
}
