// Stand-in for androidx.core's TypefaceCompat entry point as the emoji loader reaches it: the implementation to use.
package typeface;

import com.google.android.gms.internal.mlkit_vision_face_bundled.h7_2;

public class TypefaceCompat {
    public static h7_2 impl = new h7_2();
}
