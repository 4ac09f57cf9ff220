/*
 * Routes many unrelated callback interfaces through one class: each instance pairs an integer tag
 * with a target object, and every callback method switches on the tag to decide how to cast the
 * target and where to forward the call. The flows handled are Firebase Task completion, success,
 * failure and continuation, arrival of a Firebase Deferred provider, a Flutter method channel that
 * controls audio routing, Media3 listener events and consumption of caption SEI data. Tag and
 * target are set once in a constructor and never change. A caller must therefore build the
 * instance with a tag that matches the interface method that will fire; otherwise the call reaches
 * a default branch that casts the target to a type it may not have.
 */
package app.callbacks;

import A0.C_2;
import A0.M_2;
import A0.x;

import J4.B_2;

import K6.i_2;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import O2.t_2;

import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.renreza.renreza.MainActivity;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.ReorderingSeiMessageQueue;
import androidx.media3.extractor.CeaUtil;

import h7.m_2;
import h7.n_2;

import app.beauty2.FaceFoundAction;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import k0.A_2;

import p1.D_2;

import p3.h_2;

// Shared callback implementation; the tag selects which behaviour runs.
public final class CallbackDispatcher implements Deferred.DeferredHandler, OnCompleteListener, Continuation, MethodChannel.MethodCallHandler, OnSuccessListener, ListenerSet.Event, OnFailureListener, ReorderingSeiMessageQueue.SeiConsumer {
    /**
     * Selects the branch in every callback switch except onFailure and onMethodCall, which do not
     * read it.
     */
    public final int tag;
    /**
     * The object that the chosen branch casts and acts on; its required type depends on both the
     * tag and the callback that fires.
     */
    public final Object target;

    public CallbackDispatcher(Object target, int tag) {
        this.tag = tag;
        this.target = target;
    }

    /**
     * Keeps only the object and the tag; the first argument is not stored.
     */
    public CallbackDispatcher(l0.a_2 parent, Object obj, int i) {
        this.tag = i;
        this.target = obj;
    }

    /**
     * Always uses tag 23, which invoke handles in its default branch by copying data.B into the
     * listener state's w field; of the arguments, only data is kept.
     */
    public CallbackDispatcher(l0.a_2 parent, x source, C_2 data, IOException error, boolean flag) {
        this.tag = 23;
        this.target = data;
    }

    /**
     * Tag 5 with the AudioManager as target serves onMethodCall; the activity argument is not
     * stored.
     */
    public CallbackDispatcher(AudioManager audioManager, MainActivity mainActivity) {
        this.tag = 5;
        this.target = audioManager;
    }

    /**
     * Ignores the tag, so the target must be an i_2 whenever this is registered as a failure
     * listener; the failure is logged and then onError(2) is called on the target.
     */
    @Override
    public void onFailure(Exception e) {
        i_2 client = (i_2) this.target;
        Log.e("Geolocator", "Error trying to get last the last known GPS location");
        client.onError(2);
    }

    @Override
    public void onComplete(Task task) {
        int i = this.tag;
        Object obj = this.target;
        // Tags 2 and 3 forward the outcome to the target; any other tag treats the target as an
        // f8.c_2 and answers its C result with a Boolean or an error.
        switch (i) {
            case 2:
                n_2 completion = (n_2) obj;
                if (task.isSuccessful()) {
                    completion.c();
                    return;
                } else {
                    completion.b(task.getException());
                    return;
                }
            case 3:
                m_2 resultHandler = (m_2) obj;
                // Unlike tag 2, which only signals completion, tag 3 hands over the task's result
                // value on success.
                if (task.isSuccessful()) {
                    resultHandler.success(task.getResult());
                    return;
                } else {
                    resultHandler.b(task.getException());
                    return;
                }
            default:
                f8.c_2 request = (f8.c_2) obj;
                // A failed task and a null result below produce the same error, built from
                // e0.c_2.c(3) and e0.c_2.b(3).
                if (!task.isSuccessful()) {
                    request.C.error(e0.c_2.c(3), e0.c_2.b(3), null);
                    return;
                }
                t_2 response = (p3.g_2) task.getResult();
                if (response != null) {
                    p3.i_2 states = ((h_2) response.a).C;
                    // Missing states reads as false for both flags, so the reply is true only when
                    // states exists and B or C is set; for example B false and C true gives true.
                    boolean z = states != null ? states.B : false;
                    boolean z2 = states != null ? states.C : false;
                    request.C.success(Boolean.valueOf(z2 | z));
                    return;
                }
                request.C.error(e0.c_2.c(3), e0.c_2.b(3), null);
                return;
        }
    }

