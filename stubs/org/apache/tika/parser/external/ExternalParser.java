// Stand-in for tika-core's ExternalParser stream drain (its static a(InputStream); tika-core is not served).
package org.apache.tika.parser.external;

import java.io.IOException;
import java.io.InputStream;

public class ExternalParser {
    /** Reads the stream to its end, discarding it, then closes it; I/O errors are ignored. */
    public static void a(InputStream stream) {
        byte[] buffer = new byte[1024];
        try {
            while (stream.read(buffer) != -1) {
            }
        } catch (IOException ignored) {
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
