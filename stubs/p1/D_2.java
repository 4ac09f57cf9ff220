// Stand-in for media3's SEI / user-data reader: its caption track outputs c (private in media3).
package p1;

import androidx.media3.extractor.TrackOutput;

public final class D_2 {
    public final TrackOutput[] c;

    public D_2(TrackOutput[] outputs) {
        this.c = outputs;
    }
}