    @Override
    public void handle(Provider handle) {
        int i = this.tag;
        Object obj = this.target;
        // Tag 0 receives the provider for a NativeComponentProvider; any other tag subscribes a
        // RolloutsStateUpdater.
        switch (i) {
            case 0:
                NativeComponentProvider nativeComponentProvider = (NativeComponentProvider) obj;
                if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                    Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null);
                }
                // Once this is set, NativeComponentProvider's query methods forward to the
                // delegate instead of returning their fallbacks.
                nativeComponentProvider.currentDelegate.set((NativeComponentProvider) handle.get());
                return;
            default:
                RolloutsStateUpdater rolloutsStateUpdater = (RolloutsStateUpdater) obj;
                // Looks up the "firebase" entry on the provided component and takes its i object,
                // whose fields hold the subscriber set F, a task source C and an executor E.
                B_2 metadataRepo = ((Z4.n_2) ((c5.a_2) handle.get())).b("firebase").i;
                ((Set) metadataRepo.F).add(rolloutsStateUpdater);
                Task task = ((a5.c_2) metadataRepo.C).b();
                // The updater is already in set F before this handler is attached; the handler
                // runs on executor E with the repository, the task and the updater once the task
                // succeeds.
                task.addOnSuccessListener((Executor) metadataRepo.E, new M_2(metadataRepo, task, rolloutsStateUpdater, 9));
                if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                    Log.d("FirebaseCrashlytics", "Registering RemoteConfig Rollouts subscriber", null);
                    return;
                }
                return;
        }
    }

    @Override
    public Object then(Task task) throws Exception {
        int i = this.tag;
        Object obj = this.target;
        // The incoming task's outcome is never inspected: tag 4 releases one count of a latch and
        // yields null, tag 19 returns the Task made by the Callable so the chain continues with
        // it, and any other tag runs a Runnable and yields an already completed Task of null.
        switch (i) {
            case 4:
                ((CountDownLatch) obj).countDown();
                return null;
            case 19:
                return (Task) ((Callable) obj).call();
            default:
                ((Runnable) obj).run();
                return Tasks.forResult(null);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Object obj;
        // A null method name, and any name other than the three handled here, both answer
        // notImplemented.
        String str = call.method;
        if (str != null) {
            switch (str) {
                case "setSpeakerOn":
                    AudioManager audioManager = (AudioManager) this.target;
                    Boolean bool = (Boolean) call.argument("on");
                    // A missing or null "on" argument counts as false, which means speaker off.
                    boolean speakerOn = bool != null ? bool.booleanValue() : false;
                    try {
                        // Mode 3 is AudioManager.MODE_IN_COMMUNICATION; it is set before any
                        // routing, on every API level.
                        audioManager.setMode(3);
                        // From API 31, routing goes through communication devices; earlier
                        // versions only toggle the speakerphone flag.
                        if (Build.VERSION.SDK_INT >= 31) {
                            List<AudioDeviceInfo> availableCommunicationDevices = audioManager.getAvailableCommunicationDevices();
                            AudioDeviceInfo audioDeviceInfo;
                            if (speakerOn) {
                                Iterator<AudioDeviceInfo> it = availableCommunicationDevices.iterator();
                                // Finds the first available device of type 2, the built-in
                                // speaker; obj stays null when the list has none.
                                while (true) {
                                    if (it.hasNext()) {
                                        obj = it.next();
                                        if (((AudioDeviceInfo) obj).getType() != 2) {
                                            continue;
                                        }
                                    } else {
                                        obj = null;
                                    }
                                    break;
                                }
                                audioDeviceInfo = (AudioDeviceInfo) obj;
                            } else {
                                // Device types to fall back to when the speaker is turned off.
                                Iterable<Integer> deviceTypes = java.util.Arrays.asList(7, 26, 3, 4, 22, 1);
                                audioDeviceInfo = null;
                                // Takes the first device of the first listed type available, or
                                // null when none of the listed types is available.
                                for (Iterator<Integer> types = deviceTypes.iterator(); audioDeviceInfo == null && types.hasNext(); ) {
                                    int type = types.next();
                                    for (AudioDeviceInfo device : availableCommunicationDevices) if (audioDeviceInfo == null && device.getType() == type) audioDeviceInfo = device;
                                }
                            }
                            // When the speaker is requested but no speaker device is listed, the
                            // routing is left unchanged and success is still returned. When the
                            // speaker is turned off and no listed fallback exists, routing is
                            // cleared and the speakerphone is switched off.
                            if (audioDeviceInfo != null) {
                                audioManager.setCommunicationDevice(audioDeviceInfo);
                            } else if (!speakerOn) {
                                audioManager.clearCommunicationDevice();
                                audioManager.setSpeakerphoneOn(false);
                            }
                        } else {
                            audioManager.setSpeakerphoneOn(speakerOn);
                        }
                        result.success(null);
                        return;
                    } catch (Exception e) {
                        // Any exception from the audio calls comes back to the channel as
                        // AUDIO_ERROR with its message instead of propagating.
                        result.error("AUDIO_ERROR", e.getMessage(), null);
                        return;
                    }
                case "isSpeakerOn":
                    result.success(isSpeakerOn((AudioManager) this.target));
                    return;
                case "isBluetoothActive":
                    // What counts as external output is decided entirely by
                    // MainActivity.hasExternalAudioOutput.
                    Boolean bluetoothActive = MainActivity.hasExternalAudioOutput((AudioManager) this.target);
                    result.success(bluetoothActive);
                    return;
                default:
            }
            result.notImplemented();
            return;
        }
        result.notImplemented();
    }

    /** Whether the built-in speaker is the call's output; also read by the audio-route reports. */
    public static Boolean isSpeakerOn(AudioManager audioManager2) {
        boolean z;
        Boolean isOn;
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and above, only a communication device of type 2 counts as on; when no
            // device is set the answer is false.
            AudioDeviceInfo audioDeviceInfo2 = audioManager2.getCommunicationDevice();
            if (audioDeviceInfo2 != null && audioDeviceInfo2.getType() == 2) {
                z = true;
            } else {
                z = false;
            }
            isOn = Boolean.valueOf(z);
        } else {
            // Before API 31 the legacy speakerphone flag is the only source.
            isOn = Boolean.valueOf(audioManager2.isSpeakerphoneOn());
        }
        return isOn;
    }

    @Override
    public void onSuccess(Object obj) {
        int i = this.tag;
        Object obj2 = this.target;
        // Tag 6 passes the value to j6.k_2.a, tag 7 to face detection, tag 17 to i_2.a as a
        // Location, and any other tag to s6.c_2.a.
        switch (i) {
            case 6:
                ((j6.k_2) obj2).a(obj);
                break;
            case 7:
                ((FaceFoundAction) obj2).onFacesDetected(obj);
                break;
            case 16:
                k2.c_2 caller = (k2.c_2) obj2;
                p3.g_2 response = (p3.g_2) obj;
                // Tag 16 casts the value but passes caller's own f field to h.
                caller.h(caller.f);
                break;
            case 17:
                Location location = (Location) obj;
                i_2 client = (i_2) obj2;
                client.a(location);
                break;
            default:
                ((s6.c_2) obj2).a(obj);
                break;
        }
    }

    @Override
    public void invoke(Object obj) {
        // ListenerSet calls this once per registered listener. Tags 8 to 13 replay the stored
        // value to a Player.Listener, while tags 21, 22 and the default branch write into an
        // l0.g_2 state object.
        switch (this.tag) {
            case 8:
                ((Player.Listener) obj).onMediaMetadataChanged((MediaMetadata) this.target);
                break;
            case 9:
                ((Player.Listener) obj).onAudioAttributesChanged((AudioAttributes) this.target);
                break;
            case 10:
                ((Player.Listener) obj).onCues((CueGroup) this.target);
                break;
            case 11:
                ((Player.Listener) obj).onMediaMetadataChanged(((A_2) this.target).B.s0);
                break;
            case 12:
                ((Player.Listener) obj).onMetadata((Metadata) this.target);
                break;
            case 13:
                ((Player.Listener) obj).onCues((List) this.target);
                break;
            case 21:
                l0.g_2 state = (l0.g_2) obj;
                state.o = (PlaybackException) this.target;
                break;
            case 22:
                l0.g_2 state2 = (l0.g_2) obj;
                k0.e_2 counters = (k0.e_2) this.target;
                // Adds rather than replaces, so repeated events accumulate: a y of 3 with a g of 2
                // leaves y at 5.
                state2.y += counters.g;
                state2.z += counters.e;
                break;
            default:
                l0.g_2 state3 = (l0.g_2) obj;
                C_2 data = (C_2) this.target;
                // getClass() throws if state3 is null, before any field is written.
                state3.getClass();
                state3.w = data.B;
                break;
        }
    }

    /**
     * Tag 25 reads SEI messages (CeaUtil.consume), every other tag reads bare cc_data
     * (CeaUtil.consumeCcData); both write caption samples to the target's track outputs c.
     */
    @Override
    public void consume(long value, ParsableByteArray output) {
        switch (this.tag) {
            case 25:
                CeaUtil.consume(value, output, ((D_2) this.target).c);
                break;
            default:
                CeaUtil.consumeCcData(value, output, ((D_2) this.target).c);
                break;
        }
    }
}
