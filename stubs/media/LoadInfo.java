// Stand-in for media3's LoadEventInfo: passed through to the analytics listener unread.
package media;

public final class LoadInfo {
}
