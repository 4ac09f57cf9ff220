// Stand-in for Crashlytics' UserMetadata.SerializeableKeysMap: the keys, marked when changed, and their queued write.
package tasks;

import crash.KeyValueStore;
import crash.MetadataStore;

import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

public class ReceiverUnregisterTask {
    public final AtomicReference<Runnable> queuedWrite = new AtomicReference<>(null);
    public final AtomicMarkableReference<KeyValueStore> keysRef;
    public final MetadataStore owner;
    public final boolean isInternal;

    public ReceiverUnregisterTask(MetadataStore owner, boolean isInternal, KeyValueStore keys) {
        this.owner = owner;
        this.isInternal = isInternal;
        this.keysRef = new AtomicMarkableReference<>(keys, false);
    }
}
