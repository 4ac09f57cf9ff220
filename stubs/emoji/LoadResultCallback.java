// Stand-in for emoji2's EmojiCompat.MetadataRepoLoaderCallback: told once whether the emoji metadata loaded.
package emoji;

import common.MetadataRepo;

public abstract class LoadResultCallback {
    public abstract void onLoaded(MetadataRepo metadataRepo);

    public abstract void onFailed(Throwable throwable);
}
