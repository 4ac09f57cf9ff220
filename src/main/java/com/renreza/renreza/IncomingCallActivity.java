package com.renreza.renreza;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.beauty2.BackPressListener;
import app.beauty2.CallButtonListener;

import lanrorel.dnd.LanrorelDndPlugin;

import tasks.IndexedRunnable;

/**
 * Incoming call screen, shown over the lock screen.
 *
 * Behaviour by lock mode (extra "lanrorel_lock_mode"):
 *   - lock_accept: accept at once and launch the app with action "accept"
 *   - while unlocked with the screen on: lock_open launches the app with
 *     action "open", any other mode closes this screen
 *   - while locked or with the screen off: show the accept/reject screen
 */
public final class IncomingCallActivity extends Activity {

    public static final int MARKER = 0;

    // Call data
    public String callId = "";
    public String callerName = "";
    public boolean isVideo = false;
    public String appName = "Lanrorel";
    public int callIdHash = 0;
    public boolean handled    = false;  // true once the call was handed off — guards onNewIntent and onStop
    public boolean uiShown    = false;  // true once incoming call UI was inflated

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while setting the lock-screen flags is ignored, so the intent is still
        // handled and the screen still decides what to do.
        try {
            // Show over lock screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // From API 27 these activity attributes replace the FLAG_SHOW_WHEN_LOCKED and
                // FLAG_TURN_SCREEN_ON window flags used below that level.
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                );
            }
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        } catch (Exception e) { }

        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs before the handled check, so getIntent() always returns the newest
        // intent, even one that is ignored.
        setIntent(intent);
        if (handled) return; // guard: ignore intents once the call was handed off
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        // A null intent, or a missing or empty call id, closes the screen without showing
        // anything.
        if (intent == null) { finish(); return; }

        String incomingCallId = intent.getStringExtra("lanrorel_call_id");
        if (incomingCallId == null) incomingCallId = "";
        if (incomingCallId.isEmpty()) { finish(); return; }

        callId = incomingCallId;
        callIdHash = callId.hashCode();
        callerName = intent.getStringExtra("lanrorel_caller_name");
        if (callerName == null) callerName = "";
        isVideo = intent.getBooleanExtra("lanrorel_is_video", false);
        appName = intent.getStringExtra("lanrorel_app_name");
        if (appName == null) appName = "Lanrorel";
        String lockMode = intent.getStringExtra("lanrorel_lock_mode");
        // A missing lock mode is neither lock_accept nor lock_open, so when unlocked with the
        // screen on the screen closes.
        if (lockMode == null) lockMode = "lock_fullscreen";

        // lock_accept: accept right away and hand the call to the app
        if ("lock_accept".equals(lockMode)) {
            if (!handled) {
                handled = true;
                cancelTimeout();
                try {
                    // A failed dismissal is ignored so the app is still launched.
                    LanrorelDndPlugin.dndHelper.dismissAndDelete();
                } catch (Exception e) { }
                launchAppWithAction("accept");
            }
            return; // DO NOT call setContentView
        }

        boolean isKeyguardLocked = false;
        boolean isScreenOn = true;
        try {
            Object keyguardService = getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager km = keyguardService instanceof KeyguardManager ? (KeyguardManager) keyguardService : null;
            Object powerService = getSystemService(Context.POWER_SERVICE);
            PowerManager pm = powerService instanceof PowerManager ? (PowerManager) powerService : null;
            isKeyguardLocked = km != null && km.isKeyguardLocked();
            // A missing KeyguardManager counts as unlocked, and a missing PowerManager counts as
            // screen on.
            isScreenOn = pm == null || pm.isInteractive();
        } catch (Exception e) {
            // state unknown: show the call screen
            isKeyguardLocked = true;
        }

        // Unlocked with the screen on: no call screen
        if (!isKeyguardLocked && isScreenOn) {
            if ("lock_open".equals(lockMode)) {
                launchAppWithAction("open");
                return; // DO NOT call setContentView
            }
            // A screen already shown by an earlier intent stays up even if the device is now
            // unlocked.
            if (!uiShown) finish();
            return;
        }

        // Locked or screen off: show the accept/reject screen
        if (!uiShown) {
            // Set before inflating, so later intents update the call fields but never re-inflate
            // or refresh these views.
            uiShown = true;
            setContentView(com.renreza.renreza.R.layout.activity_incoming_call);

            // Trim whitespace and Unicode space characters from both ends
            int start = 0;
            int end = callerName.length() - 1;
            while (start <= end
                    && (Character.isWhitespace(callerName.charAt(start)) || Character.isSpaceChar(callerName.charAt(start)))) {
                start++;
            }
            while (end >= start
                    && (Character.isWhitespace(callerName.charAt(end)) || Character.isSpaceChar(callerName.charAt(end)))) {
                end--;
            }
            String displayName = callerName.substring(start, end + 1);
            ((TextView) findViewById(com.renreza.renreza.R.id.caller_avatar))
                .setText(displayName.isEmpty() ? "?" : String.valueOf(Character.toUpperCase(displayName.charAt(0))));
            ((TextView) findViewById(com.renreza.renreza.R.id.caller_name))
                .setText(displayName.isEmpty() ? "Incoming call" : displayName);
            ((TextView) findViewById(com.renreza.renreza.R.id.call_type))
                .setText(isVideo ? "Incoming Video Call" : "Incoming Audio Call");

            ImageView btnAccept = findViewById(com.renreza.renreza.R.id.btn_accept);
            btnAccept.setImageResource(
                isVideo ? com.renreza.renreza.R.drawable.ic_video_call : com.renreza.renreza.R.drawable.ic_phone
            );
            // Index 0 is wired to the accept button and index 1 to reject.
            btnAccept.setOnClickListener(new CallButtonListener(this, 0));
            findViewById(com.renreza.renreza.R.id.btn_reject).setOnClickListener(new CallButtonListener(this, 1));

            // getOnBackInvokedDispatcher exists only from API 33. Failures are ignored, and
            // onBackPressed also swallows back on older levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackPressListener());
                } catch (Exception e) { }
            }

            // Start the timer
            cancelTimeout();
            timeoutStart = 0;
            ringCount = 0;
            handler.postDelayed(timeoutRunnable, 1000);
        }
    }

    // ── Cleanup ──────────────────────────────────────────────────────────────

    @Override
    public final void onDestroy() {
        // Removes pending timeout ticks so none runs on a destroyed activity.
        cancelTimeout();
        super.onDestroy();
    }

    public long      timeoutStart = 0;
    public int       ringCount    = 0;
    public final Handler handler   = new Handler(Looper.getMainLooper());
    public final IndexedRunnable timeoutRunnable = new IndexedRunnable(this, 16);

    public final void cancelTimeout() {
        try { handler.removeCallbacks(timeoutRunnable); } catch (Exception e) { }
    }

    // ── onStop — keep call alive on minimize ──────────────────────────────────

    @Override
    public final void onStop() {
        super.onStop();
        // Once the call was handed off, this screen is no longer needed
        if (handled && !isFinishing()) {
            finish();
        }
    }

    @Override
    public final void onBackPressed() {
        // Do nothing — user must accept or reject
    }

    public final void launchAppWithAction(String action) {
        // Set before launching, so onNewIntent and onStop treat the call as handed off even if the
        // launch fails.
        handled = true;
        cancelTimeout();
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Fallback when the package has no launch intent.
            if (intent == null) intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP lets an existing instance of the target activity on top
            // receive this through onNewIntent instead of a new copy being created.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP;
            intent.addFlags(flags);
            intent.putExtra("lanrorel_call_action", action);
            intent.putExtra("lanrorel_call_id", callId);
            intent.putExtra("lanrorel_caller_name", callerName);
            intent.putExtra("lanrorel_is_video", isVideo);
            intent.putExtra("lanrorel_app_name", appName);
            startActivity(intent);
            // Passing 0 for both suppresses the transition animation.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            // On failure this screen only closes; handled is already true.
            finish();
        }
    }
}
