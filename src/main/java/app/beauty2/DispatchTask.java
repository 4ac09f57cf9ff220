/*
 * Runnable that puts many unrelated small jobs behind one type. The kind chosen at construction
 * picks a branch in run(), and the single target object is cast to whatever that branch needs. The
 * branches cover call and WebRTC frame cleanup, GL tasks and buffer recycling, media player events
 * and messages, crash metadata writes, queued jobs, webview instance cleanup, network state,
 * activity recreation and a few one-line actions. Several branches post further DispatchTasks. A
 * kind that does not match the target's type throws ClassCastException when run.
 */
package app.beauty2;

import analytics.EventCollector;
import analytics.ListenerEvent;

import androidx.media3.common.util.ListenerSet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import audio.AudioServices;

import bridge.ApiHolder;

import channels.ChannelHandle;

import codec.CodecCallback;

import compat.RecreateHelper;
import compat.RecreationCallbacks;

import connectivity.NetworkCheck;

import core.ToastHolder;

import crash.KeyValueStore;
import crash.MetadataStore;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import jobs.QueuedJob;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import messaging.ChannelCodec;

import org.apache.tika.parser.external.ExternalParser;
import org.webrtc.VideoFrame;

import playback.PlaybackError;
import playback.PlayerCore;
import playback.PlayerEvent;
import playback.PlayerSetup;
import playback.QueuedMessage;

import posting.PostedAction;

import replies.ReplyAdapter;

import requests.PendingRequest;

import app.beauty.ResultHolder;

import scheduler.DeferredRunner;

import tasks.ReceiverUnregisterTask;

import trace.TraceNameFormatter;
import trace.TraceOwner;

import util.HandlerPoster;
import util.PostedValue;
import util.ValueUpdate;

import webview.InstanceApi;
import webview.InstanceRegistry;
import webview.RemovalCallback;
import webview.TrackedReference;

import work.WorkItem;

/** Runs one of several small tasks, chosen by kind. */
public final class DispatchTask implements Runnable {
  /**
   * Picks the branch in run(). Values 0 to 21 have their own cases, and every other value runs the
   * target as a WorkItem.
   */
  public final int kind;
  public final Object target;

