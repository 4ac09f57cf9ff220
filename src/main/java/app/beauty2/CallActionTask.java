/*
 * Runnable that holds five untyped arguments and a flag, and reads them by kind. Kinds 0 and 1 end
 * a call: if the call id, URL, key and user id are all present, markCallEnded records the end as
 * "ended" or "dropped", and then a StopServiceTask is posted to the service's main handler. Any
 * other kind treats the arguments as a load error and forwards them to the forwarder owner's
 * listener.
 */
package app.beauty2;

import android.util.Log;
import android.util.Pair;

import com.renreza.renreza.CallForegroundService;

import java.io.IOException;

import media.LoadData;
import media.LoadInfo;
import media.PeriodId;

import playback.ForwardingListener;

public final class CallActionTask implements Runnable {
  /** 0 = end action, 1 = abandonment end, other = load error delivery. */
  public final int kind;
  public final Object firstArg;
  public final Object secondArg;
  public final Object thirdArg;
  public final Object fourthArg;
  public final Object callService;
  /**
   * Its meaning depends on kind: the kill-process flag for kinds 0 and 1, and the wasCanceled flag
   * for every other kind.
   */
  public final boolean endedByRemote;

  public CallActionTask(Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, Object callService, boolean endedByRemote, int kind) {
    this.kind = kind;
    this.firstArg = firstArg;
    this.secondArg = secondArg;
    this.thirdArg = thirdArg;
    this.fourthArg = fourthArg;
    this.callService = callService;
    this.endedByRemote = endedByRemote;
  }

  @Override public void run() {
    switch (kind) {
      case 0: {
        String id = (String) firstArg;
        String url = (String) secondArg;
        String key = (String) thirdArg;
        String userId = (String) fourthArg;
        CallForegroundService service = (CallForegroundService) callService;
        boolean killProcess = endedByRemote;
        // The server write happens before the service is stopped.
        if (id != null && id.length() != 0 &&
            url != null && url.length() != 0 &&
            key != null && key.length() != 0 &&
            userId != null && userId.length() != 0) {
          // Runs only if id, url, key and userId are all non-null and non-empty. For example, an
          // empty key skips this write and logs the warning, and the service is still stopped.
          CallForegroundService.markCallEnded(id, url, key, userId, "ended", "user_hangup_notification");
        } else {
          Log.w("CallFgService", "end action: no calls.id/creds — stopping without server write");
        }
        // The stop is posted to the main handler after the write attempt. Kind 1 selects
        // StopServiceTask's end-action branch.
        CallForegroundService.mainHandler.post(new StopServiceTask(service, killProcess, 1));
        return;
      }
      case 1: {
        String id = (String) firstArg;
        String url = (String) secondArg;
        String key = (String) thirdArg;
        String userId = (String) fourthArg;
        CallForegroundService service = (CallForegroundService) callService;
        boolean killProcess = endedByRemote;
        if (id != null && id.length() != 0 &&
            url != null && url.length() != 0 &&
            key != null && key.length() != 0 &&
            userId != null && userId.length() != 0) {
          CallForegroundService.markCallEnded(id, url, key, userId, "dropped", "peer_task_removed");
        } else {
          Log.w("CallFgService", "abandonment end: no calls.id/creds - stopping without server write");
        }
        // Kind 0 selects StopServiceTask's abandonment branch. Both branches stop the service in
        // the same way.
        CallForegroundService.mainHandler.post(new StopServiceTask(service, killProcess, 0));
        return;
      }
      default: {
        ForwardingListener forwarder = (ForwardingListener) firstArg;
        Pair pair = (Pair) secondArg;
        LoadInfo loadInfo = (LoadInfo) thirdArg;
        LoadData loadData = (LoadData) fourthArg;
        IOException error = (IOException) callService;
        boolean wasCanceled = endedByRemote;
        // pair must hold an Integer and a PeriodId. The Integer is unboxed, so a null first value
        // throws NullPointerException.
        forwarder.owner.listener.onLoadError((Integer) pair.first, (PeriodId) pair.second, loadInfo, loadData, error, wasCanceled);
        return;
      }
    }
  }
}
