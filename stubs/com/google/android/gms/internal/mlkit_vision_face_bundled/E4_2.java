// Stand-in for emoji2's MetadataListReader (obfuscated): finds the OpenType 'meta' table's 'Emji' entry in a font.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class E4_2 {
    private static final int META_TAG = 0x6D657461; // "meta"
    private static final int EMJI_TAG = 0x456D6A69; // "Emji"

    /** The emoji metadata of font as a read-only slice; throws when the font has none. */
    public static ByteBuffer a(ByteBuffer font) throws IOException {
        ByteBuffer in = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        try {
            in.position(4);
            int numTables = in.getShort() & 0xFFFF;
            in.position(12);
            long metaOffset = -1;
            for (int i = 0; i < numTables; i++) {
                int tag = in.getInt();
                in.getInt();
                long offset = in.getInt() & 0xFFFFFFFFL;
                in.getInt();
                if (tag == META_TAG) {
                    metaOffset = offset;
                    break;
                }
            }
            if (metaOffset < 0) {
                throw new IOException("Cannot read metadata.");
            }
            in.position((int) metaOffset + 12);
            long maps = in.getInt() & 0xFFFFFFFFL;
            for (long i = 0; i < maps; i++) {
                int tag = in.getInt();
                long offset = in.getInt() & 0xFFFFFFFFL;
                long length = in.getInt() & 0xFFFFFFFFL;
                if (tag == EMJI_TAG) {
                    ByteBuffer data = font.duplicate();
                    data.position((int) (metaOffset + offset));
                    data.limit((int) (metaOffset + offset + length));
                    // The raw slice is returned, while emoji2's MetadataListReader parses the data
                    // here as a flatbuffer MetadataList and returns that.
                    return data.slice().asReadOnlyBuffer();
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Cannot read metadata.", e);
        }
        throw new IOException("Cannot read metadata.");
    }
}
