// Stand-in for media3's MediaLoadData: passed through to the analytics listener unread.
package media;

public final class LoadData {
}
