/*
 * Connects Android audio-device callbacks to a Flutter event stream. onListen creates an
 * AudioDeviceListener and registers it with the AudioManager, with callbacks delivered on the
 * main-thread handler. onCancel unregisters it. reportAudioState builds the map that is sent over
 * the stream, taking the speaker state from CallbackDispatcher and the external output state from
 * MainActivity.
 */
package app.beauty2;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.renreza.renreza.MainActivity;

import java.util.HashMap;
import java.util.Map;

import app.callbacks.CallbackDispatcher;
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
    // Any listener left from an earlier listen is dropped first, so a second onListen without a
    // cancel never leaves two callbacks registered.
    onCancel(null);
    listener = new AudioDeviceListener(this, events, activity, audioManager);
    audioManager.registerAudioDeviceCallback(listener, handler);
  }

  @Override
  public void onCancel(Object arguments) {
    // listener is null when nothing is listening, so a cancel without a listen, or a repeated
    // cancel, does nothing.
    if (listener != null) {
      audioManager.unregisterAudioDeviceCallback(listener);
      listener = null;
    }
  }

  /** Sends the current route: whether the speaker is the call's output and whether a headset is. */
  public static void reportAudioState(EventChannel.EventSink sink, MainActivity activity, AudioManager audioManager) {
    // A new map is built for every report. The keys speakerOn and bluetoothActive are the names
    // the stream's receiver reads.
    Map<String, Object> state = new HashMap<>();
    state.put("speakerOn", CallbackDispatcher.isSpeakerOn(audioManager));
    state.put("bluetoothActive", MainActivity.hasExternalAudioOutput(audioManager));
    sink.success(state);
  }
}
