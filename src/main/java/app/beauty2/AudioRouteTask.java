package app.beauty2;

import android.media.AudioManager;

import com.renreza.renreza.MainActivity;

import io.flutter.plugin.common.EventChannel.EventSink;

/**
 * Reports the current audio route; kind 0 after a device was added,
 * 1 after a device was removed.
 */
public final class AudioRouteTask implements Runnable {
  public final MainActivity activity;
  public final EventSink channel;
  public final AudioManager audioManager;
  public final int kind;

  public AudioRouteTask(EventSink channel, MainActivity activity, AudioManager audioManager, int kind) {
    this.kind = kind;
    this.channel = channel;
    this.activity = activity;
    this.audioManager = audioManager;
  }

  /**
   * kind is not read. Both kinds send a full report of the current route rather than the change.
   */
  @Override public void run() {
    AudioRouteStreamHandler.reportAudioState(channel, activity, audioManager);
  }
}
