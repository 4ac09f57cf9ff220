// Stand-in for emoji2's MetadataRepo: the loaded emoji typeface with its font's emoji metadata.
package common;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

public class MetadataRepo {
    public final Typeface typeface;
    /**
     * Holds only the raw metadata bytes, while emoji2's MetadataRepo keeps a parsed MetadataList
     * and an index of emoji built from it.
     */
    public final ByteBuffer metadata;

    public MetadataRepo(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
