/*
 * Launches MainActivity under Robolectric and replays a script of calls against it. When
 * backendPort is set, start() first brings up a BackendStandIn. Each script line is either a
 * method-channel call into the Flutter DartExecutor or an advance of time. After every line,
 * deliverStartedIntents hands the services, activities and broadcasts the app asked for to their
 * components until nothing new appears, then prints any change in notifications. The controller
 * maps outlive single lines, so later intents reach the same service or activity instance.
 */
package com.renreza.renreza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import supabase.BackendStandIn;

/**
 * Starts the app as Android would, under Robolectric, and plays its Dart side:
 * {@code mvn -B test -Dtest=AppStart -Dcalls=FILE [-DbackendPort=PORT]}. FILE has one call a line,
 * {@code channel method {json args}}, or {@code wait MS}; # starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; an entry stays until its service stops itself, so repeated starts reuse
     * one created instance.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Keyed by class name; holds the latest controller, and a finishing activity is replaced on
     * its next launch.
     */
    private final Map<String, ActivityController<?>> activities = new HashMap<>();
    /**
     * The last printed notification lines, used to print only changes.
     */
    private final List<String> shownNotifications = new ArrayList<>();

    @Test
    public void start() throws Exception {
        String port = System.getProperty("backendPort");
        BackendStandIn backend = null;
        // The backend is started only when backendPort is given, and backendKey defaults to
        // anon-key.
        if (port != null) {
            BackendStandIn.trustCertificate();
            backend = new BackendStandIn(System.getProperty("backendKey", "anon-key")).start(Integer.parseInt(port));
            System.out.println("backend stand-in at " + backend.url());
        }
        // The ringtone plays as an hour-long sound, so letting time pass does not loop it endlessly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Granted up front so the app's permission checks pass without any prompt.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA",
            "android.permission.POST_NOTIFICATIONS");
        // Built from the launcher intent, so MainActivity gets what a launcher start delivers;
        // setup runs it through create, start and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activities.put(MainActivity.class.getName(), main);
        DartExecutor dart = main.get().getFlutterEngine().getDartExecutor();
        System.out.println("MainActivity started; channels: " + dart.channels());
        String file = System.getProperty("calls");
        // Without a calls property nothing is replayed and the run ends after startup.
        List<String> lines = file != null ? Files.readAllLines(Paths.get(file)) : new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Split into at most three parts so the JSON keeps its own spaces, e.g. "chan meth
            // {"k": 1}" gives channel, method and the whole JSON.
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("wait")) {
                long ms = Long.parseLong(parts[1]);
                // Android's clock moves a second at a time, running what falls due on every looper.
                for (long t = 0; t < ms; t += 1000) {
                    // For wait 2500 the steps are 1000, 1000 and 500 ms; only loopers of live
                    // threads are idled besides the main one.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, ms - t)));
                    for (Looper looper : ShadowLooper.getAllLoopers()) {
                        if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
                    }
                }
                // A real sleep, capped at 2 s, gives work on plain threads time to move as well.
                Thread.sleep(Math.min(ms, 2000));
                System.out.println("> waited " + ms + " ms");
            } else {
                // Args stay null when a line has no JSON part.
                Object args = parts.length > 2 ? toJava(new JSONObject(parts[2])) : null;
                System.out.println("> " + parts[0] + " " + parts[1] + " " + (args != null ? args : ""));
                System.out.println("  reply: " + dart.call(parts[0], parts[1], args));
            }
            // Runs after every line, waits included, so anything a call or timer started is handed
            // over before the next line.
            deliverStartedIntents();
        }
        if (!dart.callsToDart.isEmpty()) System.out.println("calls to Dart: " + dart.callsToDart);
        if (backend != null) {
            System.out.println(backend);
            backend.stop();
        }
    }

    /** Hands each intent the app started to its component, as Android would, until none is left. */
    private void deliverStartedIntents() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean more = true;
        // Rounds repeat while one delivered anything, because a started service, activity or
        // receiver may start more; each round first idles the main looper so posted work issues
        // its intents.
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                more = true;
                startService(intent);
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                more = true;
                launchActivity(intent);
            }
            // A copy is iterated so the shadow's list can be cleared during the loop.
            for (Intent broadcast : new ArrayList<>(shadowApp.getBroadcastIntents())) {
                more = true;
                shadowApp.clearBroadcastIntents();
                deliverBroadcast(broadcast);
            }
        }
        printNotifications();
    }

    private void startService(Intent intent) {
        // An intent without an explicit component gives a null name, which appClass turns into
        // null, so it is only logged.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        Class<?> type = appClass(name, Service.class);
        if (type == null) {
            System.out.println("  service start (not this app's): " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        ServiceController<?> controller = services.computeIfAbsent(name,
            n -> Robolectric.buildService((Class<? extends Service>) type, intent).create());
        controller.withIntent(intent).startCommand(0, 1);
        System.out.println("  ran " + type.getSimpleName() + " start command " + intent.getAction());
        // A service that stopped itself is destroyed and dropped, so its next start creates it
        // anew.
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            services.remove(name);
            System.out.println("  " + type.getSimpleName() + " stopped itself");
        }
    }

    private void launchActivity(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        Class<?> type = appClass(name, Activity.class);
        if (type == null) {
            System.out.println("  activity launch (outside the app, recorded): " + intent.getAction() + " " + intent.getData());
            return;
        }
        ActivityController<?> existing = activities.get(name);
        // A live activity gets the intent through onNewIntent; a missing or finishing one is
        // replaced by a fresh controller.
        if (existing != null && !existing.get().isFinishing()) {
            existing.newIntent(intent);
            System.out.println("  " + type.getSimpleName() + " got a new intent " + intent.getExtras());
        } else {
            @SuppressWarnings("unchecked")
            ActivityController<?> controller = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
            activities.put(name, controller);
            System.out.println("  launched " + type.getSimpleName() + " " + intent.getExtras()
                + (controller.get().isFinishing() ? " (it finished)" : ""));
        }
    }

    private void deliverBroadcast(Intent intent) {
        // Looks up only this package's receivers for the action, instantiates each with its no-arg
        // constructor, and calls onReceive with the application context.
        Intent query = new Intent(intent.getAction()).setPackage(app.getPackageName());
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(query, 0)) {
            try {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
                receiver.onReceive(app, intent);
                System.out.println("  broadcast " + intent.getAction() + " -> " + info.activityInfo.name);
            } catch (ReflectiveOperationException e) {
                // A receiver that can't be instantiated is logged, and the remaining receivers
                // still get the broadcast.
                System.out.println("  broadcast " + intent.getAction() + " failed: " + e);
            }
        }
    }

    private void printNotifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> now = new ArrayList<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // One line per active notification: id, channel, title and text.
            now.add("#" + sbn.getId() + " [" + n.getChannelId() + "] "
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Printed only when the set differs from the last one, so unchanged notifications aren't
        // repeated after every line.
        if (!now.equals(shownNotifications)) {
            System.out.println("  notifications: " + now);
            shownNotifications.clear();
            shownNotifications.addAll(now);
        }
    }

    /**
     * Returns the class only if the name is non-null, the class loads and it is a subtype of kind;
     * any other case gives null, which callers treat as outside the app.
     */
    private Class<?> appClass(String name, Class<?> kind) {
        try {
            Class<?> type = name != null ? Class.forName(name) : null;
            return type != null && kind.isAssignableFrom(type) ? type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Converts recursively: a JSONObject becomes a HashMap, a JSONArray an ArrayList and
     * JSONObject.NULL null, while other values pass through, so {"a":[1,null]} becomes {a=[1,
     * null]}.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
