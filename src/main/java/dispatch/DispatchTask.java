/*
 * Runs one deferred action on a target object, choosing the action by an integer kind set at
 * construction, so that one Runnable type can be posted to executors, handlers or threads for many
 * unrelated jobs. Each run() casts the target to the type its kind expects and does one step, such
 * as draining a serial queue, writing a joined preference string, loading emoji font metadata,
 * sending lifecycle events, resetting bandwidth state after a network change, or ending an
 * abandoned call. Kind 9 hands its work to a private helper that loads the font and reports to a
 * callback. Kind 1 posts a fresh instance of itself while its queue still holds work. Any kind
 * outside 0 to 28 takes the call-service branch.
 */
package dispatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Trace;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import belverix.PendingRunnableHolder;
import belverix.ReceiverDispatcher;

import bandwidth.LocationListenerHolder;
import bandwidth.NetworkStateTracker;
import bandwidth.SignalSampler;

import app.beauty2.CallActionTask;

import callback.IndexedCallback;

import callstate.CallStateMonitor;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import com.cloudwebrtc.webrtc.record.FrameCapturer;
import com.google.android.gms.internal.mlkit_vision_face_bundled.E4_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.h7_2;
import com.renreza.renreza.CallForegroundService;

import channels.ChannelHandle;

import common.MetadataRepo;
import common.ReplyHandler;
import common.ServiceIntentHandler;

import emoji.FontConfigHolder;
import emoji.FontRequestWorker;
import emoji.LoadResultCallback;

import executor.TaskExecutor;

import font.FontInfo;

import fontmanager.FontManagerHolder;

import fragment.FragmentStateHolder;
import fragment.StateHolder;

import frame.FrameCallbackHolder;
import frame.FrameDispatcher;
import frame.RefCounter;

import media.CountryWatcher;
import media.DefaultLocaleSettings;

import pigeon.PigeonRequestHolder;

import prefs.PrefsWriter;

import receiver.ReceiverUnregisterTask;

import reporting.ErrorReporter;

import scheduling.ChannelTaskOwner;
import scheduling.PendingReply;
import scheduling.PigeonCodecs;
import scheduling.RepeatingTask;
import scheduling.ScheduledTask;

import serial.SerialTaskQueue;

import task.RetryDispatcher;

import trace.TraceConfig;

import typeface.TypefaceCompat;

import workflow.TaskController;
import workflow.TaskResultHandler;

