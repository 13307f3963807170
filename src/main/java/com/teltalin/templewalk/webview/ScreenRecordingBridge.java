/*
 * Runs a screen-recording session on request from the game page. "start" asks for microphone
 * permission if needed, then for the system screen-capture consent, then starts
 * ScreenRecordingService with a result receiver, while "stop" tells the service to stop. The
 * receiver turns service results into page messages and, once a file is ready, into a
 * RecordingPreview whose outcome ends the session. page holds the reply proxy of the open session,
 * and finish sends the final state and resets every session flag. The host activity must forward
 * permission and activity results, resume changes and cancel.
 */
package com.teltalin.templewalk.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

final class ScreenRecordingBridge {

  private static final int AUDIO_PERMISSION = 41;
  private static final int SCREEN_PERMISSION = 42;

  private final Activity activity;
  private JavaScriptReplyProxy page;
  private RecordingPreview preview;
  private boolean capturePending;
  /**
   * True from a successful service start until the file arrives or the session ends; decides
   * whether "stop" goes to the service.
   */
  private boolean serviceStarted;
  private boolean resumed;

  ScreenRecordingBridge(Activity activity, WebView webView, String gameOrigin) {
    this.activity = activity;
    // Below Android 10, or without message listeners, no recorder bridge is installed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;

    WebViewCompat.addWebMessageListener(
        webView, "TempleScreenRecorder", Collections.singleton(gameOrigin),
        (view, message, origin, isMainFrame, replyProxy) -> {
          if (!isMainFrame) return;
          // A second "start" during an open session is ignored.
          if ("start".equals(message.getData()) && page == null) {
            page = replyProxy;
            capturePending = true;
            if (hasAudioPermission()) {
              requestScreen();
            } else {
              activity.requestPermissions(
                  new String[] {Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
            }
          } else if ("stop".equals(message.getData()) && page != null) {
            if (serviceStarted) {
              stopService();
            } else if (capturePending) {
              finish("cancelled", null);
            }
          }
        });
  }

  boolean onPermissionResult(int requestCode) {
    // Returns true only for its own code so the caller can stop dispatching.
    if (requestCode != AUDIO_PERMISSION) return false;
    // Screen capture is requested whether or not microphone access was granted.
    if (capturePending) requestScreen();
    return true;
  }

  private void stopService() {
    try {
      activity.startService(new Intent(activity, ScreenRecordingService.class)
          .setAction(ScreenRecordingService.STOP));
    } catch (RuntimeException unavailable) {
      finish("failed", null);
    }
  }

  private boolean hasAudioPermission() {
    return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  private void requestScreen() {
    final MediaProjectionManager manager =
        activity.getSystemService(MediaProjectionManager.class);
    if (manager == null) {
      finish("failed", null);
      return;
    }
    try {
      // On API 34 and later consent is requested for the default display through a capture config.
      final Intent request = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
          ? manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
          : manager.createScreenCaptureIntent();
      activity.startActivityForResult(request, SCREEN_PERMISSION);
    } catch (RuntimeException unavailable) {
      finish("failed", null);
    }
  }

  void onActivityResult(int requestCode, int resultCode, Intent data) {
    // capturePending drops a result that arrives after the session already ended.
    if (requestCode != SCREEN_PERMISSION || !capturePending) return;
    capturePending = false;
    if (resultCode != Activity.RESULT_OK || data == null) {
      finish("cancelled", null);
      return;
    }

    // Captured so callbacks from this service run can tell whether their session is still current.
    final JavaScriptReplyProxy recipient = page;
    final ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
      @Override
      protected void onReceiveResult(int serviceResult, Bundle serviceData) {
        // 2: the recording file is ready; 1: capture has started.
        if (serviceResult == 2 && serviceData != null) {
          final File movie = new File(serviceData.getString("path"));
          // A file from a stale session, or one arriving while the activity is going away, is
          // deleted instead of previewed.
          if (page != recipient || activity.isFinishing() || activity.isDestroyed()) {
            movie.delete();
            return;
          }
          serviceStarted = false;
          preview = new RecordingPreview(activity, movie,
              serviceData.getBoolean("audible"), (state, outcome) -> {
                preview = null;
                finish(state, outcome);
              });
          sendToPage("preview", null);
          // Built even while paused; setResumed shows it once the window resumes.
          if (resumed) preview.show();
        } else if (page == recipient) {
          if (serviceResult == 1) {
            sendToPage("started", null);
          } else {
            finish("failed", null);
          }
        }
      }
    };
    try {
      activity.startForegroundService(new Intent(activity, ScreenRecordingService.class)
          .putExtra("permission", data)
          .putExtra("receiver", receiver));
      // Set only after the start call returned without throwing.
      serviceStarted = true;
    } catch (RuntimeException unavailable) {
      finish("failed", null);
    }
  }

  private void sendToPage(String state, Bundle payload) {
    if (page == null) return;
    try {
      // For example, a save sends {"state":"saved","audible":true,"fileName":"TempleWalk-….mp4"}.
      final JSONObject message = new JSONObject().put("state", state);
      if (payload != null) {
        message.put("audible", payload.getBoolean("audible"))
            .put("fileName", payload.getString("fileName"));
      }
      page.postMessage(message.toString());
    } catch (JSONException | IllegalStateException ignored) {
    }
  }

  private void finish(String state, Bundle payload) {
    sendToPage(state, payload);
    page = null;
    capturePending = false;
    serviceStarted = false;
  }

  void cancel() {
    // Stops the service directly, without sending the "stop" action.
    if (serviceStarted) activity.stopService(new Intent(activity, ScreenRecordingService.class));
    if (preview != null) preview.close();
    // Cleared here because closing the preview does not call Result.
    preview = null;
    finish("cancelled", null);
  }

  void setResumed(boolean windowResumed) {
    resumed = windowResumed;
    if (preview == null) return;
    if (windowResumed) preview.show();
    else preview.pause();
  }
}
