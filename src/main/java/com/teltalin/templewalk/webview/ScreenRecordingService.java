/*
 * Runs a foreground service that records the screen for ScreenRecordingBridge. A start with the
 * consent Intent ("permission") and a ResultReceiver ("receiver") goes foreground, turns the
 * consent into a MediaProjection, mirrors the screen through a VirtualDisplay onto a MediaRecorder
 * surface writing MPEG-4, and captures playback audio beside it with PlaybackAudioRecording. The
 * receiver gets 1 once capture runs, then 2 with "path" and "audible" once the finished file is
 * ready, with the audio muxed in when a track was written; any other code means failed. A start
 * with action "stop", or the projection being stopped by the system, finishes the file; a plain
 * stopService releases everything and deletes the partial files without a result.
 */
package com.teltalin.templewalk.webview;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class ScreenRecordingService extends Service {
    static final String STOP = "stop";
    private static final String CHANNEL = "screen_recording";
    private static final int NOTIFICATION = 109;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The system ending the projection (e.g. from the status bar) finishes like "stop".
     */
    private final MediaProjection.Callback projectionStopped = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            finish();
        }
    };
    /**
     * Non-null only while a recording runs; a second start is refused while it is held.
     */
    private ResultReceiver receiver;
    private MediaProjection projection;
    private VirtualDisplay display;
    private MediaRecorder recorder;
    private PlaybackAudioRecording audio;
    private File video;
    private File sound;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            if (receiver == null) stopSelf(startId);
            else finish();
            return START_NOT_STICKY;
        }
        Intent consent = intent == null ? null : intent.getParcelableExtra("permission");
        ResultReceiver target = intent == null ? null : intent.getParcelableExtra("receiver");
        // A second start, or one without its extras, fails on its own receiver and leaves any
        // running recording alone.
        if (receiver != null || consent == null || target == null) {
            if (target != null) target.send(0, null);
            if (receiver == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        receiver = target;
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "录屏", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("正在录屏")
                .setOngoing(true)
                .build();
            // The projection may only be taken once the service runs in the foreground; from API
            // 34 with the media projection type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(
                NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            );
            else startForeground(NOTIFICATION, notification);
            projection = getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, consent);
            if (projection == null) throw new IllegalStateException("No media projection");
            projection.registerCallback(projectionStopped, handler);

            // Encoders want even sizes.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels & ~1;
            int height = metrics.heightPixels & ~1;
            long now = System.currentTimeMillis();
            video = new File(getCacheDir(), "screen-" + now + ".mp4");
            sound = new File(getCacheDir(), "screen-" + now + ".m4a");
            recorder = new MediaRecorder(this);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(6_000_000);
            recorder.setOutputFile(video);
            recorder.prepare();
            display = projection.createVirtualDisplay("TempleScreenRecording", width, height,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, handler);
            recorder.start();
            audio = new PlaybackAudioRecording(this, projection, sound);
            try {
                audio.start();
            } catch (IOException | RuntimeException silent) {
                // No microphone permission or capture refused: the recording stays silent.
                Log.w("TempleScreenRecording", "Recording without playback audio", silent);
                audio = null;
            }
            target.send(1, null);
        } catch (IOException | RuntimeException failed) {
            Log.w("TempleScreenRecording", "Could not start screen recording", failed);
            receiver = null;
            release(null);
            target.send(0, null);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Ends capture and sends the finished file, or a failure, to the receiver, once.
     */
    private void finish() {
        ResultReceiver target = receiver;
        if (target == null) return;
        receiver = null;
        boolean audible = false;
        File movie = null;
        try {
            if (audio != null) audible = audio.stop();
            recorder.stop();
            movie = audio != null && audio.hasTrack() ? mux() : video;
        } catch (IOException | InterruptedException | RuntimeException failed) {
            Log.w("TempleScreenRecording", "Could not finish screen recording", failed);
        }
        release(movie);
        if (movie != null && movie.length() > 0) {
            Bundle result = new Bundle();
            result.putString("path", movie.getAbsolutePath());
            result.putBoolean("audible", audible);
            target.send(2, result);
        } else {
            if (movie != null) movie.delete();
            target.send(0, null);
        }
        stopSelf();
    }

    /**
     * Copies the video track and the playback audio track into one MPEG-4 file.
     */
    private File mux() throws IOException {
        File movie = new File(getCacheDir(), video.getName().replace(".mp4", "-mixed.mp4"));
        MediaMuxer muxer = new MediaMuxer(movie.getAbsolutePath(),
            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaExtractor[] sources = {new MediaExtractor(), new MediaExtractor()};
        try {
            sources[0].setDataSource(video.getAbsolutePath());
            sources[1].setDataSource(sound.getAbsolutePath());
            int[] tracks = new int[sources.length];
            for (int index = 0; index < sources.length; index++) {
                sources[index].selectTrack(0);
                tracks[index] = muxer.addTrack(sources[index].getTrackFormat(0));
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int index = 0; index < sources.length; index++) {
                MediaExtractor source = sources[index];
                int size;
                while ((size = source.readSampleData(buffer, 0)) >= 0) {
                    // Extractor sync samples carry the same bit as codec key frames.
                    info.set(0, size, source.getSampleTime(), source.getSampleFlags());
                    muxer.writeSampleData(tracks[index], buffer, info);
                    source.advance();
                }
            }
            muxer.stop();
            return movie;
        } catch (IOException | RuntimeException failed) {
            movie.delete();
            throw failed;
        } finally {
            for (MediaExtractor source : sources) source.release();
            muxer.release();
        }
    }

    /**
     * Frees the recorder, display and projection and deletes every file but the kept one.
     */
    private void release(File keep) {
        if (audio != null) {
            try {
                audio.stop();
            } catch (InterruptedException ignored) {
            }
            audio = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        if (projection != null) {
            projection.unregisterCallback(projectionStopped);
            projection.stop();
            projection = null;
        }
        for (File file : new File[] {video, sound}) {
            if (file != null && !file.equals(keep)) file.delete();
        }
        video = sound = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public void onDestroy() {
        // Stopped without "stop": nothing is sent, and the partial files go.
        receiver = null;
        release(null);
        super.onDestroy();
    }
}