  public DispatchTask(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Counts down pending flushes under the callback's lock and does nothing once the callback is
   * stopped. With pendingFlushes at 2, the count drops to 1 and the method returns. At 1, it
   * reaches 0 and flush() runs. At 0, it goes to -1, and an IllegalStateException is stored as
   * pendingError instead.
   */
  private void decrementPending() {
    CodecCallback callback = (CodecCallback) target;
    synchronized (callback.lock) {
      if (!callback.stopped) {
        long remaining = callback.pendingFlushes -= 1L;
        if (remaining > 0L) {
          return;
        }
        if (remaining < 0L) {
          IllegalStateException error = new IllegalStateException();
          synchronized (callback.lock) {
            callback.pendingError = error;
          }
          return;
        }
        callback.flush();
        return;
      }
    }
  }

  @Override public void run() {
    switch (kind) {
      case 0: {
        MethodChannel session = (MethodChannel) target;
        try {
          // Any exception from the channel call is swallowed, so it never leaves run().
          session.invokeMethod("onCallEndedRemotely", null, null);
        } catch (Exception ex) {
        }
        return;
      }
      // Releases the frame that the ObjectRef points to.
      case 1: {
        ((VideoFrame) ((Ref.ObjectRef) target).element).release();
        return;
      }
      case 2: {
        Function0 glTask = (Function0) target;
        try {
          // A failing GL task is logged with its throwable and ignored, so the error does not
          // escape run() on the handler's thread.
          glTask.invoke();
        } catch (Throwable t) {
          Log.w("WebRtcBeauty", "GL task failed (ignored)", t);
        }
        return;
      }
      case 3: {
        BufferEntry buffer = (BufferEntry) target;
        // inUse is cleared whether or not the buffer is stale.
        buffer.inUse.set(false);
        if (buffer.stale) {
          // Cleanup runs on the GL handler's thread.
          BeautyJob recycle = new BeautyJob(6);
          Handler handler = BeautyGlHolder.glHandler;
          // The stale buffer's recycle job is wrapped as a kind-2 DispatchTask, so any failure in
          // it is only logged.
          if (handler != null) {
            handler.post(new DispatchTask(recycle, 2));
          }
        }
        return;
      }
      case 4: {
        PlayerSetup releaseTask = (PlayerSetup) target;
        PostedValue focusCallback = releaseTask.audioSession;
        Context context = releaseTask.context;
        // generateAudioSessionId returns AudioManager.ERROR (-1) on failure, and the next line
        // maps that to 0. For example, -1 becomes 0 and 42 stays 42.
        int audioSessionId = AudioServices.getAudioManager(context).generateAudioSessionId();
        Integer sessionBoxme = (Integer) (focusCallback.value = audioSessionId == -1 ? 0 : audioSessionId);
        ValueUpdate handler = new ValueUpdate(focusCallback, sessionBoxme, 0);
        HandlerPoster poster = (HandlerPoster) focusCallback.poster;
        // The update is posted only while the poster handler's looper thread is still alive.
        if (poster.handler.getLooper().getThread().isAlive()) {
          poster.post(handler);
        }
        return;
      }
      case 5: {
        EventCollector analyticsCollector = ((PlayerCore) target).analytics;
        PlayerEvent r = new PlayerEvent(17);
        analyticsCollector.sendEvent(analyticsCollector.currentEventTime(), 1034, r);
        return;
      }
      case 6: {
        QueuedMessage eventHandler = (QueuedMessage) target;
        try {
          synchronized (eventHandler) {
          }
          try {
            // markProcessed(true) runs whether handleMessage returns or throws. A PlaybackError is
            // logged and rethrown wrapped in a RuntimeException, and any other throwable
            // propagates as it is.
            eventHandler.recipient.handleMessage(eventHandler.type, eventHandler.payload);
          } catch (Throwable th) {
            eventHandler.markProcessed(true);
            throw th;
          }
          eventHandler.markProcessed(true);
          return;
        } catch (PlaybackError e) {
          androidx.media3.common.util.Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
          throw new RuntimeException(e);
        }
      }
      case 7: {
        EventCollector playbackController = (EventCollector) target;
        PlayerEvent prepared = new PlayerEvent(25);
        playbackController.sendEvent(playbackController.currentEventTime(), 1028, prepared);
        // Listeners are released only after the last event has been sent through them.
        playbackController.listeners.release();
        return;
      }
      case 8: {
        MetadataStore callback = (MetadataStore) target;
        String cleanupName = null;
        boolean post = false;
        synchronized (callback.userIdRef) {
          // The mark flags a user id that has not been written yet. It is read and cleared under
          // the lock, so only one run writes a given change, and the write itself happens after
          // the lock is dropped.
          if ((post = callback.userIdRef.isMarked())) {
            cleanupName = (String) callback.userIdRef.getReference();
            callback.userIdRef.set(cleanupName, false);
          }
        }
        if (post) {
          callback.writer.writeUserId(callback.sessionId, cleanupName);
        }
        return;
      }
      case 9: {
        ReceiverUnregisterTask unregisterTask = (ReceiverUnregisterTask) target;
        // Stays null unless marked keys were found, and in that case no write happens.
        Map keyFieldMap = null;
        ((AtomicReference) unregisterTask.queuedWrite).set(null);
        synchronized (unregisterTask) {
          if (((AtomicMarkableReference) unregisterTask.keysRef).isMarked()) {
            KeyValueStore store = (KeyValueStore) ((AtomicMarkableReference) unregisterTask.keysRef).getReference();
            // The entries are copied into an unmodifiable map while the store is locked, so the
            // write below uses a snapshot taken at that moment.
            synchronized (store) {
              keyFieldMap = Collections.unmodifiableMap(new HashMap<>(store.entries));
            }
            AtomicMarkableReference keysRef = (AtomicMarkableReference) unregisterTask.keysRef;
            // Clears the mark but keeps the same store.
            keysRef.set((KeyValueStore) keysRef.getReference(), false);
          }
        }
        if (keyFieldMap != null) {
          MetadataStore owner = (MetadataStore) unregisterTask.owner;
          owner.writer.writeKeys(owner.sessionId, keyFieldMap, unregisterTask.isInternal);
        }
        return;
      }
      case 10: {
        DeferredRunner managerChangeTask = (DeferredRunner) target;
        ArrayList changeTask = managerChangeTask.queue;
        // Runs queued jobs in order until the queue is empty or a blocker is set. Each job is
        // removed only after its action returns, so a job that throws stays at the head of the
        // queue.
        while (!changeTask.isEmpty() && managerChangeTask.blocker == null) {
          ((QueuedJob) changeTask.get(0)).action.run();
          changeTask.remove(0);
        }
        return;
      }
      case 11: {
        ListenerSet flushTask = (ListenerSet) target;
        flushTask.sendEvent(-1, new ListenerEvent(19));
        return;
      }
      case 12: {
        TraceNameFormatter traceWriter = (TraceNameFormatter) target;
        // Once elapsedMs reaches 300000, the owner is flagged to flush and the counter restarts at
        // 0. Below that value, nothing changes.
        if (traceWriter.elapsedMs >= 300000) {
          ((TraceOwner) traceWriter.parent.owner).flushRequested = true;
          traceWriter.elapsedMs = 0;
        }
        return;
      }
      case 13: {
        ExternalParser.a((InputStream) target);
        return;
      }
      case 14: {
        ((ResultHolder) target).resolve();
        return;
      }
      case 15: {
        decrementPending();
        return;
      }
      case 16: {
        InstanceRegistry flushWebViewCheck = (InstanceRegistry) target;
        // A finalized registry ends the cycle: nothing is drained and no next run is scheduled.
        if (flushWebViewCheck.finalized) {
          return;
        }
        while (true) {
          // Drains the reference queue until poll returns null. For each reference that still maps
          // to an identifier, the instance is dropped from both maps and the Dart side is asked to
          // remove its strong reference.
          TrackedReference reference = (TrackedReference) flushWebViewCheck.referenceQueue.poll();
          if (reference == null) {
            break;
          }
          Long identifier = (Long) flushWebViewCheck.referenceIds.remove(reference);
          // A reference with no identifier in referenceIds is skipped.
          if (identifier != null) {
            flushWebViewCheck.weakInstances.remove(identifier);
            flushWebViewCheck.strongInstances.remove(identifier);
            ApiHolder apiHolder = flushWebViewCheck.finalizationListener;
            long longValue = identifier;
            InstanceApi api = (InstanceApi) apiHolder.api;
            RemovalCallback removalCallback = new RemovalCallback(longValue);
            new ChannelHandle(6, api.messenger, (ChannelCodec) InstanceApi.codec.get(), null,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference")
                .send(CollectionsKt.listOf(identifier), new ReplyAdapter(removalCallback, 2));
          }
        }
        // Schedules the same release task again after releaseDelay, so the check repeats until the
        // registry is finalized.
        flushWebViewCheck.handler.postDelayed(flushWebViewCheck.releaseTask, flushWebViewCheck.releaseDelay);
        return;
      }
      case 17: {
        NetworkCheck networkCapabilitiesHandler = (NetworkCheck) target;
        EventChannel.EventSink eventSink = networkCapabilitiesHandler.result;
        ConnectivityManager conMgr = (ConnectivityManager) networkCapabilitiesHandler.source.connectivityManager;
        // Reads the capabilities of the currently active network and sends them, converted, to the
        // event sink.
        Network network = conMgr.getActiveNetwork();
        eventSink.success(androidx.datastore.preferences.protobuf.q_2.d(conMgr.getNetworkCapabilities(network)));
        return;
      }
      case 18: {
        Activity activity = (Activity) target;
        // An activity that is already finishing is left alone.
        if (!activity.isFinishing()) {
          Handler mainHandler = RecreateHelper.mainHandler;
          Method relaunchMethod = RecreateHelper.requestRelaunchMethod;
          int sdk = Build.VERSION.SDK_INT;
          // API 28 and above always use a plain recreate().
          if (sdk >= 28) {
            activity.recreate();
          } else {
            // Below API 28 try the relaunch through the activity thread first;
            // any failure falls back to a plain recreate().
            if ((sdk != 26 && sdk != 27 || relaunchMethod != null)
                && (RecreateHelper.stopMethod != null || RecreateHelper.legacyStopMethod != null)) {
              try {
                Object token = RecreateHelper.tokenField.get(activity);
                if (token != null) {
                  Object activityThread = RecreateHelper.mainThreadField.get(activity);
                  if (activityThread != null) {
                    Application application = activity.getApplication();
                    RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                    // The lifecycle callbacks are registered before the relaunch. The kind-2
                    // PostedAction with the application and callbacks is posted in the finally
                    // block, so it is queued whether the relaunch succeeds or throws.
                    application.registerActivityLifecycleCallbacks(callbacks);
                    mainHandler.post(new PostedAction(1, callbacks, token));
                    try {
                      // On API 26 and 27, the relaunch goes through the reflected method with the
                      // activity token. Other SDKs below 28 reach recreate() with the callbacks
                      // registered.
                      if (sdk == 26 || sdk == 27) {
                        relaunchMethod.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                      } else {
                        activity.recreate();
                      }
                    } finally {
                      mainHandler.post(new PostedAction(2, application, callbacks));
                    }
                    // Returns only after the reflective path has run. A null token or activity
                    // thread, or any throwable, falls through to the plain recreate() below.
                    return;
                  }
                }
              } catch (Throwable ignored) {
              }
            }
            activity.recreate();
          }
        }
        return;
      }
      case 19: {
        Toast toast = (Toast) ((ToastHolder) target).toast;
        if (toast != null) {
          toast.show();
        }
        return;
      }
      case 20: {
        ((HandlerThread) target).quit();
        return;
      }
      case 21: {
        PendingRequest request = (PendingRequest) target;
        EventChannel.EventSink result = request.result;
        // A request without a result sink is dropped without any report.
        if (result != null) {
          result.success(request.value);
        }
        return;
      }
      // Any kind not listed above, for example 22, runs the target as a WorkItem.
      default:
        ((WorkItem) target).perform();
        return;
    }
  }

  /** Always kind 5. */
  public DispatchTask(PlayerCore player, int kind) {
    // The kind argument is ignored, so this object always sends the PlayerCore analytics event.
    this.kind = 5;
    this.target = player;
  }

  /** Always kind 6; only the message is kept. */
  public DispatchTask(PlayerCore player, QueuedMessage internalPlayer) {
    // The player argument is not stored; run() uses only the message's recipient, type and
    // payload.
    this.kind = 6;
    this.target = internalPlayer;
  }
}
