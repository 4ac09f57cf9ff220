// Stand-in for emoji2's FontRequestMetadataLoader: fetches the emoji font from its font provider (androidx.core
// FontsContractCompat) and holds the callback waiting for the result.
package emoji;

import android.content.Context;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import font.FontInfo;

public class FontRequestWorker {
    public final Object lock = new Object();
    public LoadResultCallback loaderCallback;
    public final FontConfigHolder fontHelper;
    public final Context context;
    public final FontRequest request;

    public FontRequestWorker(Context context, FontRequest request, FontConfigHolder fontHelper, LoadResultCallback callback) {
        this.context = context;
        this.request = request;
        this.fontHelper = fontHelper;
        this.loaderCallback = callback;
    }

    /** The provider's first font; throws when the provider cannot be used or returns no font. */
    public FontInfo fetchFont() throws Exception {
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return new FontInfo(fonts[0].getUri(), fonts[0].getResultCode());
    }

    /**
     * Only drops the callback. emoji2's cleanUp also unregisters its font observer and shuts down
     * its loading thread.
     */
    public void cleanUp() {
        synchronized (lock) {
            loaderCallback = null;
        }
    }
}
