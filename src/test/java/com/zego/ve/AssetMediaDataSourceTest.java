/*
 * Robolectric tests that call AssetMediaDataSource's private methods by reflection in the order a
 * native caller would: first initDataSource to open an asset, then getSize and getOffset on the
 * same instance. A second test checks that MainHandler binds to the main looper whatever thread
 * builds it. The DetachableFd shadow is registered through @Config, so every ParcelFileDescriptor
 * in these tests uses it.
 */
package com.zego.ve;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.handler.MainHandler;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetMediaDataSourceTest.DetachableFd.class)
public class AssetMediaDataSourceTest {
    /** The device's side: a JVM has no raw descriptors to hand over, so detachFd hands over Robolectric's id. */
    @Implements(ParcelFileDescriptor.class)
    public static class DetachableFd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            // Returning getFd gives initDataSource a non-negative number to return, which the
            // first test needs.
            return getFd();
        }
    }

    /** Calls a private method as the ZEGO engine does through JNI. */
    private static Object jni(Object source, String name, Object... args) throws Exception {
        // Matches by name alone and takes the first hit; getDeclaredMethods lists methods in no
        // fixed order, so an overloaded name could reach either overload. Results come back boxed,
        // and exceptions thrown inside arrive wrapped in InvocationTargetException.
        for (Method method : AssetMediaDataSource.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(source, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void engineGetsTheAssetsDescriptorOffsetAndSizeOrMinusOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetMediaDataSource source = new AssetMediaDataSource();
        int fd = (int) jni(source, "initDataSource", context, "images/android-logo-mask.png");
        assertTrue(fd >= 0);
        // The boxed result is a Long, so the expected value must be the long literal 12104L; an
        // int literal would box to Integer and never equal it.
        assertEquals(12104L, jni(source, "getSize"));
        assertTrue((long) jni(source, "getOffset") >= 0);
        // A missing asset yields -1 rather than an exception.
        assertEquals(-1, jni(source, "initDataSource", context, "missing.bin"));
    }

    @Test
    public void mainHandlerRunsOnTheMainLooperFromAnyThread() throws Exception {
        MainHandler[] made = new MainHandler[1];
        // The worker thread has no Looper of its own, so a handler tied to the current thread
        // could not be built there; the one-element array carries the result out of the lambda.
        Thread worker = new Thread(() -> made[0] = new MainHandler());
        worker.start();
        // join both waits for construction and makes made[0] visible to this thread.
        worker.join();
        assertSame(Looper.getMainLooper(), made[0].getLooper());
    }
}
