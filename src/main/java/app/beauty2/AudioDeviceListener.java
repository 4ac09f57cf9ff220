/*
 * Listens for audio devices being added or removed and, for each change, posts an AudioRouteTask
 * to the owner's handler, which reports the current audio route through the event sink. Added
 * devices post kind 0 and removed devices kind 1, but the task's report reads only the current
 * state and does not use that kind.
 */
package app.beauty2;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.renreza.renreza.MainActivity;

import io.flutter.plugin.common.EventChannel.EventSink;

/** Posts an audio route report to the owner's handler whenever devices change. */
public final class AudioDeviceListener extends AudioDeviceCallback {
  public final AudioRouteStreamHandler owner;
  public final EventSink channel;
  public final MainActivity activity;
  public final AudioManager audioManager;

  public AudioDeviceListener(AudioRouteStreamHandler owner, EventSink channel, MainActivity activity, AudioManager audioManager) {
    this.owner = owner;
    this.channel = channel;
    this.activity = activity;
    this.audioManager = audioManager;
  }

  @Override
  public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
    // The report is posted rather than sent here, so it runs later on the owner's handler thread.
    owner.handler.post(new AudioRouteTask(channel, activity, audioManager, 0));
  }

  @Override
  public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
    owner.handler.post(new AudioRouteTask(channel, activity, audioManager, 1));
  }
}
