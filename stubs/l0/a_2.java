// Stand-in for media3 exoplayer's AnalyticsListener.EventTime: only passed through, no member is read.
package l0;

public final class a_2 {
}
