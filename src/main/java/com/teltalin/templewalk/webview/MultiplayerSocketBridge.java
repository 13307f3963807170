/*
 * Relays one page's multiplayer session between a WebView and a WebSocket at the server origin's
 * "/ws" path. The page posts open, send and close actions through the "TempleMultiplayer"
 * listener, and socket events return to it as id-tagged "open", "message" and "close" posts
 * through emit. Socket callbacks are posted to the main-thread handler, and each one is checked
 * against the current socket, so events from a replaced socket are dropped. Page "state" messages
 * are stored in latestState, which the step bridge patches with walk positions while the page is
 * hidden or covered, and they are sent only after the server's welcome. A socket lost while paused
 * mid-walk is retried after three seconds instead of ending the session.
 */
package com.teltalin.templewalk.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

final class MultiplayerSocketBridge {
    /**
     * Redirects are not followed, so a redirect reply fails the handshake and reaches onFailure;
     * pings every 20 s keep an idle connection checked.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false)
            .pingInterval(20, TimeUnit.SECONDS)
            .connectTimeout(6, TimeUnit.SECONDS)
            .build();
    /**
     * A moving position with no follow-up within 850 ms is republished as standing still by
     * publishIdle.
     */
    private static final long WALK_IDLE_MS = 850;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both runnables are kept as single instances so removeCallbacks can cancel exactly what
     * postDelayed scheduled.
     */
    private final Runnable reconnect = this::connect;
    private final Runnable standStill = this::publishIdle;
    private final HttpUrl endpoint;

    private JavaScriptReplyProxy page;
    private WebSocket socket;
    private Request request;
    /**
     * Zero means no session; every emit is tagged with this id so the page can ignore posts for an
     * old session.
     */
    private int id;
    private boolean resumed;
    private String hello;
    private String pendingWelcome;
    /**
     * Makes "open" reach the page once per session, not again after each reconnect.
     */
    private boolean opened;
    private boolean walking;
    /**
     * True after a native walk position is published; page state is ignored until finishWalkFrame,
     * so the page cannot overwrite that position with a stale one.
     */
    private boolean awaitingWalkFrame;
    /**
     * Set by the server's welcome on the current socket; state and forwarded messages are held
     * back until then.
     */
    private boolean welcomed;
    private JSONObject latestState;

    MultiplayerSocketBridge(WebView view, String serverOrigin) {
        // The page's path is replaced by "/ws"; an unparsable origin throws here.
        endpoint = HttpUrl.get(serverOrigin).newBuilder().encodedPath("/ws").build();
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(view, "TempleMultiplayer",
                Collections.singleton(serverOrigin), (web, message, origin, main, reply) -> {
                    // Only the top-level frame may drive the socket.
                    if (!main) return;
                    try {
                        JSONObject event = new JSONObject(message.getData());
                        int sessionId = event.optInt("id");
                        // Ids must be positive because 0 stands for "no session".
                        if (sessionId <= 0) return;
                        String action = event.optString("action");
                        // "open" is accepted for any id and replaces the current session; "send"
                        // and "close" need the current id. Close emits first because close()
                        // clears page.
                        if ("open".equals(action)) open(sessionId, reply, event, serverOrigin);
                        else if (id == sessionId && "send".equals(action)) send(event.getString("data"));
                        else if (id == sessionId && "close".equals(action)) { emit("close", null); close(); }
                    } catch (JSONException | IllegalStateException ignored) {
                    }
                });
    }

    /**
     * close() runs first so the old socket is shut and its late callbacks fail the socket check.
     * Missing name, color, chatId or room become empty strings.
     */
    private void open(int sessionId, JavaScriptReplyProxy reply, JSONObject event, String origin) throws JSONException {
        close();
        page = reply;
        id = sessionId;
        hello = new JSONObject()
                .put("type", "hello")
                .put("name", event.optString("name"))
                .put("color", event.optString("color"))
                .put("chatId", event.optString("chatId"))
                .toString();
        HttpUrl socketUrl = endpoint.newBuilder()
                .addQueryParameter("room", event.optString("room"))
                .build();
        request = new Request.Builder().url(socketUrl).header("Origin", origin).build();
        connect();
    }

