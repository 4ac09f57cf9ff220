/*
 * Groups fixed GL names and size with two flags that several threads touch. inUse is an
 * AtomicBoolean, so it can change without a lock. stale is volatile, so a mark made on one thread
 * is seen on the others.
 */
package app.beauty2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One pooled output target: a framebuffer with its RGBA texture of one size. inUse is held while an
 * output frame references the texture; a stale entry is freed on the GL thread once it is not in
 * use.
 */
public final class BufferEntry {
    public final int fboId, texId, width, height;
    public final AtomicBoolean inUse = new AtomicBoolean();
    public volatile boolean stale;

    public BufferEntry(int fboId, int texId, int width, int height) {
        this.fboId = fboId;
        this.texId = texId;
        this.width = width;
        this.height = height;
    }
}
