package com.renreza.lanrorel_dnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lanrorel.dnd.LanrorelDndPlugin;

/**
 * Declines the call described by the intent extras (the Decline action of the call notification)
 * through the DnD helper.
 * Intents without a call id are ignored.
 */
public final class LanrorelCallActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("lanrorel_call_id");
        if (callId == null || callId.isEmpty()) return;

        String callerName = intent.getStringExtra("lanrorel_caller_name");
        // Defaults match IncomingCallActivity: empty caller name, audio call and app name "Lanrorel".
        if (callerName == null) callerName = "";
        boolean isVideo = intent.getBooleanExtra("lanrorel_is_video", false);
        String appName = intent.getStringExtra("lanrorel_app_name");
        if (appName == null) appName = "Lanrorel";

        // Only the call id is required. Every other value reaching the helper is non-null.
        LanrorelDndPlugin.dndHelper.declineCall(context, callId, callerName, isVideo, appName);
    }
}
