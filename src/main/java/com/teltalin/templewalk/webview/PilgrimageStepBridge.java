/*
 * Connects the page's step-counted walk to the foreground PilgrimageStepService. The page posts
 * start, stop, sync and frameReady actions through "TemplePilgrimageSteps". start checks the
 * route, the step sensors and the permissions, then launches the service with a ResultReceiver
 * whose results update the state and are posted back to the page as id-tagged progress. While the
 * app is hidden or the resume cover is up, results also reach the multiplayer bridge as positions
 * interpolated along the route points. On resume the cover hides the WebView until the page
 * reports drawing the frame numbered resumeFrame, or for two seconds at most.
 */
package com.teltalin.templewalk.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PilgrimageStepBridge {
    /**
     * Request code that onPermissionResult matches against.
     */
    private static final int PERMISSIONS = 43;
    private static final long RESUME_TIMEOUT_MS = 2000;

    private final Activity activity;
    private final WebView view;
    private final View resumeCover;
    private final MultiplayerSocketBridge multiplayer;
    /**
     * One runnable instance, so removeCallbacks can cancel the resume timeout.
     */
    private final Runnable clearResumeCover = this::clearResumeCover;
    private JavaScriptReplyProxy page;
    private int sessionId;
    private boolean resumed;
    private boolean permissionPending;
    private boolean serviceStarted;
    /**
     * Null before the first result; "started" and "steps" mean running, and any other value counts
     * as finished.
     */
    private String state;
    private int steps;
    private long elapsedMs;
    /**
     * Clock time of the last update, used by send to advance elapsedMs while running.
     */
    private long updatedAt;
    private int approachSegments;
    private double[] segmentLengths;
    /**
     * Points hold one more entry than the segments, since segment i runs from point i to point
     * i+1; null disables native position publishing.
     */
    private double[] routeX;
    private double[] routeY;
    /**
     * Totals from the page's ledger, added to this session's counts before they go to multiplayer.
     */
    private int previousSteps;
    private int previousCircuits;
    /**
     * Service-supplied "segment", "fraction" and "circuits" for the latest result.
     */
    private Bundle position;
    /**
     * Nonzero while the cover waits for that frame; resumeSequence gives each pause a new number.
     */
    private int resumeFrame;
    private int resumeSequence;

    PilgrimageStepBridge(Activity activity, WebView view, View resumeCover,
                         String serverOrigin, MultiplayerSocketBridge multiplayer) {
        this.activity = activity;
        this.view = view;
        this.resumeCover = resumeCover;
        this.multiplayer = multiplayer;
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(view, "TemplePilgrimageSteps",
                Collections.singleton(serverOrigin), (web, message, origin, main, reply) -> {
                    if (!main) return;
                    try {
                        JSONObject event = new JSONObject(message.getData());
                        int nextId = event.optInt("id");
                        if (nextId <= 0) return;
                        String action = event.optString("action");
                        // A new start is taken only while visible and with no running session;
                        // other actions must carry the current session id.
                        if ("start".equals(action) && resumed
                                && (page == null || isFinished())) {
                            start(reply, nextId, event.optJSONObject("route"),
                                    event.optJSONObject("totals"));
                        } else if (nextId == sessionId && "stop".equals(action)) {
                            stop();
                        } else if (nextId == sessionId && "sync".equals(action)) {
                            send(true);
                        } else if (nextId == sessionId && "frameReady".equals(action)) {
                            revealResumedFrame(event.optInt("resumeFrame"));
                        }
                    } catch (JSONException | IllegalStateException ignored) {
                    }
                });
    }

    /**
     * Resets progress for the new id. The count and index checks match the PilgrimageRouteProgress
     * constructor; lengths are copied as given.
     */
    private void start(JavaScriptReplyProxy reply, int nextId, JSONObject route,
                       JSONObject ledger) {
        page = reply;
        sessionId = nextId;
        steps = 0;
        elapsedMs = 0;
        state = null;
        position = null;
        JSONArray lengths = route == null ? null : route.optJSONArray("lengths");
        approachSegments = route == null ? -1 : route.optInt("approachSegments", -1);
        if (lengths == null || lengths.length() > 128
                || approachSegments < 0 || approachSegments >= lengths.length()) {
            update("failed", 0, 0);
            return;
        }
        segmentLengths = new double[lengths.length()];
        for (int index = 0; index < segmentLengths.length; index++) {
            segmentLengths[index] = lengths.optDouble(index);
        }
        readRoutePoints(route.optJSONArray("points"));
        // Negative ledger totals are clamped to 0.
        previousSteps = ledger == null ? 0 : Math.max(0, ledger.optInt("steps"));
        previousCircuits = ledger == null ? 0 : Math.max(0, ledger.optInt("circuits"));
        // With no step sensor the session ends as "unsupported" before any permission prompt.
        if (PilgrimageStepService.stepSensors(
                activity.getSystemService(SensorManager.class)).isEmpty()) {
            update("unsupported", 0, 0);
            return;
        }
        List<String> permissions = new ArrayList<>();
        if (!hasStepPermission()) permissions.add(android.Manifest.permission.ACTIVITY_RECOGNITION);
        // The notification permission is only asked for once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !activity.getPreferences(Activity.MODE_PRIVATE)
                .getBoolean("askedPilgrimageNotifications", false)) {
            // The flag is written when the prompt is requested, so declining still counts as
            // asked.
            permissions.add(android.Manifest.permission.POST_NOTIFICATIONS);
            activity.getPreferences(Activity.MODE_PRIVATE).edit()
                    .putBoolean("askedPilgrimageNotifications", true).apply();
        }
        if (permissions.isEmpty()) {
            startService();
        } else {
            // Makes startService, for example from setResumed during the dialog, wait for
            // onPermissionResult.
            permissionPending = true;
            activity.requestPermissions(permissions.toArray(new String[0]), PERMISSIONS);
        }
    }

    /**
     * Both arrays stay null unless every point is present and finite, so a partly parsed route is
     * never kept.
     */
    private void readRoutePoints(JSONArray points) {
        routeX = null;
        routeY = null;
        if (points == null || points.length() != segmentLengths.length + 1) return;
        double[] nextX = new double[points.length()];
        double[] nextY = new double[points.length()];
        for (int index = 0; index < points.length(); index++) {
            JSONObject point = points.optJSONObject(index);
            if (point == null) return;
            nextX[index] = point.optDouble("x");
            nextY[index] = point.optDouble("y");
            if (!Double.isFinite(nextX[index]) || !Double.isFinite(nextY[index])) return;
        }
        routeX = nextX;
        routeY = nextY;
    }

    /**
     * Returns false for other request codes. Only the step permission decides; a declined
     * notification prompt still starts the service, and startService returns early if the session
     * is gone or finished.
     */
    boolean onPermissionResult(int requestCode) {
        if (requestCode != PERMISSIONS) return false;
        permissionPending = false;
        if (page != null && !isFinished() && !hasStepPermission()) update("denied", 0, 0);
        else startService();
        return true;
    }

    /**
     * Pausing with a running service shows the cover and assigns a new frame number. Resuming arms
     * the timeout, starts a service held back while hidden, and sends a catch-up that carries
     * resumeFrame.
     */
    void setResumed(boolean next) {
        resumed = next;
        if (!next) {
            resumeCover.removeCallbacks(clearResumeCover);
            if (serviceStarted) {
                resumeFrame = ++resumeSequence;
                resumeCover.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (resumeFrame != 0) {
            resumeCover.postDelayed(clearResumeCover, RESUME_TIMEOUT_MS);
        }
        startService();
        send(true);
    }

    /**
     * Stale or zero frame numbers are ignored; the callback uses the frame as its request id and
     * hides the cover only if that frame is still the one awaited.
     */
    private void revealResumedFrame(int frame) {
        if (!resumed || frame == 0 || frame != resumeFrame) return;
        view.postVisualStateCallback(frame, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long completedFrame) {
                if (resumed && completedFrame == resumeFrame) clearResumeCover();
            }
        });
    }

    /**
     * Also lets the multiplayer bridge take the page's own state again.
     */
    private void clearResumeCover() {
        resumeCover.removeCallbacks(clearResumeCover);
        resumeFrame = 0;
        resumeCover.setVisibility(View.GONE);
        multiplayer.finishWalkFrame();
    }

    /**
     * Below API 29 the activity-recognition permission is not requested at run time.
     */
    private boolean hasStepPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || activity.checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Skipped while no session, a pending permission, a running or finished service, or a hidden
     * page. The receiver captures page and id so results from an earlier session are dropped.
     */
    private void startService() {
        if (page == null || permissionPending || serviceStarted || isFinished() || !resumed) return;
        int expected = sessionId;
        JavaScriptReplyProxy currentPage = page;
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                if (page != currentPage || sessionId != expected) return;
                position = data.getBundle(PilgrimageStepService.POSITION);
                String nextState = data.getString("state");
                int nextSteps = data.getInt("steps");
                boolean walkingNow = "started".equals(nextState)
                        || "steps".equals(nextState);
                multiplayer.setWalking(walkingNow);
                // While the page is hidden or covered, the walk position goes out natively.
                if ((!resumed || resumeFrame != 0)
                        && (nextSteps > steps
                        || !walkingNow)) {
                    publishWalkPosition(nextSteps,
                            walkingNow && nextSteps > steps);
                }
                update(nextState, nextSteps, data.getLong("elapsedMs"),
                        data.getBoolean("catchUp"));
            }
        };
        Intent intent = new Intent(activity, PilgrimageStepService.class)
                .putExtra(PilgrimageStepService.RECEIVER, receiver)
                .putExtra(PilgrimageStepService.APPROACH_SEGMENTS, approachSegments)
                .putExtra(PilgrimageStepService.SEGMENT_LENGTHS, segmentLengths);
        try {
            // If the platform refuses the start, the session ends as "failed"; serviceStarted is
            // set only on success.
            activity.startForegroundService(intent);
            serviceStarted = true;
        } catch (RuntimeException ignored) {
            update("failed", 0, 0);
        }
    }

    /**
     * Interpolates within the service's segment. Example: points (0,0) to (2,0), fraction 0.25
     * gives x 0.5, y 0, dir 1 and heading atan2(2,0) = π/2. A horizontal step of 0.08 or less
     * gives dir 0, which keeps the previous dir.
     */
    private void publishWalkPosition(int rawSteps, boolean catchUp) {
        if (position == null || routeX == null) return;
        int segment = position.getInt("segment");
        if (segment < 0 || segment >= routeX.length - 1) return;
        double fraction = position.getDouble("fraction");
        double deltaX = routeX[segment + 1] - routeX[segment];
        double deltaY = routeY[segment + 1] - routeY[segment];
        int dir = Math.abs(deltaX) > 0.08 ? deltaX > 0 ? 1 : -1 : 0;
        // Sums are taken in long and capped at Integer.MAX_VALUE.
        int totalSteps = (int) Math.min(Integer.MAX_VALUE,
                (long) previousSteps + rawSteps);
        int totalCircuits = (int) Math.min(Integer.MAX_VALUE,
                (long) previousCircuits + position.getInt("circuits"));
        multiplayer.updateWalkPosition(routeX[segment] + deltaX * fraction,
                routeY[segment] + deltaY * fraction,
                Math.atan2(deltaX, deltaY), dir, totalSteps,
                totalCircuits, catchUp);
    }

    /**
     * A running service is asked to stop through its action intent, falling back to stopService if
     * that throws; a finished session resends its final state; one never started ends locally as
     * "stopped".
     */
    private void stop() {
        if (serviceStarted && !isFinished()) {
            try {
                activity.startService(new Intent(activity, PilgrimageStepService.class)
                        .setAction(PilgrimageStepService.STOP));
            } catch (RuntimeException ignored) {
                activity.stopService(new Intent(activity, PilgrimageStepService.class));
            }
        } else if (isFinished()) {
            send(true);
        } else {
            update("stopped", 0, 0);
        }
    }

    private boolean isFinished() {
        return state != null && !"started".equals(state) && !"steps".equals(state);
    }

    private void update(String nextState, int nextSteps, long milliseconds) {
        update(nextState, nextSteps, milliseconds, false);
    }

    /**
     * A finished state clears serviceStarted, so a later start can launch the service again.
     */
    private void update(String nextState, int nextSteps, long milliseconds, boolean catchUp) {
        state = nextState;
        steps = nextSteps;
        elapsedMs = milliseconds;
        updatedAt = SystemClock.elapsedRealtime();
        if (isFinished()) serviceStarted = false;
        send(catchUp);
    }

    /**
     * Only posts while visible. Example: running with elapsedMs 60000 updated 1500 ms ago reports
     * 61500; a finished walk reports the stored value.
     */
    private void send(boolean catchUp) {
        if (!resumed || page == null || state == null) return;
        long progressElapsedMs = isFinished()
                ? elapsedMs
                : elapsedMs + SystemClock.elapsedRealtime() - updatedAt;
        try {
            JSONObject event = new JSONObject()
                    .put("id", sessionId)
                    .put("state", state)
                    .put("steps", steps)
                    .put("elapsedMs", progressElapsedMs)
                    .put("catchUp", catchUp);
            // Only a catch-up carries the frame number that the page must echo back in frameReady.
            if (catchUp && resumeFrame != 0) {
                event.put("resumeFrame", resumeFrame);
            }
            if (position != null) {
                event.put("position", new JSONObject()
                        .put("segment", position.getInt("segment"))
                        .put("fraction", position.getDouble("fraction"))
                        .put("circuits", position.getInt("circuits")));
            }
            page.postMessage(event.toString());
        } catch (JSONException | IllegalStateException ignored) {
        }
    }

    /**
     * Ends the session and hides the cover; stopService is called only if a start succeeded.
     */
    void cancel() {
        clearResumeCover();
        multiplayer.setWalking(false);
        page = null;
        if (serviceStarted) activity.stopService(new Intent(activity, PilgrimageStepService.class));
        serviceStarted = false;
    }
}
