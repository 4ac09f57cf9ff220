// Stand-in for Crashlytics' KeysMap: the custom keys and values.
package crash;

import java.util.HashMap;
import java.util.Map;

public class KeyValueStore {
    /**
     * There is no limit here, while Crashlytics' KeysMap caps the number of entries and trims keys
     * and values to a maximum length.
     */
    public final Map<String, String> entries = new HashMap<>();
}
