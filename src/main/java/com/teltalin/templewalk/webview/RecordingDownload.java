/*
 * Saves a recording that the game page offers as a blob download into a document the user picks
 * with the system file saver. The download listener calls start, which keeps the blob URL and
 * opens the picker. onActivityResult opens the document on a single writer thread, then injects a
 * script that makes the page send the blob in chunks over the message bridge. Each chunk is
 * written on the writer thread and answered with "next" on the UI thread until "done" closes the
 * file, while a failure or cancel deletes the document. The transfer field is read and replaced on
 * the UI thread, and callbacks compare against it so results from an ended transfer are dropped.
 */
package com.teltalin.templewalk.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class RecordingDownload {

  private static final String BRIDGE = "TempleRecordingDownload";
  /**
   * Request code matched in onActivityResult.
   */
  private static final int SAVE_RECORDING = 2;
  /**
   * 256 * 1024 = 262,144 bytes, both the size the page slices the blob into and the largest chunk
   * the listener accepts.
   */
  private static final int CHUNK_SIZE = 256 * 1024;

  private final MainActivity activity;
  private final WebView webView;
  /**
   * One thread keeps writes, the final close and cleanup in the order they were queued, off the UI
   * thread.
   */
  private final ExecutorService writer = Executors.newSingleThreadExecutor();
  /**
   * Blob URL held while the file picker is open; while it is non-null a second download cannot
   * start.
   */
  private String pendingUrl;
  private Transfer transfer;

  RecordingDownload(MainActivity activity, WebView webView, String gameOrigin) {
    this.activity = activity;
    this.webView = webView;
    // Without both listener and ArrayBuffer message support no chunk could arrive, so downloads
    // only show a notice to update the WebView.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)) {
      webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) ->
          toast("请更新 Android System WebView 后再保存录像"));
      return;
    }

    // Chunks are accepted only from the game's main frame while a transfer is open.
    WebViewCompat.addWebMessageListener(
        webView, BRIDGE, Collections.singleton(gameOrigin),
        (view, message, origin, isMainFrame, replyProxy) -> {
          final Transfer current = transfer;
          if (current == null || !isMainFrame || !activity.isGameOrigin(origin)) return;
          final byte[] bytes = message.getType() == WebMessageCompat.TYPE_ARRAY_BUFFER
              ? message.getArrayBuffer() : null;
          // A page-side "failed" string is neither bytes nor "done", so it reaches the invalid
          // branch below and ends the transfer.
          final boolean done = bytes == null && "done".equals(message.getData());
          writer.execute(() -> {
            try {
              // A "done" with no open stream, for example a second one, also lands in the else
              // branch and fails.
              if (done && current.stream != null) {
                current.stream.close();
                current.stream = null;
              } else {
                if (bytes == null || bytes.length > CHUNK_SIZE || current.stream == null) {
                  throw new IOException("Invalid recording transfer");
                }
                current.stream.write(bytes);
              }
              activity.runOnUiThread(() -> {
                // The transfer may have been cancelled or replaced while the write ran; then
                // nothing is sent back.
                if (transfer != current) return;
                // Pull one bounded chunk at a time. A large recording never has
                // to be materialized either as a WebMessage or as Java data.
                if (done) {
                  transfer = null;
                  toast("录像已保存");
                } else {
                  // For example, a 600 KiB blob arrives as 256, 256 and 88 KiB chunks, each
                  // answered with "next", and then "done".
                  replyProxy.postMessage("next");
                }
              });
            } catch (IOException | RuntimeException failed) {
              // Write and close errors go through fail, which stops the page and deletes the
              // document.
              activity.runOnUiThread(() -> fail(current));
            }
          });
        });

    webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) ->
        start(url, mimeType));
  }

  private void start(String url, String mimeType) {
    if (url == null || !url.startsWith("blob:")
        || !activity.isGameOrigin(Uri.parse(url.substring(5)))
        || pendingUrl != null || transfer != null) return;

    // Matches "video/mp4" with or without codec parameters; anything else, null included, is saved
    // as WebM.
    final boolean mp4 = mimeType != null && mimeType.startsWith("video/mp4");
    final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mp4 ? "video/mp4" : "video/webm")
        .putExtra(Intent.EXTRA_TITLE,
            "temple-meditation-" + System.currentTimeMillis() + (mp4 ? ".mp4" : ".webm"));
    try {
      // Set before launching so the result can find it, and cleared again if no picker exists.
      pendingUrl = url;
      activity.startActivityForResult(intent, SAVE_RECORDING);
    } catch (ActivityNotFoundException unavailable) {
      pendingUrl = null;
      toast("无法打开系统文件保存器");
    }
  }

  void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != SAVE_RECORDING) return;
    final String url = pendingUrl;
    // Cleared before the checks so a cancelled or empty pick frees start for the next download.
    pendingUrl = null;
    if (url == null || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;

    // Published before the stream opens, so a chunk arriving early finds stream null and fails;
    // the script is injected only after opening.
    final Transfer current = transfer = new Transfer(data.getData());
    writer.execute(() -> {
      try {
        // "wt" opens for writing and truncates whatever the picked document already holds.
        current.stream = activity.getContentResolver().openOutputStream(current.uri, "wt");
        if (current.stream == null) throw new IOException("Could not open recording document");
        activity.runOnUiThread(() -> {
          if (transfer == current) streamBlob(url);
        });
      } catch (IOException | RuntimeException failed) {
        activity.runOnUiThread(() -> fail(current));
      }
    });
  }

  private void streamBlob(String url) {
    // The page reads the Blob in chunks and posts each one after a 'next' reply.
    // JSON quoting keeps the page-produced URL data even if it contains
    // script-looking characters.
    final String script = String.format(
        Locale.ROOT,
        "(async (url, chunkSize) => {\n"
            + "  const bridge = window." + BRIDGE + ";\n"
            + "  try {\n"
            + "    const response = await fetch(url);\n"
            + "    const blob = await response.blob();\n"
            + "    if (!blob.size) throw new Error('Empty recording');\n"
            + "    for (let offset = 0; offset < blob.size; offset += chunkSize) {\n"
            + "      const chunk = await blob.slice(offset, offset + chunkSize).arrayBuffer();\n"
            + "      await new Promise((resolve, reject) => {\n"
            + "        bridge.onmessage = ({ data }) => data === 'next' ? resolve() : reject();\n"
            + "        bridge.postMessage(chunk);\n"
            + "      });\n"
            + "    }\n"
            + "    bridge.postMessage('done');\n"
            + "  } catch {\n"
            + "    bridge.postMessage('failed');\n"
            + "  } finally {\n"
            + "    bridge.onmessage = null;\n"
            + "  }\n"
            + "})(%s, %d);\n",
        JSONObject.quote(url), CHUNK_SIZE);
    // Locale.ROOT keeps %d as ASCII digits on any device locale; no callback is needed because
    // results come back over the bridge.
    webView.evaluateJavascript(script, null);
  }

  private void fail(Transfer current) {
    // A stale failure after cancel or completion does nothing.
    if (transfer != current) return;
    // Rejects the page's pending wait so its loop stops; the page's own "failed" reply then finds
    // no transfer and is ignored.
    webView.evaluateJavascript(
        "window." + BRIDGE + "?.onmessage?.({data: 'failed'})", null);
    cancel();
    toast("录像保存失败，请重试");
  }

  void cancel() {
    pendingUrl = null;
    final Transfer current = transfer;
    // Cleared at once on the UI thread so listener callbacks stop matching; closing and deleting
    // run on the writer thread after any queued write.
    transfer = null;
    if (current == null) return;
    writer.execute(() -> {
      try {
        if (current.stream != null) current.stream.close();
      } catch (IOException ignored) {
      }
      // A cancelled SAF document must not remain as a zero-byte recording.
      try {
        DocumentsContract.deleteDocument(activity.getContentResolver(), current.uri);
      } catch (IOException | RuntimeException ignored) {
      }
    });
  }

  void close() {
    cancel();
    // Tasks queued before shutdown, including cancel's cleanup, still run; later execute calls are
    // rejected.
    writer.shutdown();
  }

  private void toast(String message) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }

  private static final class Transfer {
    private final Uri uri;
    /**
     * Opened and closed on the writer thread; null before opening and after "done".
     */
    private OutputStream stream;
    private Transfer(Uri uri) {
      this.uri = uri;
    }
  }
}
