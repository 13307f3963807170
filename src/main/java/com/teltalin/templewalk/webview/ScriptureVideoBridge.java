/*
 * Shows video in a black overlay above the page's WebView, either through a MediaPlayer that
 * renders into a TextureView surface or through a second WebView holding a YouTube iframe or watch
 * page. The page drives it with JSON commands on a web message channel limited to one origin. Each
 * open request first calls close(), then stores its id and reply proxy; later commands whose id
 * differs are ignored. State reports go back through sendState as JSON carrying that id. A
 * MediaPlayer starts only when it is prepared, the host is resumed, the page wants playback and a
 * surface exists.
 */
package com.teltalin.templewalk.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 叠加在经文页面上的视频窗口：MediaPlayer 播放直链，YouTube 用独立的 WebView 播放；
 * 页面通过 Web 消息打开、定位、控制和关闭它。
 */
final class ScriptureVideoBridge implements TextureView.SurfaceTextureListener {
    /**
     * Filled by String.format: the first %s is the video id, the second the URL-encoded page
     * origin, the third the volume, which is why the CSS percent signs are doubled. The script
     * applies the stored volume once the player is ready, reports loaded, playing or error codes
     * through TempleScriptureEmbed, and while playback is disallowed it pauses any video that
     * starts playing.
     */
    private static final String YOUTUBE_EMBED_HTML = """
        <!doctype html>
        <html lang="en">
        <meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <meta name="referrer" content="strict-origin-when-cross-origin">
        <style>html,body{margin:0;height:100%%;overflow:hidden;background:#000}iframe{width:100%%;height:100%%;border:0}</style>
        <iframe id="player" title="YouTube" referrerpolicy="strict-origin-when-cross-origin"
          allow="autoplay; encrypted-media; picture-in-picture"
          src="https://www.youtube.com/embed/%s?playsinline=1&amp;controls=1&amp;autoplay=1&amp;fs=0&amp;rel=0&amp;enablejsapi=1&amp;origin=%s"></iframe>
        <script>
          let player;
          let volume = %s;
          let playbackAllowed = true;
          const report = state => window.TempleScriptureEmbed?.postMessage(state);
          window.setTempleYouTubeVolume = value => {
            volume = value;
            player?.setVolume?.(Math.round(volume * 100));
          };
          window.setTempleYouTubeActive = value => {
            playbackAllowed = value;
            if (!value) player?.pauseVideo?.();
          };
          window.onYouTubeIframeAPIReady = () => {
            player = new YT.Player('player', { events: {
              onReady: () => {
                window.setTempleYouTubeVolume(volume);
                if (!playbackAllowed) player.pauseVideo();
                report('loaded');
              },
              onStateChange: ({data}) => {
                if (data === YT.PlayerState.PLAYING) {
                  if (playbackAllowed) report('playing');
                  else player.pauseVideo();
                }
              },
              onError: ({data}) => report('error:' + data)
            }});
          };
        </script>
        <script async src="https://www.youtube.com/iframe_api"></script>
        </html>
        """;

    /**
     * The page's WebView; its size, screen position, layout position and padding are the reference
     * for the overlay bounds and for the browser window rectangle.
     */
    private final WebView webView;
    private final String origin;
    /**
     * The overlay container. It stays GONE until a bounds command shows it, switches between
     * VISIBLE and INVISIBLE after that, and close returns it to GONE.
     */
    private final FrameLayout window;
    private final TextureView video;
    /**
     * Reply channel of the current session. close sets it to null, so sendState drops reports
     * while nothing is open.
     */
    private JavaScriptReplyProxy page;
    private MediaPlayer player;
    /**
     * Current YouTube view. Callbacks compare against it so that events from an earlier view,
     * already destroyed, are ignored.
     */
    private WebView youtube;
    /**
     * True for the iframe template and false for the watch page; it selects the script that
     * setVolume and setResumed run.
     */
    private boolean youtubeEmbedded;
    private Surface surface;
    /**
     * prepared is set by the prepared listener, resumed mirrors the host lifecycle and
     * wantsPlayback holds the page's play or pause intent; updatePlayback combines all three.
     */
    private boolean prepared, resumed, wantsPlayback;
    /**
     * Id of the latest open or openYouTube request. close does not reset it, and control commands
     * must repeat it.
     */
    private int videoWidth, videoHeight, requestId;
    /**
     * Last clamped YouTube volume, applied again when the watch page finishes loading.
     */
    private double youtubeVolume;

