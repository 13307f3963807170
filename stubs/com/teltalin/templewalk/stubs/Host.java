/*
 * The start command's host (a stand-in for the device and its system): runs the real MainActivity
 * under Robolectric, with the game server stand-in in the same process, and reads the user's, the
 * page's and the system's part from stdin, one command a line (see the README). After each command
 * it lets the main looper and background work settle, runs the services the app started, and
 * prints what happened: page replies, loads and scripts (from EngineWebView), activities, intents,
 * permission requests, services and their results, toasts, dialogs, notifications and files.
 * settle() is shared with the tests.
 */
package com.teltalin.templewalk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.teltalin.templewalk.webview.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int startIds;
    /** Where the host prints. */
    static java.util.function.Consumer<String> out = line -> {};

    private ActivityController<MainActivity> controller;
    private ShadowActivity.IntentForResult forResult;
    private Intent permissions;
    private AlertDialog dialog;
    private int toasts;
    private final Map<String, String> notifications = new HashMap<>();
    private final Map<File, Long> files = new HashMap<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The device: step sensors for the pilgrimage walk, the file saver's documents, a browser with
     * Custom Tabs, and a media engine that plays any https video.
     */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        for (int type : new int[] {Sensor.TYPE_STEP_DETECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_STEP_COUNTER}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
        ComponentName tabs = new ComponentName(browser.getPackageName(), "org.example.browser.Tabs");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs,
            new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        ScreenCapture.mediaEngine();
    }

    /** Lets the main looper, background threads and started services run for a moment. */
    public static void settle() {
        // Device time here moves only as the main looper is idled: each round adds 60 ms of it
        // while background threads get 40 ms of real time, so one settle moves the clock on by 360
        // ms, where on a device both kinds of time run together.
        for (int round = 0; round < 6; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            runServices();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the system does with started and stopped services. */
    @SuppressWarnings("unchecked")
    private static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            if (receiver != null) intent.putExtra("receiver", new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int code, Bundle data) {
                    out.accept("service result " + simple(name) + " " + code + " " + data);
                    receiver.send(code, data);
                }
            });
            out.accept("service start " + simple(name) + (intent.getAction() == null ? "" : " " + intent.getAction()));
            ServiceController<? extends Service> service = SERVICES.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    SERVICES.put(name, service);
                }
                // The start id counts up across every service this host starts, and the flags are
                // always 0, whereas Android numbers each service's starts from 1 on its own.
                service.withIntent(intent).startCommand(0, ++startIds);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stop(intent.getComponent().getClassName());
        for (String name : List.copyOf(SERVICES.keySet())) {
            if (shadowOf(SERVICES.get(name).get()).isStoppedBySelf()) stop(name);
        }
    }

    private static void stop(String name) {
        ServiceController<? extends Service> service = SERVICES.remove(name);
        if (service == null) return;
        out.accept("service stop " + simple(name));
        service.destroy();
    }

    private static String simple(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** The page's WebView, or with embedded the second one that ScriptureVideoBridge shows. */
    public static WebView webView(Activity activity, boolean embedded) {
        return find(activity.findViewById(android.R.id.content), embedded ? 1 : 0, new int[1]);
    }

    private static WebView find(View view, int index, int[] seen) {
        if (view instanceof WebView web && seen[0]++ == index) return web;
        if (view instanceof ViewGroup group) {
            for (int child = 0; child < group.getChildCount(); child++) {
                WebView found = find(group.getChildAt(child), index, seen);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the device and the app as a user does; what the host and the engine see goes to printer. */
    public static Host launch(java.util.function.Consumer<String> printer) {
        out = printer;
        EngineWebView.printer = printer::accept;
        SERVICES.clear();
        device();
        Host host = new Host();
        host.controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        out.accept("launched, overlay " + (host.overlay().getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        host.report();
        return host;
    }

    public ActivityController<MainActivity> controller() {
        return controller;
    }

    /** One command line, as typed to the start command. */
    public void send(String line) {
        try {
            command(line.strip().split(" ", 3));
        } catch (Exception failed) {
            out.accept("error " + failed);
        }
        report();
    }

    @Test
    public void run() throws Exception {
        GameServer server = Boolean.getBoolean("offline") ? null : new GameServer(null).start();
        if (server != null) System.out.println("game server at " + GameServer.origin());
        Host host = launch(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if ("quit".equals(line.strip())) break;
            host.send(line);
        }
        host.controller.pause().stop().destroy();
        if (server != null) server.close();
    }

    private View overlay() {
        return ((ViewGroup) webView(controller.get(), false).getParent()).getChildAt(2);
    }

    private void command(String[] word) throws Exception {
        MainActivity activity = controller.get();
        WebView web = webView(activity, false);
        String rest = word.length > 2 ? word[1] + " " + word[2] : word.length > 1 ? word[1] : "";
        switch (word[0]) {
            case "page" -> EngineWebView.post(web, word[1], word.length > 2 ? word[2] : "");
            case "bytes" -> EngineWebView.post(web, word[1], Files.readAllBytes(new File(word[2]).toPath()));
            case "embed" -> EngineWebView.post(webView(activity, true), word[1], word.length > 2 ? word[2] : "");
            case "js" -> {
                if (!EngineWebView.answer(rest)) out.accept("no script waits for a result");
            }
            case "link" -> EngineWebView.link(web, word[1]);
            case "download" -> shadowOf(web).getDownloadListener().onDownloadStart(word[1],
                web.getSettings().getUserAgentString(), "", word.length > 2 ? word[2] : "video/mp4", 0);
            case "camera" -> EngineWebView.camera(web);
            case "grant", "deny" -> answerPermissions(activity, "grant".equals(word[0]), rest);
            case "result" -> answerResult(activity, word);
            // The intent goes straight to the running activity's onNewIntent whatever its launch
            // mode, while Android would start a new instance for an activity that is neither
            // single-top nor single-task.
            case "intent" -> controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(word[1])));
            case "back" -> activity.getOnBackPressedDispatcher().onBackPressed();
            case "pause" -> controller.pause();
            case "resume" -> controller.resume();
            case "recreate" -> controller.recreate();
            case "dialog" -> dialog.getButton("POSITIVE".equals(word[1])
                ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            case "sensor" -> sensor(rest.split(" "));
            case "wait" -> {
                long until = SystemClock.uptimeMillis() + Long.parseLong(word[1]);
                while (SystemClock.uptimeMillis() < until) settle();
            }
            default -> out.accept("unknown command " + word[0]);
        }
        settle();
    }

    /** The system's permission dialog: grants the named (or all asked) permissions, or denies. */
    private void answerPermissions(MainActivity activity, boolean grant, String named) {
        if (permissions == null) {
            out.accept("no permission request is open");
            return;
        }
        String[] asked = permissions.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        List<String> chosen = named.isEmpty() ? Arrays.asList(asked) : Arrays.asList(named.split(" "));
        int[] results = new int[asked.length];
        for (int index = 0; index < asked.length; index++) {
            boolean granted = grant && chosen.contains(asked[index]);
            if (granted) shadowOf(activity.getApplication()).grantPermissions(asked[index]);
            results[index] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent answered = permissions;
        permissions = null;
        shadowOf(activity).receiveResult(answered, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The answer of the activity last started for a result: OK or CANCELED, with a URI. */
    private void answerResult(MainActivity activity, String[] word) {
        if (forResult == null) {
            out.accept("no activity waits to answer");
            return;
        }
        boolean ok = "OK".equals(word[1]);
        Intent data = word.length > 2 ? new Intent().setData(Uri.parse(word[2]))
            : ok ? ScreenCapture.consent(forResult.intent) : null;
        ShadowActivity.IntentForResult answered = forResult;
        forResult = null;
        shadowOf(activity).receiveResult(answered.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private static final Map<String, Integer> SENSORS = Map.of(
        "step_detector", Sensor.TYPE_STEP_DETECTOR,
        "accelerometer", Sensor.TYPE_ACCELEROMETER,
        "step_counter", Sensor.TYPE_STEP_COUNTER);

    /** sensor TYPE VALUE…: one event now from the device's sensor of that type. */
    private static void sensor(String... word) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(SENSORS.getOrDefault(word[0], Sensor.TYPE_STEP_DETECTOR));
        float[] values = new float[Math.max(1, word.length - 1)];
        for (int index = 1; index < word.length; index++) values[index - 1] = Float.parseFloat(word[index]);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Prints what changed on the device since the last command. */
    private void report() {
        MainActivity activity = controller.get();
        Context app = activity.getApplication();
        ShadowActivity.IntentForResult asked;
        List<Intent> answerable = new java.util.ArrayList<>();
        while ((asked = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (asked.requestCode < 0) continue;
            answerable.add(asked.intent);
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
                // The system's permission dialog, answered with grant or deny.
                permissions = asked.intent;
                out.accept("permission request " + asked.requestCode + " " + String.join(" ",
                    asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                continue;
            }
            forResult = asked;
            out.accept("activity for result " + asked.requestCode + " " + asked.intent.toUri(0));
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            Intent shown = started;
            if (answerable.stream().noneMatch(shown::filterEquals)) out.accept("activity " + started.toUri(0));
        }
        List<Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
        if (toasts < shown.size()) out.accept("toast " + ShadowToast.getTextOfLatestToast());
        toasts = shown.size();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            out.accept("dialog " + shadowOf(latest).getTitle() + " " + shadowOf(latest).getMessage()
                + " [" + latest.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + latest.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            String text = extras.getCharSequence("android.title") + " / " + extras.getCharSequence("android.text");
            if (!text.equals(notifications.put(posted.getId() + "", text))) out.accept("notification " + posted.getId() + " " + text);
        }
        Map<File, Long> now = new HashMap<>();
        for (File dir : new File[] {app.getFilesDir(), app.getCacheDir(), Documents.directory(app)}) list(dir, now);
        now.forEach((file, size) -> {
            if (!size.equals(files.get(file))) out.accept("file " + file + " " + size + " bytes");
        });
        files.keySet().stream().filter(file -> !now.containsKey(file)).forEach(file -> out.accept("file " + file + " deleted"));
        files.clear();
        files.putAll(now);
        out.accept("overlay " + (overlay().getVisibility() == View.VISIBLE ? "shown" : "hidden")
            + ", page " + webView(activity, false).getUrl());
    }

    private static void list(File dir, Map<File, Long> into) {
        File[] entries = dir.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (entry.isDirectory()) list(entry, into);
            else into.put(entry, entry.length());
        }
    }
}
