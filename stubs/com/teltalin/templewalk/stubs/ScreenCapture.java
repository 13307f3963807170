/*
 * Stand-in for the device's screen capture and media engine (not a real one), for the screen
 * recording job under Robolectric. consent() is the system's screen-capture consent answer: an
 * Intent holding a media projection binder, as MediaProjectionManager.getMediaProjection reads it.
 * Encoder stands in for the video encoder behind MediaRecorder: it writes an MPEG-4 file (ftyp and
 * mdat boxes, one sample slot per frame time recorded) on stop. Player stands in for VideoView's
 * decoder: a file that starts with an ftyp box is prepared, anything else is an error. mediaEngine
 * stands in for MediaPlayer's streaming decoder, Texture for the renderer that gives a TextureView
 * its surface.
 */
package com.teltalin.templewalk.stubs;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.TextureView;
import android.widget.VideoView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

public final class ScreenCapture {
    private static final int FTYP = 0x66747970;
    private static final int MDAT = 0x6d646174;

    private ScreenCapture() {}

    /** The consent answer for a screen-capture request, or null for any other request. */
    public static Intent consent(Intent request) {
        if (request == null || request.getComponent() == null
            || !request.getComponent().getClassName().contains("MediaProjectionPermission")) return null;
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection());
        return data;
    }

    /** The media engine behind MediaPlayer: any https video plays, for one minute. */
    static void mediaEngine() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field path = DataSource.class.getDeclaredField("dataSource");
                path.setAccessible(true);
                return ((String) path.get(source)).startsWith("https://") ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null;
            } catch (ReflectiveOperationException failed) {
                throw new IllegalStateException(failed);
            }
        });
    }

    /** One granted projection; stop tells its callback, as the system does. */
    static final class Projection extends Binder implements IMediaProjection {
        private IMediaProjectionCallback callback;
        private int taskId = -1;
        private android.app.ActivityOptions.LaunchCookie cookie;

        Projection() {
            attachInterface(this, IMediaProjection.Stub.DESCRIPTOR);
        }

        @Override public android.os.IBinder asBinder() { return this; }
        @Override public void start(IMediaProjectionCallback started) { callback = started; }
        @Override public void stop() throws RemoteException {
            IMediaProjectionCallback stopped = callback;
            callback = null;
            if (stopped != null) stopped.onStop();
        }
        @Override public boolean canProjectAudio() { return true; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback registered) { callback = registered; }
        @Override public void unregisterCallback(IMediaProjectionCallback unregistered) {
            if (callback == unregistered) callback = null;
        }
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return cookie; }
        @Override public int getTaskId() { return taskId; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie set) { cookie = set; }
        @Override public void setTaskId(int set) { taskId = set; }
        @Override public boolean isValid() { return callback != null; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }

    @Implements(MediaRecorder.class)
    public static class Encoder extends ShadowMediaRecorder {
        @RealObject private MediaRecorder recorder;
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            int frames = (int) Math.max(1, (SystemClock.uptimeMillis() - started) * getVideoFrameRate() / 1000);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(output()))) {
                out.writeInt(16);
                out.writeInt(FTYP);
                out.writeBytes("mp42");
                out.writeInt(0);
                out.writeInt(8 + frames);
                out.writeInt(MDAT);
                out.write(new byte[frames]);
            } catch (IOException | ReflectiveOperationException failed) {
                throw new IllegalStateException(failed);
            }
        }

        /** The file given to setOutputFile(File), which the real MediaRecorder keeps itself. */
        private File output() throws ReflectiveOperationException {
            if (getOutputPath() != null) return new File(getOutputPath());
            Field file = MediaRecorder.class.getDeclaredField("mFile");
            file.setAccessible(true);
            return (File) file.get(recorder);
        }
    }

    @Implements(VideoView.class)
    public static class Player extends ShadowVideoView {
        @RealObject private VideoView view;

        @Implementation
        @Override
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
            boolean movie;
            try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
                in.readInt();
                movie = in.readInt() == FTYP;
            } catch (IOException unreadable) {
                movie = false;
            }
            boolean prepared = movie;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (prepared && getOnPreparedListener() != null) {
                    getOnPreparedListener().onPrepared(new MediaPlayer());
                } else if (!prepared && getOnErrorListener() != null) {
                    getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    /** The renderer behind TextureView: a laid-out view gets its SurfaceTexture, as drawing gives it. */
    @Implements(TextureView.class)
    public static class Texture extends ShadowView {
        @RealObject private TextureView view;
        private SurfaceTexture texture;

        @Implementation
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener == null || width == 0 || height == 0) return;
            if (texture != null) {
                listener.onSurfaceTextureSizeChanged(texture, width, height);
                return;
            }
            texture = new SurfaceTexture(0);
            listener.onSurfaceTextureAvailable(texture, width, height);
        }
    }
}