    /**
     * Builds the hidden overlay and registers two message channels that accept only the allowed
     * origin, but only if the WebView supports web message listeners; without that feature nothing
     * can ever open the overlay.
     */
    @SuppressLint("SetJavaScriptEnabled")
    ScriptureVideoBridge(Activity activity, WebView webView, FrameLayout parent, String allowedOrigin) {
        this.webView = webView;
        origin = allowedOrigin;
        window = new FrameLayout(webView.getContext());
        window.setBackgroundColor(Color.BLACK);
        window.setVisibility(View.GONE);

        video = new TextureView(webView.getContext());
        // 视频画面本身不参与无障碍树。
        video.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The listener callbacks create and release the Surface that the MediaPlayer draws into.
        video.setSurfaceTextureListener(this);
        // The texture fills the overlay.
        window.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 插入到父布局的第 1 个位置；实际位置和尺寸由页面发来的 bounds 决定。
        parent.addView(window, 1, new FrameLayout.LayoutParams(0, 0));

        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // TempleScriptureBrowser：在外部浏览器中打开 YouTube 视频，失败时回复 unavailable。
        // TempleScriptureVideo：应用内播放器的控制命令。
        WebViewCompat.addWebMessageListener(webView, "TempleScriptureBrowser", Collections.singleton(origin),
                (view, message, source, main, reply) -> {
                    // Only the page's top frame may open a browser; messages from subframes are
                    // dropped.
                    if (!main) return;
                    String id = message.getData();
                    // An id that fails the 11-character pattern gets no reply at all; a valid id
                    // whose launch fails gets "unavailable".
                    if (id != null && id.matches("[A-Za-z0-9_-]{11}")
                            && !openBrowserPlayer(activity, id))
                        reply.postMessage("unavailable");
                });
        WebViewCompat.addWebMessageListener(webView, "TempleScriptureVideo", Collections.singleton(origin),
                (view, message, source, main, reply) -> {
                    // Null payloads and payloads over 8192 characters are dropped before parsing.
                    // Malformed JSON, or a missing id or action, throws JSONException, which is
                    // swallowed.
                    if (!main || message.getData() == null || message.getData().length() > 8192) return;
                    try {
                        JSONObject command = new JSONObject(message.getData());
                        int id = command.getInt("id");
                        String action = command.getString("action");
                        // Open requests skip the id check, because each one replaces the current
                        // session.
                        if ("open".equals(action)) {
                            open(id, command, reply);
                            return;
                        }
                        if ("openYouTube".equals(action)) {
                            openYouTube(id, command, reply);
                            return;
                        }
                        // Commands from an older session are dropped. For example, after open with
                        // id 3 and then openYouTube with id 4, a pause carrying id 3 does nothing.
                        if ((player == null && youtube == null) || id != requestId) return;
                        switch (action) {
                            // For a YouTube session these only change the flag, because
                            // updatePlayback returns when there is no MediaPlayer.
                            case "play" -> { wantsPlayback = true; updatePlayback(); }
                            case "pause" -> { wantsPlayback = false; updatePlayback(); }
                            case "bounds" -> setBounds(command);
                            // A missing volume becomes 0, which mutes the player.
                            case "volume" -> setVolume(command.optDouble("volume", 0));
                            case "close" -> close();
                        }
                    } catch (JSONException ignored) {}
                });
    }

