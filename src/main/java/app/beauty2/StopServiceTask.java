/*
 * Runs after a call ends: it removes the foreground notification and stops the service, ignoring
 * any exception, and then kills the app's own process if killAfterStop is set. Both kinds perform
 * the same steps and differ only in the log message.
 */
package app.beauty2;

import android.app.Service;
import android.util.Log;

import com.renreza.renreza.CallForegroundService;

/** Stops the call service and, if asked, kills the process. */
public final class StopServiceTask implements Runnable {
  /** 0 = abandonment end, other = end action. */
  public final int kind;
  public final CallForegroundService service;
  public final boolean killAfterStop;

  public StopServiceTask(CallForegroundService service, boolean killAfterStop, int kind) {
    this.kind = kind;
    this.service = service;
    this.killAfterStop = killAfterStop;
  }

  @Override public void run() {
    if (kind == 0) {
      try {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
      } catch (Exception ignored) {
      }
      // The kill runs even when stopping threw, because that exception is swallowed first.
      if (killAfterStop) {
        Log.d("CallFgService", "abandonment end: task removed + no Flutter - killing process");
        android.os.Process.killProcess(android.os.Process.myPid());
      }
      return;
    }
    try {
      service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
      service.stopSelf();
    } catch (Exception ignored) {
    }
    if (killAfterStop) {
      Log.d("CallFgService", "end action: task removed + no Flutter — killing process");
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }
}
