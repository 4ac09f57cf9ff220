package app.beauty2;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.renreza.renreza.MainActivity;

import java.util.HashMap;
import java.util.Map;

import app.handler.MainHandler;
import io.flutter.plugin.common.EventChannel;

/** The audio-route event stream: while Dart listens, every device change sends a route report. */
public final class AudioRouteStreamHandler implements EventChannel.StreamHandler {
  /** Route reports are queued here, on the main thread, in the order the changes arrived. */
  public final Handler handler = new MainHandler(Looper.getMainLooper());
  private final MainActivity activity;
  private final AudioManager audioManager;
  private AudioDeviceListener listener;

  public AudioRouteStreamHandler(MainActivity activity, AudioManager audioManager) {
    this.activity = activity;
    this.audioManager = audioManager;
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    onCancel(null);
    listener = new AudioDeviceListener(this, events, activity, audioManager);
    audioManager.registerAudioDeviceCallback(listener, handler);
  }

  @Override
  public void onCancel(Object arguments) {
    if (listener != null) {
      audioManager.unregisterAudioDeviceCallback(listener);
      listener = null;
    }
  }

  /** Sends the current route: whether the speaker is the call's output and whether a headset is. */
  public static void reportAudioState(EventChannel.EventSink sink, MainActivity activity, AudioManager audioManager) {
    boolean speakerOn;
    if (Build.VERSION.SDK_INT >= 31) {
      AudioDeviceInfo device = audioManager.getCommunicationDevice();
      speakerOn = device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    } else {
      speakerOn = audioManager.isSpeakerphoneOn();
    }
    Map<String, Object> state = new HashMap<>();
    state.put("speakerOn", speakerOn);
    state.put("bluetoothActive", MainActivity.hasExternalAudioOutput(audioManager));
    sink.success(state);
  }
}
