/*
 * Stand-in for the Android System WebView engine (not the real engine), as a Robolectric shadow of
 * WebView. It keeps the web message listeners that androidx.webkit adds through the glue in
 * org.chromium.support_lib_glue, delivers the page's messages to the listeners whose origin rules
 * match, and hands the app's replies to the driver. Loads run the page lifecycle on the app's
 * WebViewClient: onPageStarted, shouldInterceptRequest, else a network fetch with OkHttp, then
 * onPageCommitVisible and onPageFinished with history, or onReceivedError. Scripts are shown to the
 * driver, whose answers complete their callbacks. Everything the engine sees goes to events().
 */
package com.teltalin.templewalk.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class EngineWebView extends ShadowWebView {
    /** What the engine supports, reported through the glue and on each message. */
    public static final String[] FEATURES = {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static final Deque<ValueCallback<String>> SCRIPTS = new ArrayDeque<>();
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static OkHttpClient network;
    /** Where the host prints what the engine sees. */
    public static Consumer<String> printer = line -> {};

    @RealObject private WebView view;

    private static final class Listener {
        final WebView view;
        final String name;
        final String[] rules;
        final InvocationHandler handler;
        /** One reply proxy per listener for the main frame of the page now shown. */
        InvocationHandler reply;

        Listener(WebView view, String name, String[] rules, InvocationHandler handler) {
            this.view = view;
            this.name = name;
            this.rules = rules;
            this.handler = handler;
        }

        boolean allows(String origin) {
            for (String rule : rules) {
                if ("*".equals(rule) || origin(rule).equals(origin)) return true;
            }
            return false;
        }
    }

    @Resetter
    public static void reset() {
        ShadowWebView.reset();
        LISTENERS.clear();
        SCRIPTS.clear();
        EVENTS.clear();
    }

    /** Lets androidx.webkit find the glue, which lives beside this class. */
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return EngineWebView.class.getClassLoader();
    }

    public static void addListener(WebView view, String name, String[] rules, InvocationHandler handler) {
        LISTENERS.add(new Listener(view, name, rules, handler));
    }

    public static void removeListener(WebView view, String name) {
        LISTENERS.removeIf(listener -> listener.view == view && listener.name.equals(name));
    }

    /** scheme://host[:port] of a URL, without the default port. */
    public static String origin(String url) {
        Uri uri = Uri.parse(url);
        int port = uri.getPort();
        boolean standard = port == -1 || port == ("https".equals(uri.getScheme()) ? 443 : 80);
        return uri.getScheme() + "://" + uri.getHost() + (standard ? "" : ":" + port);
    }

    static void emit(String line) {
        EVENTS.add(line);
        printer.accept(line);
    }

    public static List<String> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** Posts a page message (a String, or byte[] as an ArrayBuffer) from the page now shown. */
    public static int post(WebView view, String channel, Object data) {
        return post(view, channel, data, origin(view.getUrl()), true);
    }

    public static int post(WebView view, String channel, Object data, String origin, boolean mainFrame) {
        int delivered = 0;
        for (Listener listener : new ArrayList<>(LISTENERS)) {
            if (listener.view != view || !listener.name.equals(channel) || !listener.allows(origin)) continue;
            InvocationHandler reply = mainFrame ? listener.reply : null;
            if (reply == null) reply = reply(channel);
            if (mainFrame) listener.reply = reply;
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                    WebMessageListenerBoundaryInterface.class, listener.handler)
                .onPostMessage(view, message(data), Uri.parse(origin), mainFrame, reply);
            delivered++;
        }
        if (delivered == 0) emit("unheard " + channel + " from " + origin);
        return delivered;
    }

    private static InvocationHandler message(Object data) {
        InvocationHandler payload = (proxy, method, args) -> switch (method.getName()) {
            case "getType" -> data instanceof byte[] ? 1 : 0;
            case "getAsString" -> data instanceof String ? data : null;
            case "getAsArrayBuffer" -> data instanceof byte[] ? data : null;
            case "getSupportedFeatures" -> FEATURES.clone();
            default -> throw new UnsupportedOperationException(method.getName());
        };
        return (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data instanceof String ? data : null;
            case "getMessagePayload" -> payload;
            case "getPorts" -> new InvocationHandler[0];
            case "getSupportedFeatures" -> FEATURES.clone();
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    @SuppressWarnings("unchecked")
    private static InvocationHandler reply(String channel) {
        Object[] peer = new Object[1];
        return (proxy, method, args) -> switch (method.getName()) {
            case "postMessage" -> {
                emit("reply " + channel + " " + args[0]);
                yield null;
            }
            case "postMessageWithPayload" -> {
                WebMessagePayloadBoundaryInterface payload = BoundaryInterfaceReflectionUtil
                    .castToSuppLibClass(WebMessagePayloadBoundaryInterface.class, (InvocationHandler) args[0]);
                emit("reply " + channel + " " + (payload.getType() == 1
                    ? payload.getAsArrayBuffer().length + " bytes" : payload.getAsString()));
                yield null;
            }
            case "getOrCreatePeer" -> {
                if (peer[0] == null) peer[0] = ((Callable<Object>) args[0]).call();
                yield peer[0];
            }
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    /** Answers the oldest script still waiting for the page's result (JSON, as the page gives it). */
    public static boolean answer(String result) {
        ValueCallback<String> callback = SCRIPTS.poll();
        if (callback != null) callback.onReceiveValue(result);
        return callback != null;
    }

    /** A link the user follows: the app's client decides first. */
    public static void link(WebView view, String url) {
        WebResourceRequest request = request(url, true, "GET");
        if (!shadow(view).getWebViewClient().shouldOverrideUrlLoading(view, request)) view.loadUrl(url);
        else emit("link " + url + " kept from the WebView");
    }

    /** The page asks for the camera; the driver sees the app's decision. */
    public static void camera(WebView view) {
        String origin = origin(view.getUrl());
        shadow(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin + "/"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { emit("camera granted " + String.join(",", resources)); }
            @Override public void deny() { emit("camera denied"); }
        });
    }

    private static EngineWebView shadow(WebView view) {
        return (EngineWebView) org.robolectric.shadow.api.Shadow.extract(view);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        open(url, true);
    }

    /** A page given as data shows at its base URL, with nothing fetched. */
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        new Handler(Looper.getMainLooper()).postDelayed(() -> run(baseUrl, true, true), 50);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        if (getUrl() != null) open(getUrl(), false);
    }

    @Implementation
    @Override
    protected void goBack() {
        boolean back = canGoBack();
        super.goBack();
        if (back) open(getUrl(), false);
    }

    @Implementation
    @Override
    protected WebBackForwardList restoreState(android.os.Bundle state) {
        WebBackForwardList restored = super.restoreState(state);
        if (restored != null) open(restored.getCurrentItem().getUrl(), false);
        return restored;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        emit("js " + script.strip().lines().findFirst().orElse(""));
        if (callback != null) SCRIPTS.add(callback);
    }

    /** The engine's view takes the frame its parent lays out, as a plain View does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) throws Throwable {
        return (boolean) MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup())
            .findSpecial(View.class, "setFrame", MethodType.methodType(boolean.class, int.class, int.class, int.class, int.class), WebView.class)
            .invoke(view, left, top, right, bottom);
    }

    /** Every frame draws at once here. */
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    /** Loads start after a moment, as a real engine's do, so the page is never there at once. */
    private void open(String url, boolean push) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> run(url, push, false), 50);
    }

    /** The page lifecycle of one main-frame load, as the engine runs it on the UI thread. */
    private void run(String url, boolean push, boolean given) {
        if (wasDestroyCalled()) return;
        WebViewClient client = getWebViewClient();
        WebResourceRequest request = request(url, true, "GET");
        for (Listener listener : LISTENERS) {
            if (listener.view == view) listener.reply = null;
        }
        client.onPageStarted(view, url, null);
        WebResourceResponse intercepted = given ? null : client.shouldInterceptRequest(view, request);
        int status;
        if (given) {
            status = 200;
        } else if (intercepted != null) {
            status = intercepted.getStatusCode();
        } else {
            try (Response response = network().newCall(new Request.Builder().url(url).build()).execute()) {
                status = response.code();
            } catch (IOException | IllegalArgumentException failed) {
                int code = failed instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                    : failed instanceof ConnectException ? WebViewClient.ERROR_CONNECT
                    : failed instanceof InterruptedIOException ? WebViewClient.ERROR_TIMEOUT
                    : failed instanceof SSLException ? WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                    : WebViewClient.ERROR_IO;
                emit("load " + url + " failed " + code);
                client.onReceivedError(view, request, new WebResourceError() {
                    @Override public int getErrorCode() { return code; }
                    @Override public CharSequence getDescription() { return String.valueOf(failed); }
                });
                return;
            }
        }
        emit("load " + url + " " + status + (intercepted != null ? " (app)" : given ? " (data)" : ""));
        if (push) pushEntryToHistory(url);
        client.onPageCommitVisible(view, url);
        client.onPageFinished(view, url);
    }

    private static synchronized OkHttpClient network() {
        if (network == null) network = new OkHttpClient();
        return network;
    }

    static WebResourceRequest request(String url, boolean mainFrame, String method) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