    /**
     * Opens the YouTube watch URL in a browser package named by CustomTabsClient. It returns false
     * when there is no such browser, when the WebView has no size yet, or when the Custom Tab
     * cannot be launched.
     */
    private boolean openBrowserPlayer(Activity activity, String videoId) {
            String browser = CustomTabsClient.getPackageName(activity, null);
            if (browser == null) return false;
            // 以 WebView 在屏幕上的位置计算浏览器窗口的范围。
        int width = webView.getWidth(), height = webView.getHeight();
        if (width <= 0 || height <= 0) return false;
        int[] screen = new int[2];
        webView.getLocationOnScreen(screen);
        // The launch rectangle spans 8–92% of the WebView's width and 12–60% of its height.
        // Example: a WebView at screen (0,100) sized 1000x2000 gives left 80, top 340, right 920,
        // bottom 1300.
        Rect bounds = new Rect(
                screen[0] + Math.round(width * .08f),
                screen[1] + Math.round(height * .12f),
                screen[0] + Math.round(width * .92f),
                screen[1] + Math.round(height * .60f));
        Uri browserUri = Uri.parse("https://www.youtube.com/watch").buildUpon()
                .appendQueryParameter("v", videoId).build();
        // Pinning the intent to the chosen package limits it to that browser. NEW_TASK together
        // with NEW_DOCUMENT and MULTIPLE_TASK starts it in a new task each time.
        Intent intent = new Intent(Intent.ACTION_VIEW, browserUri)
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(browser)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // 支持自由窗口时按上面的范围启动浏览器；不支持或启动失败时改用 Custom Tab。
        if (activity.getPackageManager().hasSystemFeature("android.software.freeform_window_management")) {
            try {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setLaunchBounds(bounds);
                Bundle launchOptions = options.toBundle();
                // The windowing-mode extra goes into the same bundle as the launch bounds; any
                // RuntimeException from the launch falls through to the Custom Tab path.
                launchOptions.putInt("android:activity.launchWindowingMode", 5);
                activity.startActivity(intent, launchOptions);
                return true;
            } catch (RuntimeException ignored) {}
        }

        // A partial-height Custom Tab fixed at 55% of the WebView height, for example 1100 px when
        // the WebView is 2000 px tall.
        CustomTabsIntent customTab = new CustomTabsIntent.Builder()
                .setInitialActivityHeightPx(Math.round(height * .55f),
                        CustomTabsIntent.ACTIVITY_HEIGHT_FIXED)
                .setShowTitle(true)
                .build();
        customTab.intent.setPackage(browser);
        try {
            customTab.launchUrl(activity, browserUri);
            return true;
        } catch (ActivityNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Replaces any session with a new WebView inside the overlay, showing either the iframe
     * template loaded under the page origin or the real watch page. An id that fails the pattern
     * reports "error" on the new reply before closing, because fail sends its report before close
     * clears the reply.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void openYouTube(int id, JSONObject command, JavaScriptReplyProxy reply) {
        // close runs first so the previous player or view is released before the new id and reply
        // take over.
        close();
        requestId = id;
        page = reply;
        String videoId = command.optString("videoId");
        if (!videoId.matches("[A-Za-z0-9_-]{11}")) { fail(); return; }
        // watch 为真时直接加载 YouTube 的 watch 页，否则加载内嵌的 iframe 播放器。
        boolean fullPage = command.optBoolean("watch");
        WebView embed = new WebView(webView.getContext());
        youtube = embed;
        youtubeEmbedded = !fullPage;
        embed.setBackgroundColor(Color.BLACK);
        embed.getSettings().setJavaScriptEnabled(true);
        embed.getSettings().setDomStorageEnabled(true);
        embed.getSettings().setDatabaseEnabled(true);
        embed.getSettings().setAllowFileAccess(false);
        embed.getSettings().setAllowContentAccess(false);
        // Allows playback to start without a touch, which the template's autoplay=1 depends on.
        embed.getSettings().setMediaPlaybackRequiresUserGesture(false);
        embed.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        embed.getSettings().setSupportMultipleWindows(true);
        if (fullPage) {
            // watch 页使用宽视口和桌面版 UA。
            embed.getSettings().setUseWideViewPort(true);
            embed.getSettings().setLoadWithOverviewMode(true);
            // Example: "...(Linux; Android; wv) ... Mobile Safari" becomes "...(Linux; Android)
            // ... Safari".
            embed.getSettings().setUserAgentString(desktopUserAgent(
                    embed.getSettings().getUserAgentString()));
        }
        // The embed page is loaded under the page origin while its player iframe comes from
        // YouTube, so the iframe's cookies count as third-party.
        CookieManager.getInstance().setAcceptThirdPartyCookies(embed, true);
        embed.setWebChromeClient(new WebChromeClient());
        // Only the iframe variant gets this status channel; the watch page is observed through
        // onPageFinished and the delayed text check instead.
        if (!fullPage)
            WebViewCompat.addWebMessageListener(embed, "TempleScriptureEmbed",
                    Collections.singleton(origin), (view, message, pageSource, main, pageReply) -> {
                        // 只接受当前嵌入页主框架的状态消息；已关闭窗口的消息被丢弃。
                        if (!main || youtube != view || message.getData() == null) return;
                        String state = message.getData();
                        // Only loaded, playing or error: followed by one to three digits (for
                        // example "error:150") is forwarded; every other string is dropped.
                        if ("loaded".equals(state) || "playing".equals(state)
                                || state.matches("error:[0-9]{1,3}")) sendState(state);
                    });
        embed.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations, including the YouTube iframe itself, are always allowed.
                if (!request.isForMainFrame()) return false;
                // 嵌入页不允许主框架跳转；watch 页只放行当前视频的 watch 地址。
                if (!fullPage) return true;
                Uri uri = request.getUrl();
                String host = uri.getEncodedAuthority();
                // Returning true cancels the load. So /watch?v= with a different id, a non-https
                // scheme or another host such as youtube.com without www is blocked.
                return !"https".equals(uri.getScheme())
                        || (!"www.youtube.com".equals(host) && !"m.youtube.com".equals(host))
                        || !"/watch".equals(uri.getEncodedPath())
                        || !videoId.equals(uri.getQueryParameter("v"));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Skips stale views, the iframe variant, and finished loads whose path is not
                // /watch.
                if (youtube != view || !fullPage || !"/watch".equals(Uri.parse(url).getEncodedPath()))
                    return;
                // watch 页加载完成后同步音量并报告 loaded。
                setVolume(youtubeVolume);
                sendState("loaded");
                // The check runs only if the same view is still current after the delay.
                view.postDelayed(() -> {
                    if (youtube != view) return;
                    // 7 秒后检查页面文字是否提示视频无法播放。
                    view.evaluateJavascript("""
                            (() => {
                              const text = document.body?.innerText || "";
                              return text.includes("视频无法播放") ||
                                text.includes("影片無法播放") ||
                                text.includes("無法播放") ||
                                /video (?:is )?unavailable/i.test(text) ||
                                /this video isn't available/i.test(text);
                            })()
                            """, value -> {
                        // evaluateJavascript hands back the result JSON-encoded, so a boolean
                        // arrives as true; the quoted form is accepted too. A match reports the
                        // same error:150 shape that the iframe variant can send.
                        if (youtube == view && ("true".equals(value) || "\"true\"".equals(value)))
                            sendState("error:150");
                    });
                }, 7_000);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures of the current view are reported, as a plain "error"
                // with no code; the view stays open.
                if (youtube == view && request.isForMainFrame()) sendState("error");
            }
        });
        // A missing volume defaults to 1 here but to 0 in open. Values are clamped, so 1.7 becomes
        // 1.0.
        youtubeVolume = clampVolume(command.optDouble("volume", 1));
        // Added after the TextureView, so it draws on top of it.
        window.addView(embed, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (fullPage) {
            embed.loadUrl("https://www.youtube.com/watch?v=" + videoId,
                    Collections.singletonMap("Referer", origin + "/"));
            return;
        }
        // The base URL makes the page origin the document's origin, which is the one origin the
        // TempleScriptureEmbed listener accepts. The %s for volume takes the Double's string form,
        // for example "1.0".
        embed.loadDataWithBaseURL(origin + "/",
                String.format(Locale.ROOT, YOUTUBE_EMBED_HTML, videoId, Uri.encode(origin),
                        youtubeVolume), "text/html", "UTF-8", null);
    }