import java.nio.MappedByteBuffer;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DispatchTask implements Runnable {
    /**
     * Object the chosen branch acts on. It must be of the type that kind casts to, or run() throws
     * ClassCastException.
     */
    public final Object target;
    /**
     * Selects the branch in run(); 0 to 28 have their own cases and every other value reaches the
     * default branch.
     */
    public final int kind;

    public DispatchTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    // Loads the emoji font and its metadata, then reports the result to the worker's callback.
    private final void loadEmojiMetadata() {
        // Returns at once when no loader callback is registered, so nothing is fetched or mapped
        // when no one would receive the result.
        FontRequestWorker fontRequestWorker = (FontRequestWorker) this.target;
        synchronized (fontRequestWorker.lock) {
            if (fontRequestWorker.loaderCallback == null) {
                return;
            }
        }
        try {
            // A result code of 0 is the only value that continues. Any other code, for example 1,
            // is thrown as a RuntimeException, caught by the outer handler and delivered through
            // onFailed.
            FontInfo fontInfo = fontRequestWorker.fetchFont();
            int resultCode = fontInfo.resultCode;
            if (resultCode == 2) {
                synchronized (fontRequestWorker.lock) {
                }
            }
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            MetadataRepo metadataRepo;
            try {
                int traceLevel = TraceConfig.level;
                // Trace sections are nested: buildTypeface wraps createFromFontInfo and
                // MetadataRepo.create. Each catch ends its own section before rethrowing, so the
                // outer catch ends buildTypeface and every section still closes on failure.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                FontConfigHolder fontHelper = fontRequestWorker.fontHelper;
                Context context = fontRequestWorker.context;
                fontHelper.getClass();
                FontInfo[] fontInfos = new FontInfo[]{fontInfo};
                h7_2 typefaceImpl = TypefaceCompat.impl;
                Trace.beginSection("TypefaceCompat.createFromFontInfo");
                Typeface typeface;
                try {
                    typeface = TypefaceCompat.impl.b(context, fontInfos, 0);
                } catch (Throwable throwable) {
                    Trace.endSection();
                    throw throwable;
                }
                Trace.endSection();
                // Memory-maps the fetched font file. A null buffer or a null typeface from the
                // previous step both end in the same "Unable to open file." failure.
                MappedByteBuffer buffer = (MappedByteBuffer) androidx.core.graphics.TypefaceCompatUtil.mmap(fontRequestWorker.context, null, fontInfo.fileUri);
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    // The repository is built from the typeface plus metadata parsed from the
                    // mapped buffer; a parse failure is rethrown and reported through onFailed.
                    metadataRepo = new MetadataRepo(typeface, E4_2.a(buffer));
                } catch (Throwable throwable) {
                    int level = TraceConfig.level;
                    Trace.endSection();
                    throw throwable;
                }
                Trace.endSection();
            } catch (Throwable throwable) {
                int traceLevel = TraceConfig.level;
                Trace.endSection();
                throw throwable;
            }
            Trace.endSection();
            // The callback is read and invoked while holding the worker's lock. If it was cleared
            // since the first check, the result is dropped but cleanUp still runs.
            synchronized (fontRequestWorker.lock) {
                LoadResultCallback callback = fontRequestWorker.loaderCallback;
                if (callback != null) {
                    // onLoaded runs inside the outer try, so if it throws, the catch below also
                    // calls onFailed and cleanUp runs from that path instead.
                    callback.onLoaded(metadataRepo);
                }
            }
            fontRequestWorker.cleanUp();
            return;
        } catch (Throwable throwable) {
            synchronized (fontRequestWorker.lock) {
                LoadResultCallback callback = fontRequestWorker.loaderCallback;
                if (callback != null) {
                    callback.onFailed(throwable);
                }
            }
            // cleanUp runs on both the success and the failure path.
            fontRequestWorker.cleanUp();
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Wraps the task in an IndexedCallback of kind 5 and submits it to the task's own
                // executor, which must be a TaskExecutor.
                ExecutorTask executorTask = (ExecutorTask) this.target;
                RetryDispatcher dispatcher = executorTask.executor;
                IndexedCallback callback = new IndexedCallback(executorTask, 5);
                ((TaskExecutor) dispatcher).submit(callback);
                return;
            }
            case 1: {
                SerialTaskQueue serialTaskQueue = (SerialTaskQueue) this.target;
                Executor executor = serialTaskQueue.executor;
                ConcurrentLinkedQueue queue = serialTaskQueue.queue;
                AtomicBoolean running = serialTaskQueue.running;
                // The compare-and-set lets only one dispatch at a time take an item. A dispatch
                // that finds the flag already set does nothing and leaves the item to the dispatch
                // that holds it.
                if (running.compareAndSet(false, true)) {
                    try {
                        // One item is run per dispatch; an empty queue makes the dispatch a no-op
                        // apart from the finally block.
                        Runnable runnable = (Runnable) queue.poll();
                        if (runnable != null) {
                            runnable.run();
                        }
                    } finally {
                        // The flag is cleared and the queue rechecked in finally, so an item that
                        // throws still releases the queue. Remaining items get a new dispatch on
                        // the same executor, so a queue of three items takes three dispatches.
                        running.set(false);
                        if (!queue.isEmpty()) {
                            executor.execute(new DispatchTask(serialTaskQueue, 1));
                        }
                    }
                }
                return;
            }
            case 2: {
                ErrorReporter errorReporter = (ErrorReporter) this.target;
                ((ErrorReporter) errorReporter.delegate).notImplemented();
                return;
            }
            case 3: {
                ((FontManagerHolder) this.target).host.flutterJni.prefetchDefaultFontManager();
                return;
            }
            case 4: {
                ((FrameDispatcher) this.target).scheduler.scheduleFrame();
                return;
            }
            case 5: {
                ((RefCounter) this.target).count--;
                return;
            }
            case 6: {
                FrameCallbackHolder frameCallbackHolder = (FrameCallbackHolder) this.target;
                // Registers the holder itself as the vsync callback, so the holder is called back
                // on the next vsync.
                frameCallbackHolder.choreographer.postVsyncCallback(frameCallbackHolder);
                return;
            }
            case 7: {
                PrefsWriter prefsWriter = (PrefsWriter) this.target;
                // The pending deque is locked for the whole build and commit, so entries cannot
                // change while they are being joined and written.
                synchronized ((ArrayDeque) prefsWriter.pending) {
                    SharedPreferences.Editor editor = ((SharedPreferences) prefsWriter.prefs).edit();
                    String key = (String) prefsWriter.key;
                    StringBuilder builder = new StringBuilder();
                    // Each entry is followed by the separator, trailing one included: entries "a"
                    // and "b" with separator "," are stored as "a,b,", and an empty deque stores
                    // "".
                    for (String entry : (ArrayDeque<String>) prefsWriter.pending) {
                        builder.append(entry);
                        builder.append((String) prefsWriter.separator);
                    }
                    // commit() writes synchronously on the running thread and its boolean result
                    // is ignored.
                    editor.putString(key, builder.toString()).commit();
                }
                return;
            }
            case 8: {
                ServiceIntentHandler serviceIntentHandler = (ServiceIntentHandler) this.target;
                Log.w("FirebaseMessaging",
                        "Service took too long to process intent: " + serviceIntentHandler.intent.getAction() + " finishing.");
                // After the warning, the pending result is completed with null, so waiters resume
                // even though the intent did not finish.
                serviceIntentHandler.resultSource.setResult(null);
                return;
            }
            case 9: {
                this.loadEmojiMetadata();
                return;
            }
            case 10: {
                ChannelTaskOwner channelTaskOwner = (ChannelTaskOwner) this.target;
                // Starts the owner's thread, which can be started only once; a second dispatch of
                // the same owner throws IllegalThreadStateException.
                channelTaskOwner.thread.start();
                return;
            }
            case 11: {
                // Kinds 11, 13 and 14 do the same thing, as do 12 and 15.
                RepeatingTask repeatingTask = (RepeatingTask) this.target;
                repeatingTask.fire();
                return;
            }
            case 12: {
                ScheduledTask scheduledTask = (ScheduledTask) this.target;
                scheduledTask.fire();
                return;
            }
            case 13: {
                RepeatingTask repeatingTask = (RepeatingTask) this.target;
                repeatingTask.fire();
                return;
            }
            case 14: {
                RepeatingTask repeatingTask = (RepeatingTask) this.target;
                repeatingTask.fire();
                return;
            }
            case 15: {
                ScheduledTask scheduledTask = (ScheduledTask) this.target;
                scheduledTask.fire();
                return;
            }
            case 16: {
                com.google.android.gms.internal.auth.o_2 request =
                        (com.google.android.gms.internal.auth.o_2) ((PigeonRequestHolder) this.target).request;
                PendingReply reply = new PendingReply();
                // The channel name is the fixed event prefix with the request's D string appended,
                // so each suffix addresses its own channel.
                String channelName = "dev.flutter.pigeon.camera_android.CameraEventApi.closed" + (String) request.D;
                // Sends a null message; the reply goes to a ReplyHandler holding the new
                // PendingReply and the same channel name.
                new ChannelHandle(6, (BinaryMessenger) request.C, PigeonCodecs.codec, null, channelName)
                        .send(null, new ReplyHandler(reply, channelName, 3));
                return;
            }
            case 17: {
                FragmentStateHolder fragmentStateHolder = (FragmentStateHolder) this.target;
                StateHolder state = fragmentStateHolder.state;
                Bundle savedState = fragmentStateHolder.savedState;
                // Restores from the stored bundle, then clears it, so a later dispatch passes null
                // instead of restoring the same bundle again.
                state.savedStateController.performRestore(savedState);
                fragmentStateHolder.savedState = null;
                return;
            }
            case 18: {
                TaskResultHandler taskResultHandler = (TaskResultHandler) this.target;
                TaskController controller = taskResultHandler.controller;
                // Once the controller's completion task finishes, a continuation of kind 22 runs
                // on the controller's executor, and a listener of kind 23 runs on the handler's
                // callback executor after that continuation completes.
                controller.completionSource.getTask()
                        .continueWithTask(controller.executor, new IndexedCallback(controller, 22))
                        .addOnCompleteListener(taskResultHandler.callbackExecutor, new IndexedCallback(taskResultHandler, 23));
                return;
            }
            case 19: {
                ProcessLifecycleOwner lifecycleOwner = (ProcessLifecycleOwner) this.target;
                LifecycleRegistry registry = lifecycleOwner.G;
                // ON_PAUSE is sent only when C is zero, and D is set then. ON_STOP additionally
                // needs B to be zero and D to be set, either here or earlier, so a stop is never
                // sent before a pause in this branch.
                if (lifecycleOwner.C == 0) {
                    lifecycleOwner.D = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (lifecycleOwner.B == 0 && lifecycleOwner.D) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    lifecycleOwner.E = true;
                }
                return;
            }
            case 20: {
                FrameCapturer frameCapturer = (FrameCapturer) this.target;
                // Hands the capturer to its own static a(FrameCapturer) method.
                FrameCapturer.a(frameCapturer);
                return;
            }
            case 21: {
                MethodChannel.Result channelResultHandler = (MethodChannel.Result) this.target;
                channelResultHandler.notImplemented();
                return;
            }
            case 22: {
                EventChannel.EventSink streamEndHandler = (EventChannel.EventSink) this.target;
                streamEndHandler.endOfStream();
                return;
            }
            case 23: {
                PendingRunnableHolder pendingRunnableHolder = (PendingRunnableHolder) this.target;
                Runnable runnable = pendingRunnableHolder.pendingRunnable;
                // The runnable is cleared only after it returns, so one that throws stays set and
                // runs again on the next dispatch.
                if (runnable != null) {
                    runnable.run();
                    pendingRunnableHolder.pendingRunnable = null;
                }
                return;
            }
            case 24: {
                ReceiverDispatcher receiverDispatcher = (ReceiverDispatcher) this.target;
                ReceiverDispatcher.dispatchPending(receiverDispatcher);
                return;
            }
            case 25: {
                ReceiverUnregisterTask unregisterTask = (ReceiverUnregisterTask) this.target;
                ((Context) unregisterTask.context).unregisterReceiver((CallStateMonitor) unregisterTask.receiver);
                return;
            }
            case 26: {
                CallStateMonitor callStateMonitor = (CallStateMonitor) this.target;
                // update(3, false) is called only while the monitor's state is active; otherwise
                // the dispatch does nothing.
                if (callStateMonitor.state.active) {
                    callStateMonitor.owner.controller.update(3, false);
                }
                return;
            }
            case 27: {
                CountryWatcher countryWatcher = (CountryWatcher) this.target;
                // The listener is held through a reference, and a null get() ends the dispatch
                // with no update.
                LocationListenerHolder listenerHolder = (LocationListenerHolder) countryWatcher.listenerRef.get();
                if (listenerHolder != null) {
                    int networkType = countryWatcher.observer.getNetworkType();
                    NetworkStateTracker tracker = listenerHolder.tracker;
                    synchronized (tracker) {
                        int currentType = tracker.networkType;
                        // Acts only if the tracker has no type yet (0) or resets on each change,
                        // and only if the type changed or no country code is known yet.
                        if ((currentType == 0 || tracker.resetOnNetworkChange)
                                && (currentType != networkType || tracker.countryCode == null)) {
                            tracker.networkType = networkType;
                            // Types 1, 0 and 8 are recorded but skip the country lookup, the new
                            // estimate and the sample reset.
                            if (networkType != 1 && networkType != 0 && networkType != 8) {
                                if (tracker.countryCode == null) {
                                    Context context = tracker.context;
                                    String deviceName = DefaultLocaleSettings.deviceName;
                                    String countryCode;
                                    TelephonyManager telephonyManager;
                                    String networkCountryIso;
                                    // The country code is the network's country ISO upper-cased
                                    // with Locale.ROOT, so "us" becomes "US". When the context,
                                    // telephony service or ISO is missing, the default locale's
                                    // country is used instead.
                                    if (context != null
                                            && (telephonyManager = (TelephonyManager) context.getSystemService("phone"))
                                            != null
                                            && !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
                                        countryCode = networkCountryIso.toUpperCase(Locale.ROOT);
                                    } else {
                                        countryCode = Locale.getDefault().getCountry().toUpperCase(Locale.ROOT);
                                    }
                                    tracker.countryCode = countryCode;
                                }
                                // The estimate restarts from the initial value for the new type
                                // rather than carrying over the old one.
                                tracker.bitrateEstimate = tracker.initialBitrateFor(networkType);
                                tracker.clock.getClass();
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                // Elapsed time is measured only while transfers are active: with a
                                // start of 1000 ms, a clock of 1500 ms and one active transfer,
                                // 500 ms is reported; with none active, 0 is reported.
                                int sampleElapsedMs = tracker.activeTransfers > 0
                                        ? (int) (elapsedRealtime - tracker.sampleStartMs) : 0;
                                // The partial sample is reported before the counters below are
                                // reset, so bytes counted under the old network are not lost.
                                tracker.notifyBandwidthSample(tracker.sampleBytes, sampleElapsedMs, tracker.bitrateEstimate);
                                tracker.sampleStartMs = elapsedRealtime;
                                tracker.sampleBytes = 0L;
                                tracker.totalBytes = 0L;
                                tracker.totalElapsedMs = 0L;
                                SignalSampler sampler = tracker.sampler;
                                // Resets the sampler to empty, with no sort order, index 0 and
                                // zero weight, so old-network samples do not weigh on the new
                                // estimate.
                                sampler.samples.clear();
                                sampler.sortOrder = -1;
                                sampler.nextIndex = 0;
                                sampler.totalWeight = 0;
                            }
                        }
                    }
                }
                return;
            }
            case 28: {
                ((io.flutter.plugin.platform.r_2) this.target).e(false);
                return;
            }
            default: {
                CallForegroundService service = (CallForegroundService) this.target;
                // Does nothing unless abandonment is still armed when the grace period ends.
                if (service.abandonmentArmed) {
                    Log.d("CallFgService", "abandonment grace expired - ending call as dropped");
                    // Call details are copied to locals before the heartbeat and wake lock are
                    // released, then passed to the background thread.
                    String callId = service.callsId;
                    String roomId = service.supabaseUrl;
                    String userId = service.supabaseKey;
                    String token = service.userJwt;
                    boolean listenerAttached = CallForegroundService.endCallListener != null;
                    // abandonmentArmed is already known true here, so dropped reduces to whether
                    // no end-call listener is attached.
                    boolean dropped = service.abandonmentArmed && !listenerAttached;
                    // The static flag makes the listener post happen at most once, even if this
                    // branch runs again or another path set the flag first.
                    if (!CallForegroundService.callEndRequested) {
                        CallForegroundService.callEndRequested = true;
                        kotlin.jvm.functions.Function0<kotlin.Unit> session = CallForegroundService.endCallListener;
                        if (session != null) {
                            // The listener is invoked on the main handler, not on the running
                            // thread.
                            CallForegroundService.mainHandler.post(session::invoke);
                        }
                    }
                    service.stopHeartbeat();
                    service.releaseWakeLock();
                    // The call-end task of kind 1 runs on a new thread, with dropped telling it
                    // whether the call was ended without a listener.
                    new Thread(new CallActionTask(callId, roomId, userId, token, service, dropped, 1)).start();
                }
                return;
            }
        }
    }
}
