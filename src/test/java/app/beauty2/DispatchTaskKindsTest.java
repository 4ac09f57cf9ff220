package app.beauty2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import analytics.EventCollector;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.*;
import android.util.Pair;
import android.widget.Toast;

import app.beauty.ResultHolder;
import bridge.ApiHolder;
import codec.CodecCallback;
import connectivity.NetworkCheck;
import core.ToastHolder;
import crash.*;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import jobs.QueuedJob;
import media.LoadData;
import media.LoadInfo;
import media.PeriodId;
import messaging.ChannelCodec;
import playback.*;
import requests.PendingRequest;
import scheduler.DeferredRunner;
import tasks.ReceiverUnregisterTask;
import trace.*;
import util.HandlerPoster;
import util.PostedValue;
import webview.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskKindsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void run(Object target, int kind) {
        new DispatchTask(target, kind).run();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects every event the collector's listeners get, as "flag kind". */
    private static List<String> listen(EventCollector analytics) {
        List<String> events = new ArrayList<>();
        analytics.listeners.add(e -> events.add(e.eventFlag + " " + e.kind));
        return events;
    }

    @Test
    public void forwardingKinds() throws Exception {
        List<Object> ran = new ArrayList<>();
        DeferredRunner jobs = new DeferredRunner();
        jobs.queue.add(new QueuedJob(() -> ran.add("job1")));
        jobs.queue.add(new QueuedJob(() -> { ran.add("job2"); jobs.blocker = "busy"; }));
        jobs.queue.add(new QueuedJob(() -> ran.add("job3")));
        run(jobs, 10);
        assertEquals(1, jobs.queue.size());
        TraceOwner owner = new TraceOwner();
        TraceNameFormatter timer = new TraceNameFormatter(new TraceNameFormatter.Parent(owner));
        timer.elapsedMs = 299_999;
        run(timer, 12);
        assertFalse(owner.flushRequested);
        timer.elapsedMs = 300_000;
        run(timer, 12);
        assertTrue(owner.flushRequested);
        assertEquals(0, timer.elapsedMs);
        boolean[] closed = {false};
        run(new ByteArrayInputStream(new byte[5000]) {
            @Override public void close() { closed[0] = available() == 0; }
        }, 13);
        assertTrue(closed[0]);
        ResultHolder holder = new ResultHolder();
        run(holder, 14);
        assertTrue(holder.isDone());
        Toast toast = Toast.makeText(ctx, "hi", Toast.LENGTH_SHORT);
        run(new ToastHolder(toast), 19);
        assertSame(toast, ShadowToast.getLatestToast());
        HandlerThread thread = new HandlerThread("worker");
        thread.start();
        run(thread, 20);
        thread.join(5000);
        assertFalse(thread.isAlive());
        run(new PendingRequest(sink(ran), "value"), 21);
        run((work.WorkItem) () -> ran.add("work"), 99);
        assertEquals(Arrays.asList("job1", "job2", "value", "work"), ran);
    }

    private static EventChannel.EventSink sink(List<Object> events) {
        return new EventChannel.EventSink() {
            public void success(Object event) { events.add(event); }
            public void endOfStream() { }
        };
    }

    @Test
    public void audioSessionIdIsPublishedOnTheApplicationThread() {
        PostedValue session = new PostedValue(null, new HandlerPoster(new Handler(Looper.getMainLooper())));
        run(new PlayerSetup(ctx, session), 4);
        assertNull(session.published);
        idle();
        assertTrue((Integer) session.value >= 0);
        assertEquals(session.value, session.published);
    }

    @Test
    public void playerEventsMessagesAndLoadErrors() {
        EventCollector analytics = new EventCollector(Looper.getMainLooper());
        List<String> events = listen(analytics);
        PlayerCore player = new PlayerCore(analytics);
        new DispatchTask(player, 0).run();
        run(analytics.listeners, 11);
        IOException error = new IOException("404");
        PeriodId period = new PeriodId();
        new CallActionTask(new ForwardingListener(new ForwardingListener.Owner(analytics)), Pair.create(2, period),
                new LoadInfo(), new LoadData(), error, true, 2).run();
        run(analytics, 7);
        run(analytics.listeners, 11);
        assertEquals(Arrays.asList("1034 17", "-1 19", "1003 1003", "1028 25"), events);

        List<Object> delivered = new ArrayList<>();
        QueuedMessage message = new QueuedMessage((type, payload) -> delivered.add(type + " " + payload), 7, "surface");
        new DispatchTask(player, message).run();
        assertEquals(Arrays.asList("7 surface"), delivered);
        assertTrue(message.processed && message.deleted);
        QueuedMessage failing = new QueuedMessage((type, payload) -> { throw new PlaybackError("bad"); }, 1, null);
        try {
            new DispatchTask(player, failing).run();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof PlaybackError);
        }
        assertTrue(failing.processed);
    }

    @Test
    public void crashlyticsMetadataIsWrittenOnlyWhenMarked() throws Exception {
        File root = Files.createTempDirectory("crash").toFile();
        MetadataStore store = new MetadataStore("s1", new MetadataStore.Writer(root));
        run(store, 8);
        assertFalse(new File(root, "s1/user-data").exists());
        store.userIdRef.set("u42", true);
        run(store, 8);
        assertEquals("{\"userId\":\"u42\"}", read(new File(root, "s1/user-data")));
        assertFalse(store.userIdRef.isMarked());

        KeyValueStore keys = new KeyValueStore();
        keys.entries.put("plan", "pro");
        ReceiverUnregisterTask keysMap = new ReceiverUnregisterTask(store, true, keys);
        keysMap.queuedWrite.set(() -> { });
        keysMap.keysRef.set(keys, true);
        run(keysMap, 9);
        assertNull(keysMap.queuedWrite.get());
        assertFalse(keysMap.keysRef.isMarked());
        assertEquals("{\"plan\":\"pro\"}", read(new File(root, "s1/internal-keys")));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void codecFlushRunsAtZeroFailsBelowAndStopsWhenShutDown() {
        CodecCallback codec = new CodecCallback();
        codec.availableInputBuffers.add(3);
        codec.pendingFlushes = 2;
        run(codec, 15);
        assertEquals(1, codec.availableInputBuffers.size());
        run(codec, 15);
        assertTrue(codec.availableInputBuffers.isEmpty());
        assertNull(codec.pendingError);
        run(codec, 15);
        assertNotNull(codec.pendingError);
        codec.stopped = true;
        run(codec, 15);
        assertEquals(-1, codec.pendingFlushes);
    }

    @Test
    public void collectedWebViewInstanceIsReportedToDart() {
        DartExecutor dart = new DartExecutor();
        ChannelCodec codec = InstanceApi.codec.get();
        List<Object> removed = new ArrayList<>();
        dart.setDartMessageHandler("dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                (message, reply) -> {
                    removed.add(codec.decode(message));
                    reply.reply(codec.encode(Collections.singletonList(null)));
                });
        InstanceRegistry registry = new InstanceRegistry(new ApiHolder(new InstanceApi(dart)));
        TrackedReference ref = new TrackedReference(new Object(), registry.referenceQueue);
        registry.referenceIds.put(ref, 7L);
        registry.weakInstances.put(7L, ref);
        registry.strongInstances.put(7L, "webview");
        ref.enqueue();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(registry.releaseDelay));
        assertEquals(Collections.singletonList(Collections.singletonList(7L)), removed);
        assertTrue(registry.weakInstances.isEmpty() && registry.strongInstances.isEmpty());
        assertTrue(registry.handler.hasCallbacks(registry.releaseTask));
    }

    @Test
    public void connectivityTypesArePushedToTheSink() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        List<Object> events = new ArrayList<>();
        run(new NetworkCheck(sink(events), new NetworkCheck.Source(cm)), 17);
        assertEquals(Collections.singletonList(Collections.singletonList("wifi")), events);
    }

    @Test
    public void recreateRelaunchesTheActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity first = controller.get();
        run(first, 18);
        idle();
        assertTrue(first.isDestroyed());
        assertNotSame(first, controller.get());
    }
    @Test
    public void beautyFrameTaskKind0RunsTheCallableOnTheDelegate() throws Exception {
        java.util.concurrent.ExecutorService delegate = java.util.concurrent.Executors.newSingleThreadExecutor();
        ResultHolder done = new ResultHolder();
        ResultHolder failed = new ResultHolder();
        ((java.util.concurrent.Future<?>) new app.beauty.BeautyFrameTask(new app.beauty.TaskDispatcher(delegate), (java.util.concurrent.Callable<String>) () -> "ran", done, 0).call()).get();
        assertEquals("ran", done.get());
        ((java.util.concurrent.Future<?>) new app.beauty.BeautyFrameTask(new app.beauty.TaskDispatcher(delegate), (java.util.concurrent.Callable<String>) () -> { throw new IOException("x"); }, failed, 0).call()).get();
        try {
            failed.get();
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        delegate.shutdown();
    }
}
