// Stand-in for media3's AudioBecomingNoisyManager: the context its receiver is registered with, the receiver and
// whether it is still active.
package receiver;

import android.content.Context;

import callstate.CallStateMonitor;

import playback.PlayerCore;

public class ReceiverUnregisterTask {
    public final Context context;
    public final CallStateMonitor receiver;
    public boolean active;

    public ReceiverUnregisterTask(Context context, PlayerCore controller) {
        this.context = context;
        this.receiver = new CallStateMonitor(this, new CallStateMonitor.Listener(controller));
    }
}
