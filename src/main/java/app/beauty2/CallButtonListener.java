/*
 * Click handler for the accept and decline buttons of the incoming-call screen. The activity's
 * handled flag lets only the first click on either button act, and that click cancels the timeout.
 * Accept then stops the ringtone and launches the app with the "accept" action. Decline asks the
 * ring manager to decline the call and then finishes the activity.
 */
package app.beauty2;

import android.content.Context;
import android.view.View;

import app.callring.CallRingManager;

import com.renreza.renreza.IncomingCallActivity;

import lanrorel.dnd.LanrorelDndPlugin;

/** 0 = accept button, other = decline button. */
public final class CallButtonListener implements View.OnClickListener {
  public final IncomingCallActivity activity;
  public final int kind;

  public CallButtonListener(IncomingCallActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override public void onClick(View v) {
    final IncomingCallActivity self = activity;
    if (kind == 0) {
      if (!self.handled) {
        self.handled = true;
        self.cancelTimeout();
        // A failure while stopping the ringtone is ignored, so accept still launches the app.
        try { LanrorelDndPlugin.dndHelper.stopRingtone(); } catch (Exception ignored) {}
        self.launchAppWithAction("accept");
      }
      return;
    }
    if (!self.handled) {
      self.handled = true;
      self.cancelTimeout();
      try {
        CallRingManager manager = LanrorelDndPlugin.dndHelper;
        Context applicationContext = self.getApplicationContext();
        manager.declineCall(applicationContext,
            self.callId, self.callerName, self.isVideo, self.appName);
      } catch (Exception ignored) {}
      // finish() runs even if declineCall threw, because the exception is swallowed.
      self.finish();
    }
  }
}
