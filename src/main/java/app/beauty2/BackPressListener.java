/*
 * Handles the system back gesture by doing nothing at all.
 */
package app.beauty2;

import android.window.OnBackInvokedCallback;

public final class BackPressListener implements OnBackInvokedCallback {
  @Override public void onBackInvoked() {
    // swallow
  }
}
