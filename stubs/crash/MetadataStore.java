// Stand-in for Crashlytics' UserMetadata: the marked user id, the session and the writer that stores both user id
// and custom keys as JSON files per session.
package crash;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataStore {
    /** Crashlytics' MetaDataStore: files under root/<session>/. */
    public static class Writer {
        public final File root;

        public Writer(File root) {
            this.root = root;
        }

        public void writeUserId(String sessionId, String userId) {
            try {
                write(sessionId, "user-data", new JSONObject().put("userId", userId == null ? JSONObject.NULL : userId));
            } catch (JSONException e) {
                Log.w("FirebaseCrashlytics", "Error serializing user metadata.", e);
            }
        }

        public void writeKeys(String sessionId, Map<String, String> keys, boolean isInternal) {
            write(sessionId, isInternal ? "internal-keys" : "keys", new JSONObject(keys));
        }

        private void write(String sessionId, String name, JSONObject json) {
            File dir = new File(root, sessionId);
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A failed write leaves any partial file in place, while Crashlytics'
                // MetaDataStore deletes the file when serialization fails.
                Log.w("FirebaseCrashlytics", "Error serializing " + name + " metadata.", e);
            }
        }
    }

    public final AtomicMarkableReference<String> userIdRef = new AtomicMarkableReference<>(null, false);
    public final String sessionId;
    public final Writer writer;

    public MetadataStore(String sessionId, Writer writer) {
        this.sessionId = sessionId;
        this.writer = writer;
    }
}
