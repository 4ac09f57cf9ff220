// Stand-in for webview_flutter's finalization listener (R8-renamed): the API it reports removals through.
package bridge;

public class ApiHolder {
    public final Object api;

    public ApiHolder(Object api) {
        this.api = api;
    }
}
