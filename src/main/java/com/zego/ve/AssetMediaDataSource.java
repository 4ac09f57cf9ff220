/*
 * Opens an asset by path and keeps its raw file descriptor, start offset and length for the
 * getters. initDataSource returns that descriptor, or -1 if opening fails.
 */
package com.zego.ve;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class AssetMediaDataSource {
    private final static String TAG = "AssetMediaDataSource";
    private int assetFd = -1;
    private long offset = 0;
    private long size = 0;

    private int initDataSource(Context context, String uri) {
        Log.d(TAG, "initDataSource enter, uri: " + uri);

        try {
            AssetFileDescriptor afd = context.getAssets().openFd(uri);
            ParcelFileDescriptor pfd = afd.getParcelFileDescriptor();

            // An asset descriptor can point into a larger packaged file, so offset and size locate
            // the asset's bytes.
            offset = afd.getStartOffset();
            size = afd.getLength();
            // After detachFd the ParcelFileDescriptor no longer owns the descriptor.
            assetFd = pfd.detachFd();
            return assetFd;
        } catch (IOException e) {
            Log.e(TAG, "Error opening asset file: " + uri + " " + e.getClass().getName());
        }
        return -1;
    }

    private long getOffset() {
        return offset;
    }

    private long getSize() {
        return size;
    }
}
