// Stand-in for androidx.core's FontsContractCompat.FontInfo with the two values the emoji loader reads as fields.
package font;

import android.net.Uri;

public class FontInfo {
    public final Uri fileUri;
    public final int resultCode;

    public FontInfo(Uri fileUri, int resultCode) {
        this.fileUri = fileUri;
        this.resultCode = resultCode;
    }
}