    /**
     * Starts a MediaPlayer session for an https URL that has a host and no user info; anything
     * else reports error and closes. Playback is wanted from the start but begins only after
     * prepareAsync completes and the other conditions in updatePlayback hold.
     */
    private void open(int id, JSONObject command, JavaScriptReplyProxy reply) {
        close();
        requestId = id;
        page = reply;
        Uri uri = Uri.parse(command.optString("url"));
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
            fail();
            return;
        }
        wantsPlayback = true;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
        // Each listener compares its player argument with the current field, so callbacks from a
        // released earlier player are ignored.
        player.setOnPreparedListener(ready -> {
            if (ready != player) return;
            prepared = true;
            updatePlayback();
        });
        player.setOnVideoSizeChangedListener((ready, width, height) -> {
            if (ready != player) return;
            videoWidth = width;
            videoHeight = height;
            fitVideo();
        });
        // Clearing the flag stops a later resume or surface event from restarting the finished
        // video; the session stays open until close.
        player.setOnCompletionListener(ended -> {
            if (ended != player) return;
            wantsPlayback = false;
            sendState("ended");
        });
        player.setOnErrorListener((failed, what, extra) -> {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            if (failed == player) fail();
            return true;
        });
        try {
            // 请求媒体时带上 WebView 的 UA，以及 YouTube 的 Referer、Origin 和 Cookie。
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", webView.getSettings().getUserAgentString());
            headers.put("Referer", "https://www.youtube.com/");
            headers.put("Origin", "https://www.youtube.com");
            // Cookies are read for the YouTube URL and added only when non-empty.
            String cookies = CookieManager.getInstance().getCookie("https://www.youtube.com");
            if (cookies != null && !cookies.isEmpty()) headers.put("Cookie", cookies);
            player.setDataSource(webView.getContext(), uri, headers);
            // 表面已就绪时直接接上；否则在 SurfaceTexture 可用时再设置。
            if (surface != null) player.setSurface(surface);
            setVolume(command.optDouble("volume", 0));
            // Preparation runs asynchronously; the prepared listener then calls updatePlayback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Positions the overlay from fractions of the WebView's content area; visible false hides it
     * without changing its layout.
     */
    private void setBounds(JSONObject command) {
        // 按页面给出的相对坐标（以 WebView 去掉内边距后的区域为基准）定位播放器窗口。
        if (!command.optBoolean("visible")) {
            window.setVisibility(View.INVISIBLE);
            return;
        }
        int width = webView.getWidth() - webView.getPaddingLeft() - webView.getPaddingRight();
        int height = webView.getHeight() - webView.getPaddingTop() - webView.getPaddingBottom();
        // Example: WebView at left 0, top 200, no padding, 1000x1600, with fractions left .1, top
        // .25, right .9, bottom .5, gives an 800x400 overlay at (100,600).
        int left = webView.getLeft() + webView.getPaddingLeft() + pixels(command, "left", width);
        int top = webView.getTop() + webView.getPaddingTop() + pixels(command, "top", height);
        int right = webView.getLeft() + webView.getPaddingLeft() + pixels(command, "right", width);
        int bottom = webView.getTop() + webView.getPaddingTop() + pixels(command, "bottom", height);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) window.getLayoutParams();
        // 只有位置或尺寸确实变化时才重新提交布局。
        if (layout.leftMargin != left || layout.topMargin != top
                || layout.width != right - left
                || layout.height != bottom - top) {
            layout.leftMargin = left;
            layout.topMargin = top;
            // Inverted edges give a size of 0, and the overlay is then made INVISIBLE below.
            layout.width = Math.max(0, right - left);
            layout.height = Math.max(0, bottom - top);
            window.setLayoutParams(layout);
        }
        window.setVisibility(layout.width > 0 && layout.height > 0
                ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Rounds a fraction clamped to [-1, 2] times the axis length. Example: 2.5 on a 1000 px axis
     * gives 2000, and a missing key gives 0.
     */
    private static int pixels(JSONObject command, String key, int axis) {
        double fraction = command.optDouble(key, 0);
        return (int) Math.round(
                Math.max(-1, Math.min(2, fraction)) * axis);
    }

    private void setVolume(double requested) {
        // 音量限制在 0~1；YouTube 页面通过脚本设置，直链交给 MediaPlayer。
        float value = (float) clampVolume(requested);
        // The float is concatenated into the script, for example 0.5, and is kept in youtubeVolume
        // so the watch page can apply it again after loading.
        if (youtube != null) {
            youtubeVolume = value;
                // 嵌入页调用页面里的音量函数；watch 页直接设置 video 元素的音量。
                String script = youtubeEmbedded
                    ? "window.setTempleYouTubeVolume?.(" + value + ")"
                    : "document.querySelectorAll('video').forEach(video => video.volume = "
                        + value + ")";
            youtube.evaluateJavascript(script, null);
            return;
        }
        if (player != null) player.setVolume(value, value);
    }

    private static double clampVolume(double requested) {
        return Math.max(0, Math.min(1, requested));
    }

        private static String desktopUserAgent(String android) {
                // 去掉 `; wv` 与 ` Mobile` 标记，得到桌面版的 UA。
                return android.replace("; wv", "").replace(" Mobile", "");
        }

    /**
     * Starts the player when every condition holds and reports "playing" on each such call, even
     * if it is already playing. Otherwise it pauses a playing player and reports "paused". An
     * IllegalStateException from the player ends the session through fail.
     */
    private void updatePlayback() {
        if (player == null || !prepared) return;
        try {
            if (resumed && wantsPlayback && surface != null) {
                player.start();
                sendState("playing");
            } else if (player.isPlaying()) {
                player.pause();
                sendState("paused");
            }
        } catch (IllegalStateException e) {
            fail();
        }
    }

    /**
     * Called by the host on lifecycle changes. For a YouTube view the script runs after onResume
     * when resuming and before onPause when pausing. The MediaPlayer side is then rechecked.
     */
    void setResumed(boolean resumed) {
        this.resumed = resumed;
        if (youtube != null) {
            if (resumed) youtube.onResume();
            // 除了 onResume/onPause，另外通过脚本通知页面允许或暂停播放。
            if (youtubeEmbedded)
                youtube.evaluateJavascript(
                        "window.setTempleYouTubeActive?.(" + resumed + ")", null);
            else if (!resumed)
                youtube.evaluateJavascript(
                        "document.querySelectorAll('video').forEach(video => video.pause())",
                        null);
            if (!resumed) youtube.onPause();
        }
        updatePlayback();
    }

    /**
     * Example: requestId 7 and state playing give {"id":7,"state":"playing"}. Nothing is sent when
     * no session is open.
     */
    private void sendState(String state) {
        if (page != null)
            page.postMessage("{\"id\":" + requestId + ",\"state\":\"" + state + "\"}");
    }

    /**
     * The report is sent before close, because close clears the reply channel.
     */
    private void fail() {
        sendState("error");
        close();
    }

    /**
     * Releases the player and the YouTube view and resets the per-session flags. resumed and
     * surface are left alone because they follow the host and the texture, not the session.
     */
    void close() {
        if (player != null) player.release();
        player = null;
        if (youtube != null) {
            window.removeView(youtube);
            youtube.destroy();
            youtube = null;
        }
        page = null;
        prepared = wantsPlayback = false;
        videoWidth = videoHeight = 0;
        window.setVisibility(View.GONE);
    }

    /**
     * TextureView stretches the frame to fill the view, so this matrix scales it back to fit with
     * its aspect ratio kept, centred. Example: a 1000x1000 view and a 1920x1080 video give scale
     * 0.5208, x factor 1.0 and y factor 0.5625, so the picture is 562.5 px tall.
     */
    private void fitVideo() {
        int viewportWidth = video.getWidth(), viewportHeight = video.getHeight();
        if (viewportWidth == 0 || viewportHeight == 0 || videoWidth == 0 || videoHeight == 0) return;
        float scale = Math.min(viewportWidth / (float) videoWidth, viewportHeight / (float) videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale * videoWidth / viewportWidth, scale * videoHeight / viewportHeight,
                viewportWidth / 2f, viewportHeight / 2f);
        video.setTransform(matrix);
    }

    /**
     * Once a surface exists, a player that is already open is attached, and playback may start.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) player.setSurface(surface);
        fitVideo();
        updatePlayback();
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { fitVideo(); }
    /**
     * Detaches and releases the surface, then updatePlayback pauses the player. Returning true
     * lets the TextureView release the SurfaceTexture.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) player.setSurface(null);
        surface.release();
        surface = null;
        updatePlayback();
        return true;
    }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
