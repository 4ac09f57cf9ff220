/*
 * Drives CallbackDispatcher, built from a target and an integer tag, through each callback
 * interface it implements and checks what reaches the target. The interfaces covered are task
 * completion, continuation, success and failure listeners, player event invocation, caption
 * consumption and deferred handling. Further tests check three other pieces:
 * NativeComponentProvider waiting on a deferred component, ProcessInfoUtils listing processes and
 * falling back when none are listed, and RolloutsStateUpdater writing rollout assignments. Each
 * test builds its own objects, so only Robolectric's environment is shared between them.
 */
package app.callbacks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.os.Process;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.inject.Deferred;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import m4.E0_2.e_2.d_2.a_2.c_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    /** Plays the plugin callbacks and the Flutter result the tags hand values to. */
    static class Rec implements h7.n_2, h7.m_2, K6.i_2, MethodChannel.Result {
        /**
         * Every delivered value is appended in arrival order, so one list comparison checks both
         * which callbacks fired and in what order. error() keeps only the code, so message and
         * details never show up here.
         */
        final List<Object> got = new ArrayList<>();
        public void c() { got.add("done"); }
        public void b(Throwable e) { got.add(e); }
        public void success(Object v) { got.add(v); }
        public void a(Location l) { got.add(l); }
        /**
         * The prefix keeps an error code apart from other recorded values;
         * successAndFailureListenersForward expects "error 2" from a failed location task.
         */
        public void onError(int code) { got.add("error " + code); }
        public void error(String code, String message, Object details) { got.add(code); }
        public void notImplemented() { got.add("notImplemented"); }
    }

    @Test
    public void taskCompletionTags() {
        Rec r = new Rec();
        Exception boom = new Exception("boom");
        // Tag 2 maps a finished task to c() on success and b() on failure, and tag 3 hands the
        // result to success(), giving done, the exception, then v.
        new CallbackDispatcher(r, 2).onComplete(Tasks.forResult(null));
        new CallbackDispatcher(r, 2).onComplete(Tasks.forException(boom));
        new CallbackDispatcher(r, 3).onComplete(Tasks.forResult("v"));
        // With tag 1 the dispatcher reports through request to r: the nested result is expected to
        // yield true, while both a null result and a failure yield the same
        // locationServicesDisabled reply.
        f8.c_2 request = new f8.c_2(r);
        new CallbackDispatcher(request, 1).onComplete(Tasks.forResult(new p3.g_2(new p3.h_2(new p3.i_2(false, true)))));
        new CallbackDispatcher(request, 1).onComplete(Tasks.forResult(null));
        new CallbackDispatcher(request, 1).onComplete(Tasks.forException(boom));
        assertEquals(Arrays.asList("done", boom, "v", true, "locationServicesDisabled", "locationServicesDisabled"), r.got);
    }

    @Test
    public void continuationTags() throws Exception {
        Task<String> done = Tasks.forResult("x");
        CountDownLatch latch = new CountDownLatch(1);
        // Tag 4 is expected to count the latch down and return null.
        assertNull(new CallbackDispatcher(latch, 4).then(done));
        assertEquals(0, latch.getCount());
        // Tag 19 returns the Task from the Callable unchanged, checked by identity.
        assertSame(done, new CallbackDispatcher((Callable<Task<String>>) () -> done, 19).then(done));
        AtomicBoolean ran = new AtomicBoolean();
        // Tag 0 runs the Runnable and returns a Task, which must already be successful for the
        // assertion below.
        Task<?> after = (Task<?>) new CallbackDispatcher((Runnable) () -> ran.set(true), 0).then(done);
        assertTrue(ran.get() && after.isSuccessful());
    }

    @Test
    public void successAndFailureListenersForward() {
        Rec r = new Rec();
        // Tags 6 and 0 hand the success value to their listener; the method references add it
        // straight to the shared list.
        new CallbackDispatcher((j6.k_2) r.got::add, 6).onSuccess("six");
        new CallbackDispatcher((s6.c_2) r.got::add, 0).onSuccess("other");
        k2.c_2 client = new k2.c_2() {
            public void h(Object options) { r.got.add(options); }
        };
        client.f = "saved options";
        // The list receives the client's field f rather than anything from the result, so tag 16
        // is expected to call h with the saved options.
        new CallbackDispatcher(client, 16).onSuccess(new p3.g_2(null));
        Location location = new Location("gps");
        // Tag 17 passes a location to a(Location) and turns a failure into onError with code 2.
        new CallbackDispatcher(r, 17).onSuccess(location);
        new CallbackDispatcher(r, 17).onFailure(new Exception("no fix"));
        assertEquals(Arrays.asList("six", "other", "saved options", location, "error 2"), r.got);
    }

    @Test
    public void playerAndAnalyticsEvents() {
        List<Object> got = new ArrayList<>();
        Player.Listener listener = new Player.Listener() {
            public void onMediaMetadataChanged(MediaMetadata m) { got.add(m); }
            public void onAudioAttributesChanged(AudioAttributes a) { got.add(a); }
            public void onCues(CueGroup c) { got.add(c); }
            public void onMetadata(Metadata m) { got.add(m); }
            public void onCues(List<Cue> c) { got.add(c); }
        };
        k0.A_2 component = new k0.A_2(new k0.A_2.Player());
        // s0 is set before dispatch so the value the listener should receive for the component
        // target is known.
        component.B.s0 = new MediaMetadata.Builder().setTitle("now").build();
        Metadata metadata = new Metadata();
        List<Object> targets = Arrays.asList(MediaMetadata.EMPTY, AudioAttributes.DEFAULT, CueGroup.EMPTY_TIME_ZERO, component, metadata, Collections.emptyList());
        // Tags 8 to 13 pair in order with the six targets, each calling the matching listener
        // method; only for the component target does the listener get its B.s0 metadata instead of
        // the target itself.
        for (int i = 0; i < 6; i++) {
            new CallbackDispatcher(new l0.a_2(), targets.get(i), 8 + i).invoke(listener);
        }
        assertEquals(Arrays.asList(MediaMetadata.EMPTY, AudioAttributes.DEFAULT, CueGroup.EMPTY_TIME_ZERO, component.B.s0, metadata, Collections.emptyList()), got);

        l0.g_2 state = new l0.g_2();
        PlaybackException error = new PlaybackException("io", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        new CallbackDispatcher(new l0.a_2(), error, 21).invoke(state);
        k0.e_2 counters = new k0.e_2();
        counters.e = 3;
        counters.g = 2;
        // Two identical tag 22 calls with e=3 and g=2 end with y=4 and z=6, matching y adding g
        // (2+2) and z adding e (3+3); w=4 comes from the A0.C_2(4) given to the five-argument
        // constructor.
        new CallbackDispatcher(new l0.a_2(), counters, 22).invoke(state);
        new CallbackDispatcher(new l0.a_2(), counters, 22).invoke(state);
        new CallbackDispatcher(new l0.a_2(), new A0.x(), new A0.C_2(4), new IOException(), false).invoke(state);
        assertSame(error, state.o);
        assertEquals(Arrays.asList(4, 6, 4), Arrays.asList(state.y, state.z, state.w));
    }

    @Test
    public void seiCaptionsReachEveryTrackOutput() {
        List<String> samples = new ArrayList<>();
        TrackOutput output = new TrackOutput() {
            public void format(Format format) {}
            public int sampleData(androidx.media3.common.DataReader input, int length, boolean end, int part) { return 0; }
            // Skipping the offered bytes moves the array position past each sample as the reader
            // hands it over.
            public void sampleData(ParsableByteArray data, int length, int part) { data.skipBytes(length); }
            public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData crypto) { samples.add(timeUs + ":" + size); }
        };
        // The same output sits in both array slots, so every caption sample is expected twice.
        p1.D_2 reader = new p1.D_2(new TrackOutput[] {output, output});
        byte[] ccData = {0x41, (byte) 0xFF, (byte) 0xFC, (byte) 0x94, 0x20};
        // Tag 0 consumes the raw payload at time 1000 and tag 25 the sei payload at 2000; each is
        // expected to give one sample of size 3 per slot.
        new CallbackDispatcher(reader, 0).consume(1000, new ParsableByteArray(ccData));
        byte[] sei = {4, 13, (byte) 0xB5, 0, 0x31, 'G', 'A', '9', '4', 3, 0x41, (byte) 0xFF, (byte) 0xFC, (byte) 0x94, 0x20};
        new CallbackDispatcher(reader, 25).consume(2000, new ParsableByteArray(sei));
        assertEquals(Arrays.asList("1000:3", "1000:3", "2000:3", "2000:3"), samples);
    }

    @Test
    public void nativeComponentProviderIsNoOpUntilTheComponentArrives() {
        List<Deferred.DeferredHandler> outerWaiting = new ArrayList<>();
        List<Deferred.DeferredHandler> innerWaiting = new ArrayList<>();
        // Deferred handlers are only collected, never resolved on their own, so the test decides
        // when the component arrives.
        NativeComponentProvider outer = new NativeComponentProvider(outerWaiting::add);
        NativeComponentProvider inner = new NativeComponentProvider(innerWaiting::add);
        // Before any handler runs, outer hands out NO_OP and reports neither readiness nor a
        // session.
        assertSame(NativeComponentProvider.NO_OP, outer.getSessionController("s1"));
        assertFalse(outer.isReady() || outer.hasSession("s1"));
        // The session is opened while outer is still waiting; resolving outer's handlers with
        // inner is then expected to pass it on, queuing a C2.l_2 carrying s1 as inner's second
        // waiting entry.
        outer.openSession("s1", 5L, new m4.A0_2());
        for (Deferred.DeferredHandler handler : outerWaiting) {
            handler.handle(() -> inner);
        }
        assertSame(inner, outer.currentDelegate.get());
        assertEquals("s1", ((C2.l_2) innerWaiting.get(1)).sessionId);
    }

    @Test
    public void processInfoListsThisUidAndFallsBackToTheCurrentProcess() {
        Context context = RuntimeEnvironment.getApplication();
        int uid = context.getApplicationInfo().uid;
        String main = context.getApplicationInfo().processName;
        ActivityManager am = context.getSystemService(ActivityManager.class);
        // Of the three processes, only the two sharing this uid are expected back, in the order
        // given, with only the first marked default.
        shadowOf(am).setProcesses(Arrays.asList(process(main, Process.myPid(), uid), process("other", 9, uid + 1), process(main + ":remote", 7, uid)));
        List<c_2> processes = ProcessInfoUtils.getRunningProcesses(context);
        assertEquals(Arrays.asList(main, main + ":remote"), Arrays.asList(processes.get(0).processName, processes.get(1).processName));
        assertTrue(processes.get(0).defaultProcess && !processes.get(1).defaultProcess);
        // Importance 100 comes from the process helper, which tells a listed process apart from
        // the fallback's 0.
        assertEquals(100, ProcessInfoUtils.INSTANCE.getCurrentProcess(context).importance);

        shadowOf(am).setProcesses(Collections.emptyList());
        // With no running processes, getCurrentProcess builds its answer from Process.myPid and
        // Process.myProcessName with importance 0.
        c_2 fallback = ProcessInfoUtils.INSTANCE.getCurrentProcess(context);
        assertEquals(Process.myPid(), fallback.b());
        assertEquals(Process.myProcessName(), fallback.processName);
        assertEquals(0, fallback.importance);
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid, int uid) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        info.uid = uid;
        info.importance = 100;
        return info;
    }

    @Test
    public void rolloutsReachCrashlyticsCutAt256AndWrittenOnlyOnChange() {
        // Runnable::run runs submitted work on the calling thread, so every write has happened
        // before the assertions.
        Z4.n_2 remoteConfig = new Z4.n_2(Runnable::run);
        HashSet<Object> assignments = new HashSet<>();
        // The parameter value is 300 characters long, and the written copy is expected to be cut
        // to 256.
        assignments.add(new d5.e_2("rollout", "key", new String(new char[300]).replace('\0', 'v'), "variant", 3L));
        remoteConfig.b("firebase").i.C.active = new d5.d_2(assignments);
        l4.p_2 metadata = new l4.p_2(Runnable::run);
        RolloutsStateUpdater updater = new RolloutsStateUpdater(metadata);
        // Tag 1 hands remoteConfig to updater, which writes the active assignments once; updating
        // again with an equal set must not add a second write, hence size 1.
        new CallbackDispatcher(updater, 1).handle(() -> remoteConfig);
        updater.updateRolloutState(new d5.d_2(assignments));
        assertEquals(1, metadata.writtenRollouts.size());
        assertEquals(256, ((l4.b_2) metadata.writtenRollouts.get(0).get(0)).parameterValue.length());
    }
}
