package heartbeat;

import android.os.Handler;

import com.renreza.renreza.CallForegroundService;

/** One participant ping of the call service's heartbeat; reposts itself every 5 s while active. */
public final class HeartbeatTask implements Runnable {
    public final CallForegroundService service;
    public final Handler handler;

    public HeartbeatTask(int kind, CallForegroundService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (!service.getHeartbeatActive()) return;
        // Either id is enough; the calls id is preferred.
        String id = service.callsId != null && !service.callsId.isEmpty() ? service.callsId : service.callId;
        String url = service.supabaseUrl;
        String key = service.supabaseKey;
        String jwt = service.userJwt;
        if (id != null && url != null && key != null && jwt != null) {
            CallForegroundService.pingParticipant(id, url, key, jwt);
        }
        if (service.getHeartbeatActive()) {
            handler.postDelayed(this, CallForegroundService.HEARTBEAT_INTERVAL_MS);
        }
    }
}
