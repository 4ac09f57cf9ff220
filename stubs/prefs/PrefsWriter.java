// Stand-in for Firebase's shared-preferences queue (R8-renamed): the pending entries and where they are stored.
package prefs;

import android.content.SharedPreferences;

import java.util.ArrayDeque;

public class PrefsWriter {
    public final ArrayDeque<String> pending = new ArrayDeque<>();
    public final SharedPreferences prefs;
    public final String key;
    public final String separator;

    public PrefsWriter(SharedPreferences prefs, String key, String separator) {
        this.prefs = prefs;
        this.key = key;
        this.separator = separator;
    }
}
