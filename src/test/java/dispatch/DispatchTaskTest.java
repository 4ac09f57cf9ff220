/*
 * Robolectric tests for DispatchTask, which takes a target object and an integer kind and, on run,
 * performs the action that kind selects on that target. Each test builds a target, calls run once
 * or twice through the run helper, and then checks the target's state; together the tests cover
 * kinds 0 through 28. Work that lands on the main looper happens only when idle advances
 * Robolectric's paused clock. Tests that expect a frame, a broadcast or a posted callback
 * therefore call idle between run and their asserts.
 */
package dispatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.*;
import android.os.*;
import android.telephony.TelephonyManager;
import android.view.Choreographer;

import androidx.core.provider.FontRequest;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import bandwidth.*;
import belverix.PendingRunnableHolder;
import belverix.ReceiverDispatcher;
import com.cloudwebrtc.webrtc.record.FrameCapturer;
import com.google.android.gms.internal.auth.o_2;
import common.*;
import emoji.FontConfigHolder;
import emoji.FontRequestWorker;
import emoji.LoadResultCallback;
import executor.TaskExecutor;
import fontmanager.FontManagerHolder;
import fragment.*;
import frame.*;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.platform.r_2;
import media.CountryWatcher;
import messaging.ChannelCodec;
import pigeon.PigeonRequestHolder;
import playback.PlayerCore;
import prefs.PrefsWriter;
import receiver.ReceiverUnregisterTask;
import reporting.ErrorReporter;
import scheduling.*;
import serial.SerialTaskQueue;
import workflow.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void run(Object target, int kind) {
        new DispatchTask(target, kind).run();
    }

    private static void idle() {
        // Runs every main-looper task due within the next 100 ms of simulated time; choreographer
        // frames and delivered broadcasts wait for this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void forwardingKinds() throws Exception {
        // Kinds 0 and 10 may run their step on another thread (the executor or the started
        // Thread), so the test waits up to five seconds for both counts instead of checking at
        // once.
        CountDownLatch stepRan = new CountDownLatch(2);
        run(new ExecutorTask(new TaskExecutor(), stepRan::countDown), 0);
        run(new ChannelTaskOwner(new Thread(stepRan::countDown)), 10);
        assertTrue(stepRan.await(5, TimeUnit.SECONDS));
        List<String> ran = new ArrayList<>();
        // Runnable::run makes the queue's executor synchronous, so kind 1 drains both entries in
        // order before run returns.
        SerialTaskQueue serial = new SerialTaskQueue(Runnable::run);
        serial.queue.add(() -> ran.add("a"));
        serial.queue.add(() -> ran.add("b"));
        run(serial, 1);
        // Kinds 11, 13 and 14 each run the RepeatingTask's runnable once, and 12 and 15 run the
        // ScheduledTask's, giving three "r" and two "s" entries.
        for (int kind : new int[] {11, 13, 14}) run(new RepeatingTask(() -> ran.add("r")), kind);
        for (int kind : new int[] {12, 15}) run(new ScheduledTask(() -> ran.add("s")), kind);
        ReceiverDispatcher receivers = new ReceiverDispatcher();
        receivers.pending.add(() -> ran.add("p"));
        // The second run with kind 24 adds nothing, because the first one already took the only
        // pending runnable; hence a single "p".
        run(receivers, 24);
        run(receivers, 24);
        assertEquals(Arrays.asList("a", "b", "r", "r", "r", "s", "s", "p"), ran);
        // Kind 1 leaves the running flag false once the queue is empty.
        assertFalse(serial.running.get());

        // Kind 2 reaches its reply through two nested ErrorReporter layers and kind 21 reaches its
        // reply directly; both must end in a notImplemented reply.
        DartExecutor.Reply viaWrapper = new DartExecutor.Reply(), direct = new DartExecutor.Reply();
        run(new ErrorReporter(new ErrorReporter(viaWrapper)), 2);
        run(direct, 21);
        assertEquals("notImplemented", viaWrapper.kind);
        assertEquals("notImplemented", direct.kind);
        String[] ended = {null};
        // Kind 22 ends the stream; success is never required.
        run(new EventChannel.EventSink() {
            public void success(Object e) { }
            public void endOfStream() { ended[0] = "ended"; }
        }, 22);
        assertEquals("ended", ended[0]);
        // One FlutterJNI collects both effects: kind 3 prefetches the font manager through the
        // host, and kind 4 schedules exactly one frame.
        FlutterJNI jni = new FlutterJNI();
        run(new FontManagerHolder(new FontManagerHolder.Host(jni)), 3);
        run(new FrameDispatcher(jni), 4);
        assertTrue(jni.fontManagerPrefetched);
        assertEquals(1, jni.framesScheduled);
        RefCounter refs = new RefCounter(2);
        // Kind 5 decrements the counter once, from 2 to 1.
        run(refs, 5);
        assertEquals(1, refs.count);
        r_2 platformView = new r_2();
        // Kind 28 sets r_2's flag to a boxed FALSE, so it is compared with Boolean.FALSE.
        run(platformView, 28);
        assertEquals(Boolean.FALSE, platformView.flag);
        ServiceIntentHandler intent = new ServiceIntentHandler(new Intent("com.google.firebase.MESSAGING_EVENT"));
        // Kind 8 completes resultSource's task successfully before run returns, since it is
        // checked straight afterwards.
        run(intent, 8);
        assertTrue(intent.resultSource.getTask().isSuccessful());
        FrameCallbackHolder vsync = new FrameCallbackHolder(Choreographer.getInstance());
        // Kind 6 only registers a frame callback; the frame time is stamped once idle lets the
        // choreographer deliver a frame.
        run(vsync, 6);
        idle();
        assertTrue(vsync.frameTimeNanos > 0);
    }

    @Test
    public void prefsWriterCommitsEachEntryWithItsSeparator() {
        SharedPreferences prefs = ctx.getSharedPreferences("com.google.android.gms.appid", 0);
        // Kind 7 appends each pending entry followed by the separator and then commits, so "S!a"
        // and "U!b" become "S!a,U!b," with a trailing comma.
        PrefsWriter writer = new PrefsWriter(prefs, "topic_operation_queue", ",");
        writer.pending.addAll(Arrays.asList("S!a", "U!b"));
        run(writer, 7);
        assertEquals("S!a,U!b,", prefs.getString("topic_operation_queue", null));
    }

    /**
     * Font provider that the request lookup reaches through the "test.fonts" authority; the test
     * sets its static fields before each run. query answers one row with id 1 and the current
     * resultCode, and openFile hands out file for reading.
     */
    public static class FontProvider extends ContentProvider {
        static File file;
        static int resultCode;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "result_code"});
            // A resultCode of 0 lets loading continue; 2 makes the worker fail with that code in
            // its message.
            cursor.addRow(new Object[] {1, resultCode});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A font whose only table is 'meta', holding the 'Emji' entry "EMOJ". */
    private static byte[] emojiFont() {
        ByteBuffer b = ByteBuffer.allocate(60);
        b.putInt(0x00010000).putShort((short) 1).putShort((short) 16).putShort((short) 0).putShort((short) 0);
        b.putInt(0x6D657461).putInt(0).putInt(28).putInt(32);
        b.putInt(1).putInt(0).putInt(0).putInt(1).putInt(0x456D6A69).putInt(28).putInt(4);
        b.put("EMOJ".getBytes());
        return b.array();
    }

    @Test
    public void emojiFontLoadsOrReportsFailure() throws Exception {
        byte[] cert = {1, 2, 3};
        FontProvider.resultCode = 0;
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.fonts";
        info.packageName = "test.fonts.app";
        info.name = FontProvider.class.getName();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = info.packageName;
        // The package's only signature is the same bytes as the certificate in the FontRequest;
        // the font lookup accepts a provider only when its signatures match the request's
        // certificates.
        pkg.signatures = new Signature[] {new Signature(cert)};
        pkg.providers = new ProviderInfo[] {info};
        // Installing the package lets the package manager resolve the authority, and building the
        // provider registers it for the query and openFile calls.
        shadowOf(ctx.getPackageManager()).installPackage(pkg);
        Robolectric.buildContentProvider(FontProvider.class).create(info);
        FontProvider.file = File.createTempFile("emoji", ".ttf");
        try (FileOutputStream out = new FileOutputStream(FontProvider.file)) {
            out.write(emojiFont());
        }
        FontRequest request = new FontRequest("test.fonts", "test.fonts.app", "emoji", Collections.singletonList(Collections.singletonList(cert)));
        // outcome[0] receives the repo on success, and outcome[1] the throwable on failure.
        Object[] outcome = new Object[2];
        LoadResultCallback callback = new LoadResultCallback() {
            public void onLoaded(MetadataRepo repo) { outcome[0] = repo; }
            public void onFailed(Throwable t) { outcome[1] = t; }
        };
        FontRequestWorker worker = new FontRequestWorker(ctx, request, new FontConfigHolder(), callback);
        // Kind 9 loads synchronously: by the time run returns, the callback has already fired.
        run(worker, 9);
        MetadataRepo repo = (MetadataRepo) outcome[0];
        // If loading failed, the assertion message shows the error.
        assertNotNull(String.valueOf(outcome[1]), repo);
        assertNotNull(repo.typeface);
        byte[] emji = new byte[4];
        // The metadata buffer yields the four bytes stored with the 'Emji' entry.
        repo.metadata.get(emji);
        assertEquals("EMOJ", new String(emji));
        // The worker clears loaderCallback once it is done.
        assertNull(worker.loaderCallback);

        FontProvider.resultCode = 2;
        run(new FontRequestWorker(ctx, request, new FontConfigHolder(), callback), 9);
        // With result code 2, the failure puts the code in parentheses in its message.
        assertEquals("fetchFonts result is not OK. (2)", ((Throwable) outcome[1]).getMessage());
    }

    @Test
    public void cameraClosedEventGoesToDartAndReportsItsAnswer() {
        DartExecutor dart = new DartExecutor();
        String channel = "dev.flutter.pigeon.camera_android.CameraEventApi.closed.cam1";
        ChannelCodec codec = PigeonCodecs.codec;
        List<Object> sent = new ArrayList<>();
        // The handler records each decoded message and replies with an encoded empty list.
        dart.setDartMessageHandler(channel, (message, reply) -> {
            sent.add(codec.decode(message));
            reply.reply(codec.encode(Collections.emptyList()));
        });
        // Kind 16 sends on the channel whose name ends in the ".cam1" suffix given to o_2; exactly
        // one message arrives, and it decodes to null.
        new DispatchTask(new PigeonRequestHolder(new o_2(dart, ".cam1")), 16).run();
        assertEquals(Collections.singletonList(null), sent);
    }

    @Test
    public void fragmentViewStateRestoredFromBundleOnce() {
        StateHolder before = new StateHolder();
        // The controller must be restored, here from no state, before it can save.
        before.savedStateController.performRestore(null);
        Bundle value = new Bundle();
        value.putString("query", "abc");
        before.getSavedStateRegistry().registerSavedStateProvider("search", () -> value);
        Bundle saved = new Bundle();
        // saved now holds the provider's bundle under "search".
        before.savedStateController.performSave(saved);
        FragmentStateHolder fragment = new FragmentStateHolder(new StateHolder(), saved);
        // Kind 17 restores the new holder from saved and then drops savedState, so a second run
        // would not restore again.
        run(fragment, 17);
        assertEquals("abc", fragment.state.getSavedStateRegistry().consumeRestoredStateForKey("search").getString("query"));
        assertNull(fragment.savedState);
    }

    @Test
    public void taskChainDeliversTheCompletedTask() {
        // Both executors run inline; kind 18 attaches a listener, and nothing is delivered until
        // the completion source gets a result.
        TaskResultHandler handler = new TaskResultHandler(new TaskController(Runnable::run), Runnable::run);
        run(handler, 18);
        assertNull(handler.completed);
        // Setting the result completes the task, and the inline executors hand it to completed at
        // once.
        handler.controller.completionSource.setResult("done");
        assertEquals("done", handler.completed.getResult());
    }

    @Test
    public void processLifecyclePausesThenStops() {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        // G starts RESUMED, and D and E start false, so each run's effect shows.
        owner.G.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        owner.D = owner.E = false;
        owner.B = 1;
        // With B at 1, kind 19 lowers G only to STARTED and leaves E false.
        run(owner, 19);
        assertEquals(Lifecycle.State.STARTED, owner.G.getCurrentState());
        assertFalse(owner.E);
        // With B at 0, a second run lowers G to CREATED and sets E.
        owner.B = 0;
        run(owner, 19);
        assertEquals(Lifecycle.State.CREATED, owner.G.getCurrentState());
        assertTrue(owner.E);
    }

    @Test
    public void frameCapturerLeavesItsTrack() {
        List<VideoSink> sinks = new ArrayList<>();
        VideoTrack track = new VideoTrack(1) {
            @Override public void addSink(VideoSink sink) { sinks.add(sink); }
            @Override public void removeSink(VideoSink sink) { sinks.remove(sink); }
        };
        // The constructor adds the capturer as a sink; kind 20 removes it, leaving the list empty.
        FrameCapturer capturer = new FrameCapturer(track);
        assertEquals(1, sinks.size());
        run(capturer, 20);
        assertTrue(sinks.isEmpty());
    }

    @Test
    public void fullyDrawnReportRunsOnceOnTheNextFrame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PendingRunnableHolder executor = new PendingRunnableHolder(activity);
        int[] reports = {0};
        // The report waits for the next frame; after idle and kind 23 it has run exactly once, and
        // the pending slot is null, so it cannot run again.
        executor.execute(() -> reports[0]++);
        idle();
        run(executor, 23);
        assertEquals(1, reports[0]);
        assertNull(executor.pendingRunnable);
    }

    @Test
    public void noisyAudioPausesThePlayerUntilTheReceiverIsUnregistered() {
        PlayerCore player = new PlayerCore(null);
        ReceiverUnregisterTask noisy = new ReceiverUnregisterTask(ctx, player);
        ctx.registerReceiver(noisy.receiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // active must be true for the receiver to act on the broadcast.
        noisy.active = true;
        ctx.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // idle delivers the broadcast, which pauses the player with change reason 3.
        idle();
        assertFalse(player.playWhenReady);
        assertEquals(3, player.playWhenReadyChangeReason);
        // Kind 25 unregisters the receiver; kind 26 on the receiver, with active false, must then
        // leave playWhenReady true.
        run(noisy, 25);
        noisy.active = false;
        player.playWhenReady = true;
        run(noisy.receiver, 26);
        assertTrue(player.playWhenReady);
        // No receiver remains registered for the noisy action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
    }

    @Test
    public void bandwidthMeterRestartsOnNetworkTypeChange() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network reports Wi-Fi, and telephony reports the country "de".
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        NetworkStateTracker meter = new NetworkStateTracker(ctx, false);
        // Nonzero counters and one sample make the reset visible.
        meter.sampleBytes = meter.totalBytes = 5000;
        meter.sampler.samples.add(1);
        LocationListenerHolder listener = new LocationListenerHolder(meter);
        // Kind 27 makes the watcher pass the change through the listener to the meter, which takes
        // network type 2 and upper-cases the country to "DE".
        run(new CountryWatcher(listener, new CountryWatcher.Observer(ctx)), 27);
        assertEquals(2, meter.networkType);
        assertEquals("DE", meter.countryCode);
        // The estimate resets to the initial bitrate for type 2, the 5000 pending bytes are
        // reported with 0 elapsed ms, and all counters and samples are cleared.
        assertEquals(meter.initialBitrateFor(2), meter.bitrateEstimate);
        assertEquals(5000, meter.reportedBytes);
        assertEquals(0, meter.reportedElapsedMs);
        assertEquals(0, meter.sampleBytes + meter.totalBytes + meter.sampler.samples.size());
    }
}
