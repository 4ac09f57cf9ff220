package com.renreza.renreza

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.app.NotificationCompat
import app.beauty2.CallActionTask
import fallback.CallAbortTask
import dispatch.DispatchTask
import heartbeat.HeartbeatTask
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Foreground service that keeps the process alive while a call is in
 * progress. It shows an ongoing call notification with an "End call"
 * action, holds a partial wake lock and runs the participant heartbeat
 * on its own thread.
 *
 * Actions:
 *   ACTION_START            - promote to foreground, acquire the wake lock, start the heartbeat
 *   ACTION_UPDATE_HEARTBEAT - replace the heartbeat config and restart the heartbeat
 *   ACTION_END_CALL         - "End call" tapped on the notification
 *   ACTION_STOP             - stop the heartbeat, release the wake lock and stop the service
 *
 * onTaskRemoved arms a grace timer; relaunching the app cancels it.
 */
class CallForegroundService : Service() {

    companion object {
        private const val TAG = "CallFgService"
        private const val CHANNEL_ID = "call_ongoing_channel"
        private const val NOTIFICATION_ID = 4801

        private const val ACTION_START = "com.renreza.renreza.CALL_START"
        private const val ACTION_STOP = "com.renreza.renreza.CALL_STOP"
        private const val ACTION_END_CALL = "com.renreza.renreza.CALL_END_FROM_NOTIFICATION"
        /** Replaces the heartbeat config and re-arms the heartbeat without a fresh START. */
        private const val ACTION_UPDATE_HEARTBEAT = "com.renreza.renreza.CALL_UPDATE_HEARTBEAT"

        const val HEARTBEAT_INTERVAL_MS = 5_000L

        /** Time to wait after the task is removed before the grace timer fires. */
        private const val GRACE_DELAY_MS = 15_000L

        /**
         * Shared by every instance, so the grace timer is removed by its own runnable and never
         * with removeCallbacksAndMessages.
         */
        @JvmField val mainHandler = Handler(Looper.getMainLooper())

        /** Invoked on the main thread when the call is ended from the notification. */
        @Volatile @JvmField
        var endCallListener: (() -> Unit)? = null

        /** Set once an end-call request has been dispatched; reset on ACTION_START. */
        @Volatile @JvmField
        var callEndRequested = false

        /**
         * Calls the `mark_call_ended` RPC. Failures are only logged.
         */
        @JvmStatic
        fun markCallEnded(
            callId: String,
            supabaseUrl: String,
            supabaseKey: String,
            userJwt: String,
            status: String,
            reason: String
        ) {
            // Blocking network call; it must run off the main thread. Connect and read time out
            // separately at 8 s each.
            var conn: HttpsURLConnection? = null
            try {
                val url = URL("$supabaseUrl/rest/v1/rpc/mark_call_ended")
                conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("apikey", supabaseKey)
                conn.setRequestProperty("Authorization", "Bearer $userJwt")

                val body = JSONObject().apply {
                    put("p_call_id", callId)
                    put("p_status", status)
                    put("p_reason", reason)
                }.toString()

                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
                // Reading the response code sends the request; the body is never read.
                val code = conn.responseCode
                Log.d(TAG, "mark_call_ended from notification code=$code callsId=$callId")
            } catch (e: Exception) {
                Log.w(TAG, "mark_call_ended from notification failed: ${e.message}")
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }

        /**
         * Calls the `call_participant_ping` RPC so the other participant
         * sees that this one is still alive. Failures are only logged.
         */
        @JvmStatic
        fun pingParticipant(callId: String, supabaseUrl: String, supabaseKey: String, userJwt: String) {
            var conn: HttpsURLConnection? = null
            try {
                val url = URL("$supabaseUrl/rest/v1/rpc/call_participant_ping")
                conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("apikey", supabaseKey)
                conn.setRequestProperty("Authorization", "Bearer $userJwt")

                val body = JSONObject().apply {
                    put("p_calls_id", callId)
                }.toString()

                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
                val code = conn.responseCode
                // Any non-2xx code is only logged; the heartbeat goes on either way.
                if (code in 200..299) {
                    Log.d(TAG, "participant ping 200 callsId=$callId")
                } else {
                    Log.w(TAG, "participant ping non-2xx code=$code callsId=$callId")
                }
            } catch (e: Exception) {
                Log.w(TAG, "participant ping failed: ${e.message}")
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }
    }

    var wakeLock: PowerManager.WakeLock? = null
    @Volatile @JvmField var abandonmentArmed = false

    // Heartbeat thread and handler.
    var heartbeatThread: HandlerThread? = null
    var heartbeatHandler: Handler? = null
    var heartbeatTask: HeartbeatTask? = null
    @Volatile var heartbeatActive = false

    @JvmField var callId: String? = null
    @JvmField var callsId: String? = null
    @JvmField var supabaseUrl: String? = null
    @JvmField var supabaseKey: String? = null
    @JvmField var userJwt: String? = null

    // Pending abandonment timer armed by onTaskRemoved.
    var graceTask: DispatchTask? = null

    fun buildNotification(
        peerName: String,
        isVideo: Boolean,
    ): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep the content and End call PendingIntents distinct. Newer
        // Android requires an explicit mutability flag.
        val contentIntent = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Tapping "End call" sends ACTION_END_CALL back to this service.
        val endCallIntent = Intent(this, CallForegroundService::class.java).apply {
            action = ACTION_END_CALL
        }
        val endCallPending = PendingIntent.getService(
            this, 1, endCallIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = if (isVideo) {
            "Video call in progress"
        } else {
            "Audio call in progress"
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(peerName)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .addAction(0, "End call", endCallPending)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    fun cancelGraceTask() {
        graceTask?.let { mainHandler.removeCallbacks(it) }
        graceTask = null
    }

    fun releaseWakeLock() {
        try {
            // Releases only while held, then drops the reference so the next START creates a fresh
            // lock.
            if (wakeLock?.isHeld == true) wakeLock?.release()
            wakeLock = null
        } catch (ignored: Exception) {}
    }

    /**
     * Starts the heartbeat loop on its own thread. Does nothing if it is
     * already running or if the heartbeat config is incomplete.
     */
    fun startHeartbeat() {
        val url = supabaseUrl
        val key = supabaseKey
        val jwt = userJwt
        if (url.isNullOrEmpty() || key.isNullOrEmpty() || jwt.isNullOrEmpty()) {
            Log.w(TAG, "heartbeat config missing; skipping")
            return
        }
        // Either id is enough, but the URL, key and JWT are all required. The config is checked
        // before the thread, so a running heartbeat is left alone even when the new config is
        // incomplete.
        if (callId.isNullOrEmpty() && callsId.isNullOrEmpty()) {
            Log.w(TAG, "heartbeat config missing; skipping")
            return
        }
        if (heartbeatThread != null) return

        heartbeatThread = HandlerThread("CallFgHeartbeat").apply {
            start()
        }
        val handler = Handler(heartbeatThread!!.looper)
        heartbeatHandler = handler

        val ping = HeartbeatTask(14, this, handler)
        heartbeatTask = ping
        heartbeatActive = true
        handler.post(ping)

        Log.d(TAG, "heartbeat started, interval=${HEARTBEAT_INTERVAL_MS}ms")
    }

    fun stopHeartbeat() {
        // The flag is cleared before the pending task is removed. quitSafely lets messages that
        // are already due finish and drops the delayed ones.
        heartbeatActive = false
        try {
            heartbeatTask?.let { heartbeatHandler?.removeCallbacks(it) }
            heartbeatThread?.quitSafely()
        } catch (ignored: Exception) {}
        heartbeatTask = null
        heartbeatHandler = null
        heartbeatThread = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling the grace timer first keeps it from firing after the service is gone.
        cancelGraceTask()
        stopHeartbeat()
        releaseWakeLock()
        Log.d(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * Promotes this service to the foreground, with typed service types on
     * Android 10+. Returns false if the service could not be promoted.
     */
    private fun promoteToForeground(notification: Notification, isVideo: Boolean, sdk: Int): Boolean {
        try {
            if (sdk >= Build.VERSION_CODES.Q) {
                val hasMic = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                val hasCamera = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                // Only types whose permission is granted are requested, and the camera only for
                // video. If none applies, the typed call is skipped.
                var fgsTypes = 0
                if (hasMic) fgsTypes = fgsTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (isVideo && hasCamera) fgsTypes = fgsTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                if (fgsTypes != 0) {
                    try {
                        startForeground(NOTIFICATION_ID, notification, fgsTypes)
                        return true
                    } catch (e: Exception) {
                        Log.w(TAG, "typed startForeground failed: ${e.message}; falling back to basic startForeground")
                    }
                }
                // From Android 14 the untyped call is not attempted, so an audio call without
                // RECORD_AUDIO is not promoted there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Log.w(TAG, "Cannot safely fallback to untyped startForeground on Android 14+; aborting")
                    return false
                }
            }
            // Untyped fallback below Android 10, or when typed promotion was not possible before Android 14.
            startForeground(NOTIFICATION_ID, notification)
            return true
        } catch (e: Exception) {
            Log.w(TAG, "startForeground failed: ${e.message}")
            return false
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or one without an action does nothing, and unknown actions fall through to
        // the same result.
        val action = intent?.action ?: return START_NOT_STICKY

        when (action) {
            ACTION_START -> {
                val isVideo = intent.getBooleanExtra("is_video", false)
                val peerName = intent.getStringExtra("peer_name") ?: "Lanrorel"
                callId = intent.getStringExtra("call_id")
                callsId = intent.getStringExtra("calls_id")
                supabaseUrl = intent.getStringExtra("supabase_url")
                supabaseKey = intent.getStringExtra("supabase_key")
                userJwt = intent.getStringExtra("user_jwt")

                Log.d(TAG, "ACTION_START isVideo=$isVideo peer=$peerName callId=$callId callsId=$callsId")

                // A new call is starting: clear any pending shutdown state.
                callEndRequested = false
                abandonmentArmed = false
                cancelGraceTask()

                val sdk = Build.VERSION.SDK_INT

                // Ensure the call channel exists (idempotent).
                if (sdk >= Build.VERSION_CODES.O) {
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // Created only once. The app cannot change a channel's importance or sound
                    // after creation, so changes here do not reach existing installs.
                    if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                        val ch = NotificationChannel(
                            CHANNEL_ID,
                            "Call: Foreground Channel",
                            NotificationManager.IMPORTANCE_LOW
                        )
                        ch.setSound(null, null)
                        ch.enableVibration(false)
                        nm.createNotificationChannel(ch)
                    }
                }

                val notification = buildNotification(peerName, isVideo)

                val success = promoteToForeground(notification, isVideo, sdk)
                if (success) {
                    try {
                        // With reference counting off, a single release drops the lock however
                        // many times it was acquired. The 2 h ceiling is 7,200,000 ms, after which
                        // the system releases it if ACTION_STOP or END_CALL never arrives.
                        if (wakeLock == null || wakeLock?.isHeld != true) {
                            val pm = getSystemService(POWER_SERVICE) as PowerManager
                            wakeLock = pm.newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK,
                                "renreza:CallFgServiceWake"
                            ).apply {
                                setReferenceCounted(false)
                                acquire(2 * 60 * 60 * 1000L) // 2 h safety ceiling
                            }
                            Log.d(TAG, "wakelock acquired")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "wakelock acquire failed: ${e.message}")
                    }
                    // Runs only after promotion succeeded. If the config is incomplete it logs and
                    // returns, and the service stays in the foreground without a heartbeat.
                    startHeartbeat()
                    return START_NOT_STICKY
                }

                Log.w(TAG, "could not promote to foreground; stopping service")
                // Report the failed call to the backend on a background thread.
                if (!callsId.isNullOrEmpty() && !supabaseUrl.isNullOrEmpty() && !supabaseKey.isNullOrEmpty() && !userJwt.isNullOrEmpty()) {
                    Thread(CallAbortTask(this, callsId!!, supabaseUrl!!, supabaseKey!!, userJwt!!)).start()
                }
                // Briefly promotes and then removes the notification before stopping. A failure
                // here is ignored so stopSelf still runs.
                try {
                    startForeground(NOTIFICATION_ID, buildNotification(peerName, isVideo))
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } catch (ignored: Exception) {
                }
                stopSelf()
                return START_NOT_STICKY
            }

            ACTION_UPDATE_HEARTBEAT -> {
                // Update the heartbeat config in place and restart the
                // heartbeat loop; the service is not promoted again.
                callId = intent.getStringExtra("call_id") ?: callId
                callsId = intent.getStringExtra("calls_id") ?: callsId
                supabaseUrl = intent.getStringExtra("supabase_url") ?: supabaseUrl
                supabaseKey = intent.getStringExtra("supabase_key") ?: supabaseKey
                userJwt = intent.getStringExtra("user_jwt") ?: userJwt

                Log.d(TAG, "ACTION_UPDATE_HEARTBEAT callId=$callId callsId=$callsId")
                // Stop must come first: startHeartbeat returns early while a heartbeat thread
                // exists. Extras missing from this intent keep the previous values.
                stopHeartbeat()
                startHeartbeat()
                return START_NOT_STICKY
            }

            ACTION_END_CALL -> {
                Log.d(TAG, "ACTION_END_CALL (End call tapped on notification)")
                // Copied into locals so the background task keeps the values seen at tap time,
                // even if a later START or UPDATE_HEARTBEAT replaces the fields.
                val callsIdSnap = callsId
                val supabaseUrlSnap = supabaseUrl
                val supabaseKeySnap = supabaseKey
                val userJwtSnap = userJwt
                // Treat the end as an abandonment only when the grace timer
                // was armed and no end-call listener is registered.
                val zegoOwnsTeardown = endCallListener != null
                // For example, a task removed from Recents with no listener gives true, but a
                // registered listener makes it false even while armed.
                val effectiveAbandoned = abandonmentArmed && !zegoOwnsTeardown

                if (!callEndRequested) {
                    callEndRequested = true
                    endCallListener?.let { listener ->
                        mainHandler.post { listener() }
                    }
                }

                stopHeartbeat()
                releaseWakeLock()

                // Finish ending the call on a background thread.
                Thread(CallActionTask(callsIdSnap, supabaseUrlSnap, supabaseKeySnap, userJwtSnap, this, effectiveAbandoned, 0)).start()

                return START_NOT_STICKY
            }

            ACTION_STOP -> {
                Log.d(TAG, "ACTION_STOP")
                cancelGraceTask()
                stopHeartbeat()
                releaseWakeLock()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Arms the abandonment flag and a grace timer when the task is removed
     * from Recents; relaunching the app cancels it.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "onTaskRemoved - arming abandonment grace (relaunch cancels)")
        abandonmentArmed = true
        // Only one grace timer is pending at a time; a second removal restarts the 15 s wait.
        cancelGraceTask()

        val grace = DispatchTask(this, 29)
        graceTask = grace
        mainHandler.postDelayed(grace, GRACE_DELAY_MS)

        super.onTaskRemoved(rootIntent)
    }
}
