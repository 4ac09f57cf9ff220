// Stand-in for an obfuscated TypefaceCompat implementation: builds the typeface with androidx.core's TypefaceCompat.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat;

import font.FontInfo;

public class h7_2 {
    public Typeface b(Context context, FontInfo[] fonts, int style) {
        FontsContractCompat.FontInfo[] infos = new FontsContractCompat.FontInfo[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            // Fixes index 0, weight 400, upright; real FontInfo carries the provider's values.
            infos[i] = new FontsContractCompat.FontInfo(fonts[i].fileUri, 0, 400, false, fonts[i].resultCode);
        }
        return TypefaceCompat.createFromFontInfo(context, null, infos, style);
    }
}
