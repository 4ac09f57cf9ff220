// Stand-in for media3 exoplayer's LoadEventInfo: only passed through, no member is read.
package A0;

public final class x {
}
