// Stand-in for media3's BackgroundThreadStateHandler: a value updated in the background and published on the
// application thread through its poster.
package util;

public class PostedValue {
    /** The background-thread value. */
    public Object value;
    public final HandlerPoster poster;
    /** The value as the application thread sees it. */
    public Object published;

    public PostedValue(Object initial, HandlerPoster poster) {
        this.value = initial;
        this.published = initial;
        this.poster = poster;
    }
}
