package fallback;

import com.renreza.renreza.CallForegroundService;

/** Reports a call whose service could not be promoted to the foreground as dropped. */
public final class CallAbortTask implements Runnable {
    public final CallForegroundService service;
    public final String callsId;
    public final String supabaseUrl;
    public final String supabaseKey;
    public final String userJwt;

    public CallAbortTask(CallForegroundService service, String callsId, String supabaseUrl,
            String supabaseKey, String userJwt) {
        this.service = service;
        this.callsId = callsId;
        this.supabaseUrl = supabaseUrl;
        this.supabaseKey = supabaseKey;
        this.userJwt = userJwt;
    }

    @Override
    public void run() {
        CallForegroundService.markCallEnded(callsId, supabaseUrl, supabaseKey, userJwt,
            "dropped", "foreground_start_failed");
    }
}
