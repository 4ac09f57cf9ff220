// Stand-in for media3's AudioBecomingNoisyReceiver: on "audio becoming noisy" it posts the player update.
package callstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import dispatch.DispatchTask;

import playback.PlayerCore;

import receiver.ReceiverUnregisterTask;

public class CallStateMonitor extends BroadcastReceiver {
    public static class Listener {
        public final PlayerCore controller;

        public Listener(PlayerCore controller) {
            this.controller = controller;
        }
    }

    public final ReceiverUnregisterTask state;
    public final Listener owner;

    public CallStateMonitor(ReceiverUnregisterTask state, Listener owner) {
        this.state = state;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // Always posts on the main looper, while media3's AudioBecomingNoisyReceiver posts to
            // the Handler it was constructed with.
            new Handler(Looper.getMainLooper()).post(new DispatchTask(this, 26));
        }
    }
}
