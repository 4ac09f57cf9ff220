// Stand-in for media3's MediaSource.MediaPeriodId: passed through to the analytics listener unread.
package media;

public final class PeriodId {
}
