/*
 * Runs a foreground service that registers step detector, accelerometer and step counter sensors,
 * feeds their events into a PilgrimageStepTracker, and sends the step total, elapsed time and
 * route position to the ResultReceiver taken from the first start intent. That first start sets up
 * the notification, the route, the sensors and the wake lock, and later non-stop starts are
 * ignored while a receiver is held. A STOP action or a null intent records a stop time and asks
 * the sensors to flush. The service finishes once every active sensor reports its flush, or after
 * 1.2 s. finish and onDestroy both publish a final state, clear the receiver and release the
 * sensors and the wake lock.
 */
package com.teltalin.templewalk.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/// Keeps live pedometer data flowing to the receiver even after the app is backgrounded.
public final class PilgrimageStepService extends Service implements SensorEventListener2 {
    /**
     * Intent action that ends tracking; the notification's stop button sends it back to this
     * service.
     */
    static final String STOP = "com.teltalin.templewalk.STOP_PILGRIMAGE";
    static final String RECEIVER = "receiver";
    static final String POSITION = "position";
    /**
     * Read once in onStartCommand to build the route progress; a missing value defaults to -1.
     */
    static final String APPROACH_SEGMENTS = "approachSegments";
    static final String SEGMENT_LENGTHS = "segmentLengths";
    private static final String CHANNEL = "pilgrimage_steps";
    private static final int NOTIFICATION = 108;
    /**
     * A step whose sensor timestamp is at least this many ms older than now is counted as late.
     */
    private static final long LATE_STEP_MS = 400L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted after a flush request so the service still finishes if some sensor never calls
     * onFlushCompleted.
     */
    private final Runnable finishAfterFlush = () -> finish("stopped");
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel a pending refresh before a new
     * one is scheduled.
     */
    private final Runnable refreshNotification = this::updateNotification;
    private final List<Sensor> activeSensors = new ArrayList<>();
    private final PilgrimageStepTracker tracker = new PilgrimageStepTracker();
    private ResultReceiver receiver;
    private PilgrimageRouteProgress route;
    private SensorManager sensors;
    private PowerManager power;
    private PowerManager.WakeLock wakeLock;
    private long startedAt;
    /**
     * Elapsed-realtime nanoseconds of the stop request, 0 while running; events stamped after it
     * are dropped, and publish freezes elapsedMs at it.
     */
    private long stoppedAtNanos;
    /**
     * Stays 0 until the first refresh, and createNotification uses that 0 to decide whether to
     * create the channel.
     */
    private long lastNotificationAt;
    private long lastStepDelayMs;
    private int steps;
    private int screenOffSteps;
    private int lateSteps;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no receiver yet there is nothing to flush, so only this start id is stopped.
        if (intent == null || STOP.equals(intent.getAction())) {
            if (receiver == null) stopSelf(startId);
            else requestStop();
            return START_NOT_STICKY;
        }
        // A second start while tracking keeps the first receiver, route and sensors in place.
        if (receiver != null) return START_NOT_STICKY;
        receiver = intent.getParcelableExtra(RECEIVER);
        // Milliseconds on the elapsed-realtime clock; onSensorChanged compares it with event
        // timestamps divided by 1,000,000, treating both as the same clock.
        startedAt = SystemClock.elapsedRealtime();
        try {
            Notification notification = createNotification();
            // From API 34 the foreground type must be passed, and the health type is used here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(
                NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
            );
            else startForeground(NOTIFICATION, notification);
            route = new PilgrimageRouteProgress(
                intent.getIntExtra(APPROACH_SEGMENTS, -1),
                intent.getDoubleArrayExtra(SEGMENT_LENGTHS)
            );
            sensors = getSystemService(SensorManager.class);
            List<Sensor> desiredSensors = stepSensors(sensors);
            if (desiredSensors.isEmpty()) {
                finish("unsupported");
                return START_NOT_STICKY;
            }
            power = getSystemService(PowerManager.class);
            for (Sensor sensor : desiredSensors) {
                // Only one sensor per type is registered. stepSensors lists the preferred variant
                // first, so the fallback is tried only when the preferred one fails to register or
                // throws.
                if (activeSensors.stream().anyMatch(active -> active.getType() == sensor.getType())) continue;
                try {
                    // A max report latency of 0 asks for unbatched delivery, and the main-looper
                    // handler keeps every callback on the same thread as the handler's Runnables.
                    boolean registered = sensors.registerListener(
                        this,
                        sensor,
                        sensor.getType() == Sensor.TYPE_ACCELEROMETER
                            ? SensorManager.SENSOR_DELAY_GAME
                            : SensorManager.SENSOR_DELAY_FASTEST,
                        0,
                        handler
                    );
                    if (registered) activeSensors.add(sensor);
                } catch (SecurityException ignored) {
                }
            }
            // Sensors existed but none could be registered.
            if (activeSensors.isEmpty()) {
                finish("failed");
                return START_NOT_STICKY;
            }
            wakeLock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "TempleWalk:PilgrimageSteps"
            );
            // Not reference counted, so one release frees the lock no matter how many acquire
            // calls came before.
            wakeLock.setReferenceCounted(false);
            // The lock is held indefinitely only when some active sensor is non-wake-up, since
            // those alone cannot wake the CPU.
            if (activeSensors.stream().anyMatch(sensor -> !sensor.isWakeUpSensor())) wakeLock.acquire();
            publish("started", false);
            return START_NOT_STICKY;
        } catch (RuntimeException ignored) {
            finish("failed");
        }
        return START_NOT_STICKY;
    }

    /// Keep motion delivery battery-bounded. Android's wakeup accelerometer remains
    /// the screen-off fallback after the non-wakeup sensor is suspended outside an app.
    static List<Sensor> stepSensors(SensorManager manager) {
        // Returns the sensors in the order detector, accelerometer, counter, each with its
        // preferred variant first, which is the order onStartCommand's de-duplication relies on.
        List<Sensor> result = new ArrayList<>();
        for (int type : new int[]{
            Sensor.TYPE_STEP_DETECTOR,
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_STEP_COUNTER
        }) {
            // Only the step detector prefers its wake-up variant; the accelerometer and the
            // counter prefer non-wake-up and keep wake-up as the fallback.
            boolean wakeup = type == Sensor.TYPE_STEP_DETECTOR;
            Sensor primary = manager.getDefaultSensor(type, wakeup);
            Sensor fallback = manager.getDefaultSensor(type, !wakeup);
            if (primary != null) result.add(primary);
            if (fallback != null) result.add(fallback);
        }
        return result;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (receiver == null) return;
        // After a stop request, events stamped before the stop, such as those delivered by the
        // flush, still count.
        if (stoppedAtNanos != 0 && event.timestamp > stoppedAtNanos) return;
        int before = steps;
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            long timestampMs = event.timestamp / 1_000_000L;
            // A counter event from before the start is still passed on while no steps are counted,
            // so it seeds the tracker's baseline. For example, a first reading of 5000 sets the
            // baseline and adds 0 steps.
            if (timestampMs < startedAt && steps > 0) return;
            tracker.onCounter((int) event.values[0], event.timestamp);
        }
        else {
            // Detector and accelerometer events older than the start are ignored completely.
            if (event.timestamp / 1_000_000L < startedAt) return;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                tracker.onAcceleration(
                    event.values[0],
                    event.values[1],
                    event.values[2],
                    event.timestamp
                );
            } else if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                tracker.onFootfall(event.timestamp);
            }
        }
        steps = tracker.steps();
        // Nothing is published or refreshed when the combined total did not move.
        if (steps == before) return;

        int increment = steps - before;
        boolean interactive = power.isInteractive();
        // Delivery delay clamped at 0. For example, an event 600 ms old gives 600, which is at
        // least 400, so the step is late.
        lastStepDelayMs = Math.max(
            0,
            (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000L
        );
        // A jump of more than one step, for example 10 to 13 (an increment of 3), is also treated
        // as late delivery.
        boolean late = lastStepDelayMs >= LATE_STEP_MS || increment > 1;
        if (!interactive) screenOffSteps += increment;
        // With the screen off and no indefinite lock held, a 2.5 s timed lock is taken.
        if (!interactive && !wakeLock.isHeld()) wakeLock.acquire(2500L);
        if (late) lateSteps += increment;
        route.update(steps);
        // Steps delivered by the stop flush still update the count and the route but are not
        // published here; the final finish publish carries them.
        if (stoppedAtNanos == 0) {
            publish("steps", !interactive || late);
            // Limits notification refreshes to about one per second. If the last refresh was at
            // 10000 ms and now is 10300, the delay is 700; once 1000 ms or more have passed, it is
            // 0.
            handler.removeCallbacks(refreshNotification);
            handler.postDelayed(
                refreshNotification,
                Math.max(0, 1000 - (SystemClock.elapsedRealtime() - lastNotificationAt))
            );
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void updateNotification() {
        lastNotificationAt = SystemClock.elapsedRealtime();
        getSystemService(NotificationManager.class).notify(NOTIFICATION, createNotification());
    }

    private void requestStop() {
        // Repeated stop requests are ignored once a stop time is set.
        if (stoppedAtNanos != 0) return;
        stoppedAtNanos = SystemClock.elapsedRealtimeNanos();
        // If the flush request is accepted, the service waits for onFlushCompleted from each
        // sensor, with 1.2 s as the fallback; otherwise it finishes at once.
        if (!activeSensors.isEmpty() && sensors.flush(this)) {
            handler.postDelayed(finishAfterFlush, 1_200L);
            return;
        }
        finish("stopped");
    }

    @Override
    public void onFlushCompleted(Sensor sensor) {
        // Each flushed sensor is removed from activeSensors, and the last one to report triggers
        // finish. Completions before a stop, or from sensors not in the list, change nothing.
        if (stoppedAtNanos == 0 || !activeSensors.remove(sensor) || !activeSensors.isEmpty()) return;
        finish("stopped");
    }

    private void publish(String state, boolean catchUp) {
        if (receiver == null) return;
        // Once stopping, elapsed time is measured up to the stop request, not to the moment of
        // publishing.
        long now = stoppedAtNanos == 0 ? SystemClock.elapsedRealtime() : stoppedAtNanos / 1_000_000L;
        Bundle result = new Bundle();
        result.putString("state", state);
        result.putInt("steps", steps);
        result.putLong("elapsedMs", now - startedAt);
        result.putBoolean("catchUp", catchUp);
        // route is null when setup failed before the route was built, and then no position bundle
        // is sent.
        if (route != null) {
            Bundle position = new Bundle();
            position.putInt("segment", route.segment());
            position.putDouble("fraction", route.fraction());
            position.putInt("circuits", route.circuits());
            result.putBundle(POSITION, position);
        }
        receiver.send(0, result);
    }

    private Notification createNotification() {
        // The channel is created only while lastNotificationAt is 0. updateNotification sets it
        // before calling this method, so only the first notification does this.
        if (lastNotificationAt == 0) getSystemService(NotificationManager.class)
            .createNotificationChannel(
                new NotificationChannel(CHANNEL, "行香计步", NotificationManager.IMPORTANCE_LOW)
            );
        Notification.Builder builder = new Notification.Builder(this, CHANNEL);
        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE
        );
        // Starts this service with the STOP action, which onStartCommand routes to requestStop.
        PendingIntent stop = PendingIntent.getService(
            this,
            0,
            new Intent(this, PilgrimageStepService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE
        );
        return builder
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setContentTitle("正在行香")
            .setContentText("已走 " + steps + " 步 · 已绕 " +
                (route == null ? 0 : route.circuits()) + " 圈")
            .setContentIntent(intent)
            .addAction(new Notification.Action.Builder(null, "结束行香", stop).build())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build();
    }

    private void releaseSensors() {
        // Cancels the pending flush timeout and notification refresh so neither runs after
        // teardown.
        handler.removeCallbacks(finishAfterFlush);
        handler.removeCallbacks(refreshNotification);
        // sensors is null when setup failed before the SensorManager lookup.
        if (sensors != null) sensors.unregisterListener(this);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    private void finish(String state) {
        // Publishes before clearing the receiver. The cleared receiver turns later publish calls
        // and sensor events into no-ops, so the final state is sent once.
        publish(state, true);
        receiver = null;
        releaseSensors();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Sends "stopped" only if the service is destroyed while a receiver is still held, that
        // is, without finish having run.
        publish("stopped", true);
        receiver = null;
        releaseSensors();
        super.onDestroy();
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Prints nothing until setup has built the route.
        if (route == null) return;
        writer.println("steps=" + steps +
            " screenOffSteps=" + screenOffSteps +
            " circuits=" + route.circuits());
        writer.println("segment=" + route.segment() +
            " fraction=" + route.fraction());
        // During a stop, sensors whose flush has completed have already left this list.
        for (Sensor sensor : activeSensors) writer.println(
            "sensor=" + sensor.getStringType() +
                " wakeUp=" + sensor.isWakeUpSensor()
        );
        writer.println(tracker.diagnostics());
        writer.println("lateSteps=" + lateSteps +
            " lastStepDelayMs=" + lastStepDelayMs);
    }
}
