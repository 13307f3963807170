/*
 * Plays a recorded movie file in a non-cancelable dialog and lets the user discard it or copy it
 * into the shared video gallery, reporting the outcome through Result. show builds the dialog
 * once, and later calls only mark it active; pause and close stop playback; save copies the file
 * on a background thread. The flags saving, closed and active coordinate these so the file is
 * deleted only when no save is still reading it.
 */
package com.teltalin.templewalk.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

final class RecordingPreview {

  /**
   * Receives "discarded" with a null payload, or "saved" with fileName and audible.
   */
  interface Result {
    void finish(String state, Bundle payload);
  }

  private final Activity activity;
  private final File movie;
  private final boolean audible;
  private final Result result;
  private VideoView video;
  private TextView status;
  private MediaController controls;
  private AlertDialog dialog;
  /**
   * True while the export thread runs; keeps close from deleting the file being copied.
   */
  private boolean saving;
  /**
   * Set by close; tells the prepared and save callbacks the dialog is gone.
   */
  private boolean closed;
  /**
   * Whether the host is visible; a prepared video auto-starts only while true.
   */
  private boolean active;

  RecordingPreview(Activity activity, File movie, boolean audible, Result result) {
    this.activity = activity;
    this.movie = movie;
    this.audible = audible;
    this.result = result;
  }

  void show() {
    active = true;
    if (dialog != null) return;

    final LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    final FrameLayout videoBox = new FrameLayout(activity);
    videoBox.setBackgroundColor(Color.BLACK);
    // The video takes half the display height.
    final int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.5f);
    body.addView(videoBox, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, height));
    video = new VideoView(activity);
    videoBox.addView(video, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    // 16 dp in pixels, for example 44 at density 2.75; vertical padding is half that.
    final int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
    status = new TextView(activity);
    status.setPadding(padding, padding / 2, padding, padding / 2);
    status.setText(audible ? "点视频可显示播放控制" : "未录到设备声音，仍可保存画面");
    body.addView(status);

    dialog = new AlertDialog.Builder(activity)
        .setTitle("预览本次录像")
        .setView(body)
        .setCancelable(false)
        .setNegativeButton("丢弃", (ignored, which) -> {
          close();
          result.finish("discarded", null);
        })
        .setPositiveButton("保存到相册", null)
        .show();
    // Disabled until the video is prepared, so an unplayable file cannot be saved.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    // Replacing the listener after show keeps the dialog open on click, which the builder's own
    // listener would dismiss; save needs it open to show progress.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> save());

    controls = new MediaController(activity);
    video.setMediaController(controls);
    video.setOnPreparedListener(ignored -> {
      if (closed) return;
      // Stays disabled if a save began before preparation finished.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!saving);
      if (active) video.start();
    });
    video.setOnErrorListener((ignored, what, extra) -> {
      controls.hide();
      status.setText("无法播放本次录像");
      // Discard remains the only choice for a file that cannot play.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      return true;
    });
    // Once prepared, playback starts only while the preview is active.
    video.setVideoPath(movie.getAbsolutePath());
  }

  void pause() {
    active = false;
    if (controls != null) controls.hide();
    if (video != null) video.pause();
  }

  void close() {
    closed = true;
    if (controls != null) controls.hide();
    if (video != null) video.stopPlayback();
    if (dialog != null) dialog.dismiss();
    // During a save the export thread deletes the file when it finishes; after a successful save
    // close runs with saving false and removes the local copy.
    if (!saving) movie.delete();
  }

  private void save() {
    saving = true;
    // Clears active so a late prepare does not restart playback.
    pause();
    setButtonsEnabled(false);
    status.setText("正在保存到相册…");
    final ContentResolver resolver = activity.getContentResolver();
    new Thread(() -> {
      Bundle payload = null;
      try {
        final String fileName = publish(resolver, movie);
        payload = new Bundle();
        payload.putString("fileName", fileName);
        payload.putBoolean("audible", audible);
      } catch (IOException | RuntimeException failed) {
        Log.w("TempleScreenRecording", "Could not save to gallery", failed);
      }
      final Bundle finalPayload = payload;
      activity.runOnUiThread(() -> {
        saving = false;
        // The dialog was closed during the save, so the file is no longer needed whether or not
        // the copy succeeded.
        if (closed) {
          movie.delete();
          return;
        }
        if (finalPayload != null) {
          close();
          result.finish("saved", finalPayload);
        } else {
          // On failure both buttons return so the user can retry or discard.
          setButtonsEnabled(true);
          status.setText("保存失败，请检查存储空间后重试");
        }
      });
    }, "TempleGalleryExport").start();
  }

  private void setButtonsEnabled(boolean enabled) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(enabled);
  }

  private static String publish(ContentResolver resolver, File source) throws IOException {
    // An empty recording is rejected before any gallery row is created.
    if (source.length() == 0) throw new IOException("Recording is empty");
    final String name = "TempleWalk-" + System.currentTimeMillis() + ".mp4";
    final ContentValues values = new ContentValues();
    values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/TempleWalk");
    // IS_PENDING 1 hides the entry from other apps until the copy finishes; setting it to 0 below
    // publishes it.
    values.put(MediaStore.Video.Media.IS_PENDING, 1);
    final Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null) throw new IOException("Could not create a gallery entry");

    try {
      try (OutputStream output = resolver.openOutputStream(uri)) {
        if (output == null) throw new IOException("Could not open the gallery entry");
        Files.copy(source.toPath(), output);
      }
      final ContentValues published = new ContentValues();
      published.put(MediaStore.Video.Media.IS_PENDING, 0);
      // Anything other than exactly one updated row counts as not published.
      if (resolver.update(uri, published, null, null) != 1) {
        throw new IOException("Could not publish the gallery entry");
      }
      return name;
    } catch (IOException | RuntimeException failed) {
      // Removes the half-written or unpublished row, then rethrows the original error.
      resolver.delete(uri, null, null);
      throw failed;
    }
  }
}
