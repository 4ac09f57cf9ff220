/*
 * Routes Flutter method-channel calls to Android features: picture-in-picture, call-ringing
 * readiness checks and settings shortcuts, the call and presence foreground services, the APK
 * path, the device's ANDROID_ID, and the WebRTC beauty and face-blur pipeline. One handler is
 * created per channel, and its kind picks which private handler reads the method name and
 * arguments. Most handlers act through the owning activity or its application context, and every
 * branch answers its call once, with success or notImplemented. The beauty handler writes to the
 * shared BeautyConfig object, its pause tracker and BeautyRenderer's fields. Attaching and
 * detaching tracks lock on BeautyConfig, so the track registry and its processors change together.
 */
package app.beauty2

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.video.LocalVideoTrack
import com.renreza.renreza.CallForegroundService
import com.renreza.renreza.MainActivity
import com.renreza.renreza.OnlinePresenceService
import io.flutter.FlutterInjector
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result as ChannelResultHandler
import lanrorel.dnd.LanrorelDndPlugin
import java.util.Locale

/**
 * Each instance serves one channel, with kind fixed at construction; every value it changes lives
 * on the activity or on shared beauty objects, so many instances can share one activity.
 */
class PluginCallHandler(private val activity: MainActivity, private val kind: Int) :
    MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: ChannelResultHandler) {
        // Each channel is registered with its own kind; any other value handles picture-in-picture.
        when (kind) {
            0 -> handleDeviceId(call, result)
            1 -> handleBeauty(call, result)
            2 -> handleRing(call, result)
            3 -> handleSourceDir(call, result)
            4 -> handlePresenceService(call, result)
            else -> handlePip(call, result)
        }
    }

    // ── PiP ──────────────────────────────────────────────────────────────
    private fun handlePip(call: MethodCall, result: ChannelResultHandler) {
        // The enabled flag and aspect ratio are stored on the activity, and a later "enter" call
        // without arguments falls back on the stored ratio.
        when (call.method) {
            "isSupported" ->
                result.success(
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                )
            "setAutoEnterOnLeave" -> {
                // A missing or null argument turns automatic entry off rather than leaving the
                // previous setting.
                activity.pipEnabled = (call.argument("enabled") as Boolean?) ?: false
                result.success(null)
            }
            "setPipAspect" -> {
                // Both parts must be present and positive, or the stored ratio is left unchanged;
                // the call succeeds either way, so a ratio such as 0:9 is ignored without an
                // error.
                val num = call.argument("aspectNum") as Int?
                val den = call.argument("aspectDen") as Int?
                if (num != null && num > 0 && den != null && den > 0) {
                    activity.pipAspectWidth = num
                    activity.pipAspectHeight = den
                }
                result.success(null)
            }
            "enter" -> {
                // Each missing part falls back to its stored value on its own: with 16:9 stored
                // and only aspectNum 4 sent, the activity is asked for 4:9. Whatever the activity
                // returns becomes the channel result.
                val num = (call.argument("aspectNum") as Int?) ?: activity.pipAspectWidth
                val den = (call.argument("aspectDen") as Int?) ?: activity.pipAspectHeight
                result.success(activity.enterPipWithAspectRatio(num, den))
            }
            else -> result.notImplemented()
        }
    }

    // ── Ring / DND / battery ─────────────────────────────────────────────
    private fun handleRing(call: MethodCall, result: ChannelResultHandler) {
        // Covers battery-optimisation and notification checks, settings shortcuts, the lock-screen
        // window mode, and the start, heartbeat and stop commands for CallForegroundService.
        when (call.method) {
            "isIgnoringBatteryOptimizations" -> {
                // Reports whether this package is exempt from battery optimisation; it only reads
                // the state and changes nothing.
                val pm = activity.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                result.success(pm.isIgnoringBatteryOptimizations(activity.applicationContext.packageName))
            }
            "requestIgnoreBatteryOptimizations" ->
                result.success(
                    activity.startFirstAvailableIntent(
                        listOf(
                            android.content.Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                .setData(Uri.parse("package:${activity.applicationContext.packageName}")),
                            android.content.Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                            activity.createAppSettingsIntent(),
                        ),
                    ),
                )
            "openNotificationSettings" ->
                result.success(
                    activity.startFirstAvailableIntent(
                        listOf(
                            android.content.Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.applicationContext.packageName),
                            activity.createAppSettingsIntent(),
                        ),
                    ),
                )
            "openDndSettings" ->
                result.success(
                    activity.startFirstAvailableIntent(
                        listOf(
                            android.content.Intent("android.settings.ZEN_MODE_SETTINGS"),
                            android.content.Intent(Settings.ACTION_SOUND_SETTINGS),
                            activity.createAppSettingsIntent(),
                        ),
                    ),
                )
            "getRingReadiness" -> {
                // Builds a read-only readiness snapshot; where the API level cannot answer a
                // check, a permissive or neutral value is sent instead of an error.
                val nm = activity.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val pm = activity.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                val sdk = android.os.Build.VERSION.SDK_INT
                val notificationsEnabled = nm.areNotificationsEnabled()
                // Full-screen intent permission exists only from Android 14, so older devices
                // always report it as allowed.
                val fullScreenAllowed = if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nm.canUseFullScreenIntent() else true
                val ignoringBattery = pm.isIgnoringBatteryOptimizations(activity.applicationContext.packageName)
                // Background restriction can only be queried from API 28; older devices report
                // false.
                val bgRestricted = if (sdk >= Build.VERSION_CODES.P) {
                    (activity.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                        .isBackgroundRestricted
                } else false
                // Any filter other than INTERRUPTION_FILTER_ALL counts as DND on, including
                // priority-only, alarms-only and total silence.
                val dndOn = nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
                val dndAccess = nm.isNotificationPolicyAccessGranted
                // The call channel is looked up by its id; below API 26, or when no channel with
                // that id exists, both the bypass flag and the importance are sent as null.
                val callChannel = if (sdk >= Build.VERSION_CODES.O) nm.getNotificationChannel("callkit_incoming_channel_id") else null
                val channelBypass = if (sdk >= Build.VERSION_CODES.O) callChannel?.canBypassDnd() else null
                val channelImportance = if (sdk >= Build.VERSION_CODES.O) callChannel?.importance else null
                // A null manufacturer becomes an empty string, and lowercasing with Locale.ROOT
                // keeps the result independent of the device language.
                val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
                result.success(
                    mapOf(
                        "notificationsEnabled" to notificationsEnabled,
                        "fullScreenIntentAllowed" to fullScreenAllowed,
                        "ignoringBatteryOptimizations" to ignoringBattery,
                        "backgroundRestricted" to bgRestricted,
                        "dndOn" to dndOn,
                        "dndAccessGranted" to dndAccess,
                        "manufacturer" to manufacturer,
                        "callChannelBypassDnd" to channelBypass,
                        "callChannelImportance" to channelImportance,
                    ),
                )
            }
            "openAutostartSettings" -> {
                // The same lowercased manufacturer string is matched by substring in the order of
                // the when branches, so the first family that matches wins; an unknown brand gets
                // an empty vendor list.
                val brand = ((Build.MANUFACTURER ?: "")).lowercase(Locale.ROOT)
                // Each pair is a package name and an activity class name for a vendor screen, and
                // a family with several pairs offers each one as a separate candidate in the
                // listed order.
                val candidates: List<Pair<String, String>> = when {
                    "xiaomi" in brand || "redmi" in brand || "poco" in brand ->
                        listOf(Pair(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity",
                        ))
                    "vivo" in brand || "iqoo" in brand ->
                        listOf(
                            Pair("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                            Pair("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
                        )
                    "oppo" in brand || "realme" in brand ->
                        listOf(
                            Pair("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                            Pair("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                            Pair("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"),
                        )
                    "oneplus" in brand ->
                        listOf(
                            Pair("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
                            Pair("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"),
                        )
                    "huawei" in brand || "honor" in brand ->
                        listOf(
                            Pair("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                            Pair("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
                        )
                    else -> emptyList()
                }

                // Each pair becomes an explicit component intent, and the generic app settings
                // intent is always appended last, so even an unmatched brand passes one candidate.
                result.success(
                    activity.startFirstAvailableIntent(
                        candidates.map { (pkg, cls) ->
                            android.content.Intent().setClassName(pkg, cls)
                        } + activity.createAppSettingsIntent(),
                    ),
                )
            }
            "openDndAccessSettings" ->
                result.success(
                    activity.startFirstAvailableIntent(
                        listOf(
                            android.content.Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                            activity.createAppSettingsIntent(),
                        ),
                    ),
                )
            "openCallChannelSettings" -> {
                // The per-channel screen is added only on API 26 and later, where notification
                // channels exist; the app's notification page and then its general settings page
                // follow it.
                val candidates = mutableListOf<android.content.Intent>()
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    candidates.add(
                        android.content.Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.applicationContext.packageName)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, "callkit_incoming_channel_id"),
                    )
                }
                candidates.add(
                    android.content.Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.applicationContext.packageName),
                )
                candidates.add(activity.createAppSettingsIntent())
                result.success(activity.startFirstAvailableIntent(candidates))
            }
            "openFullScreenIntentSettings" -> {
                // The screen for managing full-screen intent permission is added only on Android
                // 14 and later; older devices get just the app settings page.
                val candidates = mutableListOf<android.content.Intent>()
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    candidates.add(
                        android.content.Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                            .setData(Uri.parse("package:${activity.applicationContext.packageName}")),
                    )
                }
                candidates.add(activity.createAppSettingsIntent())
                result.success(activity.startFirstAvailableIntent(candidates))
            }
            "applyDndBypassToCallChannel" ->
                result.success(LanrorelDndPlugin.applyDndBypassToCallChannel(activity.applicationContext))
            "setLockScreenVisibility" -> {
                // A missing or null argument counts as false and clears the lock-screen behaviour.
                val enabled = (call.argument("enabled") as Boolean?) ?: false
                // From API 27 the activity's own show-when-locked and turn-screen-on setters are
                // used. Older devices use window flags instead, and that path also adds or clears
                // FLAG_KEEP_SCREEN_ON, which the newer path never touches.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                    activity.setShowWhenLocked(enabled)
                    activity.setTurnScreenOn(enabled)
                } else {
                    if (enabled) {
                        activity.window.addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        )
                    } else {
                        activity.window.clearFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        )
                    }
                }
                result.success(null)
            }
            "start" -> {
                // Only isVideo and peerName have defaults; the ids and credentials may be null and
                // are still put as extras, so the service gets every key on each start.
                val isVideo   = (call.argument("isVideo")   as Boolean?) ?: false
                val peerName  = (call.argument("peerName")  as String?)  ?: "Lanrorel"
                val callId    = call.argument("callId")     as String?
                val callsId   = call.argument("callsId")    as String?
                val supaUrl   = call.argument("supabaseUrl") as String?
                val supaKey   = call.argument("supabaseKey") as String?
                val userJwt   = call.argument("userJwt")    as String?
                val intent = android.content.Intent(
                    activity.applicationContext,
                    CallForegroundService::class.java,
                ).setAction("com.renreza.renreza.CALL_START")
                    .putExtra("is_video",      isVideo)
                    .putExtra("peer_name",     peerName)
                    .putExtra("call_id",       callId)
                    .putExtra("calls_id",      callsId)
                    .putExtra("supabase_url",  supaUrl)
                    .putExtra("supabase_key",  supaKey)
                    .putExtra("user_jwt",      userJwt)
                // From API 26 the service is started with startForegroundService. Any exception,
                // such as a platform refusal to start one, is logged under "CallFgService", and
                // the call still answers null.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    try {
                        activity.applicationContext.startForegroundService(intent)
                    } catch (e: Exception) {
                        android.util.Log.w("CallFgService", "startForegroundService blocked: ${e.message}")
                    }
                } else {
                    activity.applicationContext.startService(intent)
                }
                result.success(null)
            }
            "updateHeartbeat" -> {
                // Sends the current ids and credentials to CallForegroundService under the
                // heartbeat-update action; null values are put as extras just as in "start".
                val callId  = call.argument("callId")     as String?
                val callsId = call.argument("callsId")    as String?
                val supaUrl = call.argument("supabaseUrl") as String?
                val supaKey = call.argument("supabaseKey") as String?
                val userJwt = call.argument("userJwt")    as String?
                val intent = android.content.Intent(
                    activity.applicationContext,
                    CallForegroundService::class.java,
                ).setAction("com.renreza.renreza.CALL_UPDATE_HEARTBEAT")
                    .putExtra("call_id",      callId)
                    .putExtra("calls_id",     callsId)
                    .putExtra("supabase_url", supaUrl)
                    .putExtra("supabase_key", supaKey)
                    .putExtra("user_jwt",     userJwt)
                activity.applicationContext.startService(intent)
                result.success(null)
            }
            "stop" -> {
                // The stop command carries only its action and no extras.
                val intent = android.content.Intent(
                    activity.applicationContext,
                    CallForegroundService::class.java,
                ).setAction("com.renreza.renreza.CALL_STOP")
                activity.applicationContext.startService(intent)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    // ── APK source path ──
    private fun handleSourceDir(call: MethodCall, result: ChannelResultHandler) {
        // Returns the installed APK's path from the application info.
        when (call.method) {
            "sourceDir" ->
                result.success(
                    try { activity.applicationContext.applicationInfo.sourceDir } catch (e: Exception) {
                        // Any exception is logged under "ApkInfo" and answered with null instead
                        // of an error.
                        Log.w("ApkInfo", "sourceDir failed: ${e.message}"); null
                    },
                )
            else -> result.notImplemented()
        }
    }

    // ── Online presence service ─────────────
    private fun handlePresenceService(call: MethodCall, result: ChannelResultHandler) {
        // Starts and stops OnlinePresenceService with the same start pattern as the call service,
        // using presence-specific actions.
        when (call.method) {
            "start" -> {
                val intent = android.content.Intent(
                    activity.applicationContext,
                    OnlinePresenceService::class.java,
                ).setAction("com.renreza.renreza.PRESENCE_START")
                // From API 26 a foreground start is required; an exception is logged and the call
                // still answers null.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    try {
                        activity.applicationContext.startForegroundService(intent)
                    } catch (e: Exception) {
                        android.util.Log.w("OnlinePresenceSvc", "start blocked: ${e.message}")
                    }
                } else {
                    activity.applicationContext.startService(intent)
                }
                result.success(null)
            }
            "stop" -> {
                // Stopping sends the stop action through a plain startService call and carries no
                // extras.
                val intent = android.content.Intent(
                    activity.applicationContext,
                    OnlinePresenceService::class.java,
                ).setAction("com.renreza.renreza.PRESENCE_STOP")
                activity.applicationContext.startService(intent)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    // ── ANDROID_ID ──
    private fun handleDeviceId(call: MethodCall, result: ChannelResultHandler) {
        // Reads the device's ANDROID_ID from the secure settings.
        when (call.method) {
            "androidId" -> {
                val id = android.provider.Settings.Secure.getString(
                    activity.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID,
                )
                // The value is passed on as returned, so the caller may receive null.
                result.success(id)
            }
            else -> result.notImplemented()
        }
    }

    // ── WebRTC face beauty ────────────────────────────────────────────────
    private fun handleBeauty(call: MethodCall, result: ChannelResultHandler) {
        // Each setter branch changes only the keys actually present in the arguments, and absent
        // keys keep their earlier values. faceBlurMinutes is multiplied as a Long, so 5 minutes
        // becomes 300000 ms without Int overflow.
        when (call.method) {
            "setWebRtcBeauty" -> {
                (call.argument("enabled") as Boolean?)?.let { BeautyConfig.enabled = it }
                (call.argument("faceBlur") as Boolean?)?.let {
                    // The new face-blur flag is stored before the tracker is told, so the tracker
                    // sees the updated configuration.
                    BeautyConfig.faceBlur = it
                    // Only switching blur off reports to the pause tracker, passing the current
                    // elapsed-realtime clock and false; switching it on changes the flag alone.
                    if (!it) BeautyConfig.pauseTracker.detectPause(SystemClock.elapsedRealtime(), false)
                }
                (call.argument("faceBlurMinutes") as Int?)?.let { BeautyConfig.faceBlurMs = it * 60_000L }
                (call.argument("smooth") as Int?)?.let { BeautyConfig.smooth = it }
                (call.argument("whiten") as Int?)?.let { BeautyConfig.whiten = it }
                (call.argument("rosy") as Int?)?.let { BeautyConfig.rosy = it }
                (call.argument("sharpen") as Int?)?.let { BeautyConfig.sharpen = it }
                // Face reshape dials
                (call.argument("faceSlim") as Int?)?.let { BeautyConfig.faceSlim = it }
                (call.argument("eyeEnlarge") as Int?)?.let { BeautyConfig.eyeEnlarge = it }
                (call.argument("noseSlim") as Int?)?.let { BeautyConfig.noseSlim = it }
                (call.argument("chinReshape") as Int?)?.let { BeautyConfig.chinReshape = it }
                (call.argument("lipTone") as Int?)?.let { BeautyConfig.lipTone = it }
                // LUT color grade: the key resolves to an asset path, whose PNG is loaded
                // and cached unless it is already the cached one.
                (call.argument("look") as String?)?.let { key ->
                    val assetPath = if (key == "natural") null
                        else FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/images/lut_$key.png")
                    // A look resolves to a flutter_assets lookup key for
                    // assets/images/lut_<key>.png, for example "warm" gives the key for
                    // lut_warm.png, while "natural" needs no asset.
                    val context = activity.applicationContext
                    if (key != "natural" && assetPath != null) {
                        // Sending the key of the cached bitmap again only sets the look, so
                        // selecting "warm" twice decodes its PNG once.
                        if (key == BeautyConfig.lutBitmapSource) {
                            BeautyConfig.look = key
                        } else {
                            // When decoding fails, the look falls back to "natural", and the
                            // previously cached bitmap and its source key stay as they were.
                            val bitmap = BeautyGl.decodeAsset(context, key, assetPath)
                            if (bitmap != null) {
                                BeautyConfig.lutBitmap = bitmap
                                BeautyConfig.lutBitmapSource = key
                                BeautyConfig.look = key
                            } else {
                                BeautyConfig.look = "natural"
                            }
                        }
                    } else {
                        // "natural", or a key whose asset path resolves to null, selects the
                        // ungraded look without touching the cached bitmap.
                        BeautyConfig.look = "natural"
                    }
                }
                // The reply is true even when the requested look fell back to "natural".
                result.success(true)
            }
            "getWebRtcStats" -> {
                // All four values are read under the tracker's lock, so the counts, offsets and
                // start time come from one consistent moment.
                val t = BeautyConfig.pauseTracker
                val now = android.os.SystemClock.elapsedRealtime()
                val (blurEvents, blurredMs, streamMs, faceEverSeen) = synchronized(t) {
                    val events = t.pauseCount
                    // An open pause adds its running time: with totalOffset 4000, pausedAt 10000
                    // and now 12500 while paused, blurredMs is 6500.
                    val total = t.totalOffset + if (t.paused) (now - t.pausedAt) else 0L
                    // A negative lastStart means no session has started yet, and streamMs is then
                    // 0.
                    val stream = if (t.lastStart >= 0) (now - t.lastStart) else 0L
                    listOf(events, total, stream, t.started)
                }
                result.success(
                    hashMapOf(
                        "blurEvents" to blurEvents,
                        "blurredMs" to blurredMs,
                        "streamMs" to streamMs,
                        "faceEverSeen" to faceEverSeen,
                        "faceBlurEnabled" to BeautyConfig.faceBlur,
                    ),
                )
            }
            "beginWebRtcFaceSession" -> {
                // Starts a new face session: it resolves whether the face detector has been
                // proven, then resets the tracker.
                val t = BeautyConfig.pauseTracker
                val now = SystemClock.elapsedRealtime()
                // The detector-proven flag is cached after the first read from preferences.
                val proven = BeautyConfig.faceDetectorProven
                    ?: (BeautyConfig.context?.getSharedPreferences("lanrorel_effects", Context.MODE_PRIVATE)
                        ?.getBoolean("face_detector_proven_mlkit", false) ?: false)
                    .also { BeautyConfig.faceDetectorProven = it }
                // Start a fresh session.
                synchronized(t) {
                    // Every counter is reset inside one lock, so a concurrent stats read never
                    // mixes old and new values. The tracker's enabled flag copies the proven flag,
                    // and when no context or stored preference exists, false is used and cached
                    // for later sessions.
                    t.markTime(now)
                    t.lastStart = now
                    t.enabled = proven
                    t.started = false
                    t.pauseCount = 0
                    t.totalOffset = 0L
                }
                result.success(true)
            }
            "getStats" -> {
                // Return the pause statistics of the tracker that the frame pipeline drives.
                val now = SystemClock.elapsedRealtime()
                // These fields are read without the tracker's lock. An open pause is counted only
                // when pausedAt is positive, and streamMs is counted only when lastStart is
                // positive.
                val total = BeautyConfig.pauseTracker.totalOffset +
                    if (BeautyConfig.pauseTracker.paused && BeautyConfig.pauseTracker.pausedAt > 0)
                        now - BeautyConfig.pauseTracker.pausedAt else 0L
                // detectRotation is reported in degrees, so a renderer value of 3 quarter turns is
                // sent as 270.
                result.success(
                    hashMapOf<String, Any?>(
                        "blurEvents" to BeautyConfig.pauseTracker.pauseCount,
                        "blurredMs" to total,
                        "streamMs" to if (BeautyConfig.pauseTracker.lastStart > 0)
                            now - BeautyConfig.pauseTracker.lastStart else 0L,
                        "faceBlurEnabled" to BeautyConfig.faceBlur,
                        "faceEverSeen" to BeautyRenderer.faceEverSeen,
                        "detectRotation" to BeautyRenderer.detectQuarterTurns * 90,
                    ),
                )
            }
            "setConfig" -> {
                (call.argument("faceBlur") as Boolean?)?.let { BeautyConfig.faceBlur = it }
                (call.argument("faceSlim") as Int?)?.let { BeautyConfig.faceSlim = it }
                (call.argument("eyeEnlarge") as Int?)?.let { BeautyConfig.eyeEnlarge = it }
                (call.argument("noseSlim") as Int?)?.let { BeautyConfig.noseSlim = it }
                (call.argument("chinReshape") as Int?)?.let { BeautyConfig.chinReshape = it }
                (call.argument("lipTone") as Int?)?.let { BeautyConfig.lipTone = it }
                (call.argument("look") as String?)?.let { key ->
                    val assetPath = if (key == "natural") null
                        else FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/images/lut_$key.png")
                    // setConfig accepts only the face-blur flag, the reshape dials, lip tone and
                    // the look. Unlike setWebRtcBeauty, switching face blur off here does not
                    // report to the pause tracker.
                    val context = activity.applicationContext
                    if (key != "natural" && assetPath != null) {
                        // This follows the same caching rule as setWebRtcBeauty, on the same
                        // BeautyConfig bitmap cache.
                        if (key == BeautyConfig.lutBitmapSource) {
                            BeautyConfig.look = key
                        } else {
                            val bmp = BeautyGl.decodeAsset(context, key, assetPath)
                            if (bmp != null) {
                                BeautyConfig.lutBitmap = bmp
                                BeautyConfig.lutBitmapSource = key
                                BeautyConfig.look = key
                            } else {
                                BeautyConfig.look = "natural"
                            }
                        }
                    } else {
                        BeautyConfig.look = "natural"
                    }
                }
                result.success(true)
            }
            "attachWebRtcTrack" -> {
                // The whole lookup and registration runs under the BeautyConfig lock, so a
                // concurrent attach or detach of the same id cannot interleave with it.
                val ok = synchronized(BeautyConfig) {
                    val id = call.argument("trackId") as String?
                    if (id == null) return@synchronized false
                    // A track id that is already attached answers true without adding a second
                    // processor.
                    if (BeautyConfig.tracks.containsKey(id)) return@synchronized true
                    // A plugin stored in BeautyConfig is preferred, and FlutterWebRTCPlugin's
                    // shared singleton is used only when none is stored.
                    val plugin = BeautyConfig.webRtcPlugin ?: FlutterWebRTCPlugin.sharedSingleton
                    // The safe cast makes an unknown id, or a track that is not a local video
                    // track, yield null; that case is logged and answered with false.
                    val track = plugin?.getLocalTrack(id) as? LocalVideoTrack
                    if (track == null) {
                        Log.w("WebRtcBeauty", "attach: no local video track '$id'")
                        false
                    } else {
                        val holder = BeautyGlHolder.instance
                        // Without a GL handler nothing is attached or registered, and the call
                        // answers false.
                        if (holder.getGlHandler() == null) { false } else {
                            val proc = BeautyFrameProcessor()
                            track.addProcessor(proc)
                            // The track and its processor are stored together so that detaching
                            // can remove exactly the processor added here.
                            BeautyConfig.tracks[id] = Pair(track, proc)
                            // Reset per-render state for the new processor
                            // The renderer state is cleared so the new processor does not start
                            // from an earlier session's transform, timestamp or frame flags.
                            BeautyRenderer.faceTransform = null
                            BeautyRenderer.faceTransformTime = 0L
                            BeautyRenderer.detectionInFlight = false
                            BeautyRenderer.faceEverSeen = false
                            // The tracker's time is marked at the moment of attachment.
                            BeautyConfig.pauseTracker.markTime(SystemClock.elapsedRealtime())
                            Log.i("WebRtcBeauty", "attached track=$id enabled=${BeautyConfig.enabled}")
                            true
                        }
                    }
                }
                // The result is true for a new or already attached track and false for every
                // refused case.
                result.success(ok)
            }
            "detachWebRtcTrack" -> {
                // Runs under the same BeautyConfig lock as attach; a null or unknown id changes
                // nothing.
                synchronized(BeautyConfig) {
                    val id = call.argument("trackId") as String?
                    if (id != null) {
                        BeautyConfig.tracks.remove(id)?.let { (track, proc) ->
                            // Removal failures are logged and ignored; the pending frame is released either way.
                            try {
                                track.removeProcessor(proc)
                            } catch (e: Throwable) {
                                Log.w("WebRtcBeauty", "removeProcessor failed (ignored)", e)
                            }
                            // The pending frame is released after the removal attempt, whether
                            // that attempt succeeded or threw.
                            proc.releasePendingFrame()
                            BeautyConfig.pauseTracker.markTime(SystemClock.elapsedRealtime())
                            // When the last track is detached, post a task to the GL handler.
                            if (BeautyConfig.tracks.isEmpty()) {
                                // The GL job is posted only once the registry is empty, and only
                                // when a GL handler exists.
                                BeautyGlHolder.glHandler?.post(DispatchTask(BeautyJob(4), 2))
                            }
                            Log.i("WebRtcBeauty", "detached track=$id")
                        }
                    }
                }
                // Detaching always answers true, including for ids that were never attached.
                result.success(true)
            }
            else -> {
                // Any method name not handled above is reported back as not implemented.
                result.notImplemented()
            }
        }
    }
}
