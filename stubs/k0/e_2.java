// Stand-in for media3 exoplayer's DecoderCounters: e = rendered output buffers, g = dropped buffers.
package k0;

public final class e_2 {
    public int e;
    public int g;
}