    private void connect() {
        if (request == null || socket != null) return;
        socket = CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                handler.post(() -> {
                    // Drops an open event from a socket that close or a newer connect has already
                    // replaced.
                    if (socket != webSocket) return;
                    // The hello goes out on every connection, reconnects included, so the server
                    // re-registers the player.
                    webSocket.send(hello);
                    if (!opened) emit("open", null);
                    opened = true;
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, String message) {
                handler.post(() -> receive(webSocket, message));
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close with a normal 1000 code so onClosed follows; this
                // runs on OkHttp's thread and touches no fields.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                handler.post(() -> disconnected(webSocket));
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                handler.post(() -> disconnected(webSocket));
            }
        });
    }

    /**
     * Non-JSON frames are dropped. A welcome marks the socket ready and at once pushes any stored
     * state.
     */
    private void receive(WebSocket from, String message) {
        if (socket != from) return;
        try {
            String type = new JSONObject(message).optString("type");
            if ("welcome".equals(type)) {
                welcomed = true;
                publishState();
                // Hold the welcome back until the page is visible again.
                if (!resumed) {
                    pendingWelcome = message;
                    return;
                }
            }
            // While hidden, snapshots are dropped rather than queued.
            if (!resumed && "snapshot".equals(type)) return;
            emit("message", message);
        } catch (JSONException ignored) {
        }
    }

    private void disconnected(WebSocket from) {
        if (socket != from) return;
        socket = null;
        welcomed = false;
        pendingWelcome = null;
        // Ends the session when the page is visible or no walk is running; otherwise the request
        // is kept and connect retries in 3000 ms, resending the hello.
        if (resumed || !walking) {
            emit("close", null);
            close();
            return;
        }
        handler.postDelayed(reconnect, 3000);
    }

    /**
     * Invalid JSON throws and the listener ignores the action; non-state messages sent before the
     * welcome are dropped, not queued.
     */
    private void send(String data) throws JSONException {
        JSONObject message = new JSONObject(data);
        if ("state".equals(message.optString("type"))) {
            if (awaitingWalkFrame) return;
            latestState = message.getJSONObject("state");
            // A hidden walk's position comes from updateWalkPosition, so the page's own state must
            // not claim movement.
            if (!resumed && walking) latestState.put("moving", false);
            publishState();
        } else if (welcomed && socket != null) {
            socket.send(data);
        }
    }

    /**
     * Resuming releases a held welcome; pausing mid-walk marks the player idle.
     */
    void setResumed(boolean value) {
        resumed = value;
        if (value && pendingWelcome != null) {
            emit("message", pendingWelcome);
            pendingWelcome = null;
        } else if (!value && walking) publishIdle();
    }

    void setWalking(boolean value) {
        walking = value;
    }

    /**
     * Ignored while hidden, so native positions keep priority until the page is visible and has
     * drawn.
     */
    void finishWalkFrame() {
        if (!resumed) return;
        awaitingWalkFrame = false;
        handler.removeCallbacks(standStill);
    }

    /**
     * Needs a page state to patch first. A dir of 0 keeps the previous dir, and step counters are
     * written only if the state has a "cultivation" object.
     */
    void updateWalkPosition(double x, double y, double heading, int dir,
                            int steps, int circuits, boolean walkingNow) {
        if (latestState == null) return;
        try {
            latestState.put("x", x).put("y", y).put("heading", heading)
                    .put("moving", walkingNow);
            if (dir != 0) latestState.put("dir", dir);
            JSONObject cultivation = latestState.optJSONObject("cultivation");
            if (cultivation != null) {
                cultivation.put("pilgrimageSteps", steps)
                        .put("pilgrimageCircuits", circuits);
            }
            awaitingWalkFrame = true;
            publishState();
            handler.removeCallbacks(standStill);
            // Each moving update pushes the idle timer back 850 ms; a non-moving update only
            // cancels it.
            if (walkingNow) handler.postDelayed(standStill, WALK_IDLE_MS);
        } catch (JSONException ignored) {
        }
    }

    private void publishIdle() {
        if (latestState == null || !latestState.optBoolean("moving")) return;
        try {
            latestState.put("moving", false);
            publishState();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Wraps the stored state as {"type":"state","state":...}; nothing is sent before the welcome.
     */
    private void publishState() throws JSONException {
        if (!welcomed || socket == null || latestState == null) return;
        socket.send(new JSONObject()
                .put("type", "state")
                .put("state", latestState)
                .toString());
    }

    /**
     * A null data removes the key, so "open" and "close" posts carry no "data" field.
     */
    private void emit(String type, String data) {
        if (page == null) return;
        try {
            page.postMessage(new JSONObject()
                    .put("id", id)
                    .put("type", type)
                    .put("data", data)
                    .toString());
        } catch (JSONException | IllegalStateException ignored) {
        }
    }

    /**
     * Resets all session state but keeps resumed and walking, which the activity and step bridge
     * own. socket is nulled before old.close so the old socket's close callback fails the socket
     * check.
     */
    void close() {
        handler.removeCallbacks(reconnect);
        handler.removeCallbacks(standStill);
        WebSocket old = socket;
        socket = null;
        request = null;
        page = null;
        id = 0;
        latestState = null;
        pendingWelcome = null;
        opened = false;
        welcomed = false;
        awaitingWalkFrame = false;
        if (old != null) old.close(1000, null);
    }
}
