/*
 * Hosts a web game in a full-screen WebView that stays on one configured HTTPS origin, with a
 * launch overlay that fades out once the game page shows or finishes loading. The navigation hooks
 * keep the main frame on that origin and hand other https links to an outside app. If the network
 * fails on the game page, they switch to bundled assets and serve every later request for that
 * origin from them. Each page start raises a navigation counter and tears down the bridge objects,
 * and the lifecycle callbacks pass resume, pause, permission and activity results on to those
 * bridges. On resume, a HEAD request compares the server's version header with the page, then
 * reloads silently or asks the user.
 */
package com.teltalin.templewalk.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    private static final int CAMERA_PERMISSION = 1;
    /**
     * Shared by all version checks. Redirects are not followed, so a 3xx reply is not counted as
     * successful and yields no version. The whole call, including reading the reply, is capped at
     * eight seconds.
     */
    private static final OkHttpClient VERSION_CLIENT = new OkHttpClient.Builder()
            .followRedirects(false)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();

    private WebView webView;
    private String gameOrigin;
    /**
     * Holds at most one web camera request while the system permission dialog is open. Further
     * requests are denied until it clears.
     */
    private PermissionRequest pendingCamera;
    private RecordingDownload recordingDownload;
    private ScriptureVideoBridge scriptureVideo;
    private ScreenRecordingBridge screenRecording;
    private PilgrimageStepBridge pilgrimageSteps;
    private MultiplayerSocketBridge multiplayer;
    private GameOAuth oauth;
    private AlertDialog updateDialog;
    private Call versionCheck;
    private boolean resumed;
    /**
     * Raised on every page start. Async version checks capture it and drop their result if it has
     * changed, meaning the page navigated or reloaded in between.
     */
    private int navigationId;
    /**
     * True only after the game page has finished loading at the URL that is still current. It is
     * the gate that allows a version check to start or finish.
     */
    private boolean pageReady;
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView background thread, while it is
     * written on the UI thread.
     */
    private volatile boolean offlineGame;
    private View launchOverlay;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window, system bars, WebView, root and overlay all use the same color, so no other
        // color shows between them while the page loads.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF15251F));
        getWindow().setStatusBarColor(0xFF15251F);
        getWindow().setNavigationBarColor(0xFF15251F);
        gameOrigin = getString(R.string.game_origin);

        webView = new WebView(this);
        webView.setBackgroundColor(0xFF15251F);
        CookieManager.getInstance().setAcceptCookie(true);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF15251F);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        launchOverlay = createLaunchOverlay();
        root.addView(launchOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Stacked above the WebView and the overlay, hidden, and clickable, so once shown it
        // swallows touches to everything beneath. Only PilgrimageStepBridge receives it.
        View pilgrimageFocus = new View(this);
        pilgrimageFocus.setBackgroundColor(0xFF171713);
        pilgrimageFocus.setClickable(true);
        pilgrimageFocus.setVisibility(View.GONE);
        root.addView(pilgrimageFocus, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Back first walks the WebView history and only closes the activity when no earlier page
        // remains.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // On API 30 and up, the root is padded for the bars, cutout and keyboard and the insets
        // are consumed so children do not apply them again. Older versions pass the insets on
        // without padding.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime();
                Insets safe = insets.getInsets(mask);
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return WindowInsets.CONSUMED;
            }
            return insets;
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With file and content access off, pages come only from the network or from the assets
        // supplied in shouldInterceptRequest.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every main-frame load, including reloads and history moves. Resetting
                // readiness and closing the bridges here stops state from the previous page
                // leaking into the new one. It also makes any version result still in flight
                // stale.
                pageReady = false;
                navigationId++;
                cancelVersionCheck();
                scriptureVideo.close();
                recordingDownload.cancel();
                screenRecording.cancel();
                pilgrimageSteps.cancel();
                multiplayer.close();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri requestUrl = request.getUrl();
                if (!offlineGame || !isGameOrigin(requestUrl)) {
                    return null;
                }
                if (!"GET".equals(request.getMethod())) {
                    return BundledGame.offline();
                }
                WebResourceResponse bundled = BundledGame.load(getAssets(), requestUrl.getEncodedPath());
                return bundled != null ? bundled : BundledGame.missing();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The URL comparison ignores finish events for a URL that is no longer the current
                // one, for example after a redirect, so readiness is only set for the page
                // actually shown.
                if (isGamePage(Uri.parse(url)) && url.equals(view.getUrl())) {
                    pageReady = true;
                    if (offlineGame) {
                        // Label the page as the bundled offline version.
                        view.evaluateJavascript("document.querySelectorAll('[data-web-version-label]').forEach(label=>{"
                                + "label.textContent='离线内置版 / Offline bundled version';label.hidden=false;})", null);
                    }
                    hideLaunchOverlay();
                }
            }

            // Lets the overlay fade as soon as the game page first draws, which can come before
            // onPageFinished. hideLaunchOverlay ignores a view that is no longer visible.
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (isGamePage(Uri.parse(url))) {
                    hideLaunchOverlay();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Subframe navigations and same-origin ones stay in the WebView. Other main-frame
                // https links go to an outside app. Every other scheme is cancelled silently,
                // because returning true stops the load either way.
                if (!request.isForMainFrame() || isGameOrigin(url)) {
                    return false;
                }
                if ("https".equals(url.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(MainActivity.this, "找不到可打开链接的浏览器", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on subresources are ignored; only a failed main-frame load reaches the
                // fallback or the dialog.
                if (!request.isForMainFrame() || isFinishing()) {
                    return;
                }
                int code = error.getErrorCode();
                // The offline switch happens only when online, on the game page, and for
                // network-type errors. For example, a host lookup failure on "/" sets offline mode
                // and reloads it from assets. The same failure while already offline, or any other
                // error, shows the dialog instead.
                if (!offlineGame && isGamePage(request.getUrl())
                        && (code == WebViewClient.ERROR_HOST_LOOKUP
                        || code == WebViewClient.ERROR_CONNECT
                        || code == WebViewClient.ERROR_TIMEOUT
                        || code == WebViewClient.ERROR_IO)) {
                    offlineGame = true;
                    view.loadUrl(request.getUrl().toString());
                    Toast.makeText(MainActivity.this, "网络不可用，已打开离线内置版", Toast.LENGTH_SHORT).show();
                    return;
                }
                hideLaunchOverlay();
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("无法打开 " + gameOrigin + "\n请检查网络、服务和 HTTPS 证书。")
                        .setPositiveButton("重试", (dialog, which) -> {
                            // Retry clears offline mode first, so the reload goes to the network
                            // rather than to the assets.
                            offlineGame = false;
                            view.loadUrl(request.getUrl().toString());
                        })
                        .setNegativeButton("关闭", null)
                        .show();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Both the asking origin and the page now shown must be the game origin, and the
                // request must include video capture. Only video capture is ever granted, even if
                // other resources were asked for too.
                if (!isGameOrigin(request.getOrigin())
                        || webView.getUrl() == null
                        || !isGameOrigin(Uri.parse(webView.getUrl()))
                        || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    request.deny();
                    return;
                }
                if (hasCameraPermission()) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else if (pendingCamera == null) {
                    pendingCamera = request;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                } else {
                    request.deny();
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Clears the parked request when the page withdraws it, so the permission result
                // does not grant a request that is already gone.
                if (pendingCamera == request) {
                    pendingCamera = null;
                }
            }
        });

        // The bridges are built before any load starts, which happens at the end of onCreate.
        // onPageStarted dereferences them, so they must exist before the first page start.
        recordingDownload = new RecordingDownload(this, webView, gameOrigin);
        scriptureVideo = new ScriptureVideoBridge(this, webView, root, gameOrigin);
        screenRecording = new ScreenRecordingBridge(this, webView, gameOrigin);
        multiplayer = new MultiplayerSocketBridge(webView, gameOrigin);
        pilgrimageSteps = new PilgrimageStepBridge(this, webView, pilgrimageFocus,
                gameOrigin, multiplayer);
        oauth = new GameOAuth(this, webView, gameOrigin);
        registerGameLocation();

        // An OAuth redirect takes precedence, and its result decides whether a load still happens.
        // Otherwise saved state is restored. If there is no saved state, or restoreState returns
        // null, the origin root is loaded fresh.
        if (!handleOAuthIntent(getIntent())
                && (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)) {
            webView.loadUrl(gameOrigin);
        }
    }

    /**
     * The text is Chinese when the device language code starts with "zh", English otherwise. The
     * overlay is clickable so it blocks touches to the WebView until it is hidden.
     */
    private View createLaunchOverlay() {
        boolean zh = Locale.getDefault().getLanguage().startsWith("zh");
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(0xFF15251F);
        overlay.setClickable(true);
        int pad = dp(32);
        overlay.setPadding(pad, pad, pad, pad);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher_round);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(96), dp(96));
        logoParams.bottomMargin = dp(22);
        overlay.addView(logo, logoParams);

        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFFE8C879));
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(30), dp(30));
        spinnerParams.bottomMargin = dp(16);
        overlay.addView(progress, spinnerParams);

        TextView title = new TextView(this);
        title.setText(zh ? "正在进入静心之境" : "Entering Temple Walk");
        title.setTextColor(0xFFF2E5CA);
        title.setTextSize(21);
        title.setGravity(Gravity.CENTER);
        overlay.addView(title);

        TextView detail = new TextView(this);
        detail.setText(zh ? "正在加载场景与控制…" : "Loading scenes and controls…");
        detail.setTextColor(0xB8D9CEB3);
        detail.setTextSize(13);
        detail.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(9);
        overlay.addView(detail, detailParams);
        return overlay;
    }

    /**
     * GONE is only set at the end of the 240 ms fade. Once gone, later calls return at once.
     */
    private void hideLaunchOverlay() {
        if (launchOverlay == null || launchOverlay.getVisibility() != View.VISIBLE) {
            return;
        }
        launchOverlay.animate()
                .alpha(0f)
                .setDuration(240)
                .withEndAction(() -> launchOverlay.setVisibility(View.GONE))
                .start();
    }

    private int dp(int value) {
        // Converts density-independent pixels to device pixels, for example dp(32) at density 2.75
        // gives 88.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleOAuthIntent(intent);
    }

    /**
     * Returns false for anything other than a VIEW intent. That tells onCreate to restore or load
     * the page itself.
     */
    private boolean handleOAuthIntent(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        // Consume the redirect so a recreated activity does not handle it again.
        setIntent(new Intent(Intent.ACTION_MAIN));
        return oauth.complete(intent.getData());
    }

    /**
     * Without listener support nothing is registered. The listener only receives messages from
     * frames on the game origin.
     */
    private void registerGameLocation() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("game-location", MODE_PRIVATE);
        WebViewCompat.addWebMessageListener(webView, "TempleGameLocation", Collections.singleton(gameOrigin),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    if (!isMainFrame) {
                        return;
                    }
                    String data = message.getData();
                    // From the main frame: "load" replies with the stored text, or an empty string
                    // if none is stored. "clear" removes it. A message starting with "{" of up to
                    // 1024 characters replaces it, and anything else is ignored. The value is
                    // keyed by the origin string.
                    if ("load".equals(data)) {
                        replyProxy.postMessage(preferences.getString(gameOrigin, ""));
                    } else if ("clear".equals(data)) {
                        preferences.edit().remove(gameOrigin).apply();
                    } else if (data != null && data.length() <= 1024 && data.startsWith("{")) {
                        preferences.edit().putString(gameOrigin, data).apply();
                    }
                });
    }

    boolean isGameOrigin(Uri url) {
        Uri configured = Uri.parse(gameOrigin);
        return "https".equals(url.getScheme())
                && url.getUserInfo() == null
                && configured.getHost().equalsIgnoreCase(url.getHost())
                && httpsPort(configured) == httpsPort(url);
    }

    private static int httpsPort(Uri url) {
        return url.getPort() == -1 ? 443 : url.getPort();
    }

    private boolean isGamePage(Uri url) {
        String path = url.getPath();
        // A game page is the origin root or /index.html. The query string is not checked.
        return isGameOrigin(url)
                && (path == null || path.isEmpty() || "/".equals(path) || "/index.html".equals(path));
    }

    private void cancelVersionCheck() {
        if (versionCheck != null) {
            versionCheck.cancel();
        }
        // The field is cleared even without a call, so checkForWebUpdate may start a new check.
        versionCheck = null;
    }

    private void checkForWebUpdate() {
        // Skipped unless the page is ready, no check is running and no update dialog is open.
        // Pages carrying an "auth" query parameter are never checked.
        if (!pageReady || versionCheck != null || updateDialog != null) {
            return;
        }
        String current = webView.getUrl();
        if (current == null || !isGamePage(Uri.parse(current))) {
            return;
        }
        if (Uri.parse(current).getQueryParameter("auth") != null) {
            return;
        }
        // The HEAD request asks caches to bypass stored copies, so the version header comes from
        // the server.
        int checkedNavigation = navigationId;
        Request request = new Request.Builder()
                .url(gameOrigin + "/index.html")
                .head()
                .header("Cache-Control", "no-cache, no-store")
                .build();
        versionCheck = VERSION_CLIENT.newCall(request);
        versionCheck.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure still passes through finishVersionCheck so that versionCheck is cleared
                // on the UI thread.
                runOnUiThread(() -> finishVersionCheck(call, checkedNavigation, null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response; only the header is read, and the body is
                // never used.
                try (Response ignored = response) {
                    String version = response.isSuccessful()
                            ? response.header("X-Web-Version") : null;
                    runOnUiThread(() -> finishVersionCheck(call, checkedNavigation, version));
                }
            }
        });
    }

    private void finishVersionCheck(Call call, int checkedNavigation, String version) {
        // Results from a call that was cancelled or replaced are dropped by comparing identities.
        if (versionCheck != call) {
            return;
        }
        versionCheck = null;
        // The state is checked again because the activity may have paused, finished, navigated or
        // lost readiness while the request ran.
        if (!resumed || isFinishing() || navigationId != checkedNavigation || !pageReady
                || version == null || version.isEmpty()) {
            return;
        }
        // Captured now because offlineGame may change before the script callback runs.
        boolean offlineUpgrade = offlineGame;
        // The page reports 'current' for the same version, 'busy' for certain active modes of the
        // offline bundle, 'idle' while the start screen is showing and settled, and 'active'
        // otherwise. JSONObject.quote turns the header into a safe string literal for the script.
        String checkScript = "(()=>{const root=document.documentElement;"
                + "if(root.dataset.webVersion===" + JSONObject.quote(version) + ")return 'current';"
                + "if(root.hasAttribute('data-offline-bundle')&&root.matches('.is-meditating,.is-pilgrimage-active,.recording-clean-mode'))return 'busy';"
                + "const start=document.getElementById('start-screen');"
                + "return start&&!start.hidden&&!start.classList.contains('leaving')&&!start.classList.contains('is-loading')?'idle':'active';})()";
        webView.evaluateJavascript(checkScript, state -> {
            // evaluateJavascript returns its result JSON-encoded, hence the quoted strings in
            // these comparisons.
            if (!resumed || isFinishing() || navigationId != checkedNavigation || !pageReady
                    || "\"current\"".equals(state)) {
                return;
            }
            // On the idle start screen the reload happens without asking. 'busy' leads to no
            // action at all.
            if ("\"idle\"".equals(state)) {
                reloadOnline();
                return;
            }
            if ("\"active\"".equals(state)) {
                updateDialog = new AlertDialog.Builder(this)
                        .setMessage(offlineUpgrade
                                ? "网络已恢复。现在切换到在线版？"
                                : "网页已更新至 " + version + "。现在重新加载游戏？")
                        .setPositiveButton(offlineUpgrade ? "切换" : "更新", (dialog, which) -> reloadOnline())
                        .setNegativeButton("稍后", null)
                        .create();
                // Clearing the field when the dialog goes away lets later resumes check again.
                updateDialog.setOnDismissListener(dialog -> updateDialog = null);
                updateDialog.show();
            }
        });
    }

    private void reloadOnline() {
        // Offline mode is cleared before the reload, so the intercept hands the requests to the
        // network.
        offlineGame = false;
        pageReady = false;
        webView.reload();
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The step and recording bridges get the first chance to claim the request code; the
        // camera code is handled only if neither does.
        if (pilgrimageSteps.onPermissionResult(requestCode)) {
            return;
        }
        if (screenRecording.onPermissionResult(requestCode)) {
            return;
        }
        if (requestCode != CAMERA_PERMISSION || pendingCamera == null) {
            return;
        }
        PermissionRequest request = pendingCamera;
        pendingCamera = null;
        // The page may have navigated away while the system dialog was open, so the origin is
        // checked again before granting.
        if (hasCameraPermission() && webView.getUrl() != null
                && isGameOrigin(Uri.parse(webView.getUrl()))) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            request.deny();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recordingDownload.onActivityResult(requestCode, resultCode, data);
        screenRecording.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // WebView history is written into the bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resume event and version check are only sent while the game origin is showing.
        resumed = true;
        scriptureVideo.setResumed(true);
        screenRecording.setResumed(true);
        pilgrimageSteps.setResumed(true);
        multiplayer.setResumed(true);
        String current = webView.getUrl();
        if (current != null && isGameOrigin(Uri.parse(current))) {
            webView.evaluateJavascript("window.dispatchEvent(new Event('temple-android-resume'))", null);
            checkForWebUpdate();
        }
    }

    @Override
    protected void onPause() {
        // Cancelling here means a version result never arrives while paused.
        resumed = false;
        cancelVersionCheck();
        scriptureVideo.setResumed(false);
        screenRecording.setResumed(false);
        multiplayer.setResumed(false);
        pilgrimageSteps.setResumed(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes cookies to persistent storage so they survive if the process is killed after
        // stopping.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // The check, dialog and bridges are shut down before the WebView is destroyed, since the
        // bridges were built around it.
        cancelVersionCheck();
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        scriptureVideo.close();
        recordingDownload.close();
        screenRecording.cancel();
        pilgrimageSteps.cancel();
        multiplayer.close();
        webView.destroy();
        super.onDestroy();
    }
}
