/*
 * Stand-in for the game's server (not in this repository), built on okhttp's mockwebserver3. Over
 * HTTPS at the origin that R.string.game_origin names, with res/raw/temple_walk_local as its
 * certificate (the key lies beside this file), it serves the pages of src/main/assets/game with
 * X-Web-Version (the system property web.version, else the version the bundled index.html
 * declares), and on /ws?room= it seats WebSocket players: hello gets a welcome with the player's id
 * and room, each state is kept and sent to the others as a snapshot of the room, other frames are
 * relayed to the others, and a close removes the player. Alone: GameServer [version].
 */
package com.teltalin.templewalk.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MockWebServer uses this class as its dispatcher, so dispatch answers every request. A /ws
 * request becomes a WebSocket upgrade bound to a new Seat for the room in the query, and a missing
 * room becomes the empty string. Any other path is served from the game folder: / means
 * index.html, and a path with no dot that names no file falls back to the same path plus .html.
 * All Seats share the rooms map and the id counter, so player ids start at 1 and rise across every
 * room. A room's map appears on its first frame, and a socket joins it only on hello.
 */
public final class GameServer extends Dispatcher implements Closeable {
    private static final File GAME = new File("src/main/assets/game");

    private final MockWebServer server = new MockWebServer();
    private final String version;
    private final Map<String, Map<WebSocket, Player>> rooms = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private static final class Player {
        final int id;
        final JSONObject hello;
        JSONObject state;

        Player(int id, JSONObject hello) {
            this.id = id;
            this.hello = hello;
        }
    }

    public GameServer(String version) {
        this.version = version != null ? version : System.getProperty("web.version", bundledVersion());
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? args[0] : null).start();
        System.out.println("game server at " + origin() + ", version " + server.version);
    }

    /** The origin of res/values/strings.xml's game_origin. */
    public static String origin() {
        return find("src/main/res/values/strings.xml", "name=\"game_origin\"[^>]*>([^<]+)<");
    }

    static String bundledVersion() {
        return find(GAME + "/index.html", "data-web-version=\"([^\"]*)\"");
    }

    private static String find(String file, String pattern) {
        Matcher match = Pattern.compile(pattern).matcher(read(file));
        if (!match.find()) throw new IllegalStateException(pattern + " not in " + file);
        return match.group(1);
    }

    private static String read(String file) {
        try {
            return Files.readString(new File(file).toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public GameServer start() throws IOException {
        HttpUrl origin = HttpUrl.get(origin());
        HeldCertificate certificate = HeldCertificate.decode(
            read("src/main/res/raw/temple_walk_local") + read("stubs/temple_walk_local.key"));
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate)
            .build().sslSocketFactory());
        server.setDispatcher(this);
        server.start(InetAddress.getByName(origin.host()), origin.port());
        return this;
    }

    @Override
    public void close() {
        server.close();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getUrl();
        String path = url.encodedPath();
        if ("/ws".equals(path)) {
            String room = url.queryParameter("room");
            return new MockResponse.Builder().webSocketUpgrade(new Seat(room == null ? "" : room)).build();
        }
        if ("/".equals(path)) path = "/index.html";
        File file = new File(GAME, path);
        if (!file.isFile() && !path.contains(".")) file = new File(GAME, path + ".html");
        boolean head = "HEAD".equals(request.getMethod());
        // A path containing .. gets 404 whatever the method. A method other than GET or HEAD gets
        // 405 only once the file is found. HEAD gets the same headers as GET but no body.
        if (path.contains("..") || !file.isFile()) return new MockResponse.Builder().code(404).build();
        if (!head && !"GET".equals(request.getMethod())) return new MockResponse.Builder().code(405).build();
        String type = URLConnection.guessContentTypeFromName(file.getName());
        MockResponse.Builder response = new MockResponse.Builder()
            .setHeader("Content-Type", type == null ? "application/octet-stream"
                : type.startsWith("text/") ? type + "; charset=utf-8" : type)
            .setHeader("X-Web-Version", version);
        try {
            return head ? response.build() : response.body(new Buffer().write(Files.readAllBytes(file.toPath()))).build();
        } catch (IOException e) {
            return new MockResponse.Builder().code(500).build();
        }
    }

    /** One WebSocket connection in a room. */
    private final class Seat extends WebSocketListener {
        private final String room;
        private Player player;

        Seat(String room) {
            this.room = room;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            Map<WebSocket, Player> members = rooms.computeIfAbsent(room, key -> new ConcurrentHashMap<>());
            try {
                JSONObject frame = new JSONObject(text);
                String type = frame.optString("type");
                if ("hello".equals(type)) {
                    player = new Player(ids.incrementAndGet(), frame);
                    members.put(socket, player);
                    socket.send(new JSONObject().put("type", "welcome").put("id", player.id)
                        .put("room", room).toString());
                    return;
                }
                if (player == null) return;
                if ("state".equals(type)) {
                    player.state = frame.optJSONObject("state");
                    text = snapshot(members);
                }
                for (Map.Entry<WebSocket, Player> other : members.entrySet()) {
                    if (other.getKey() != socket) other.getKey().send(text);
                }
            } catch (JSONException notJson) {
                // Frames that are not JSON objects are dropped.
            }
        }

        private String snapshot(Map<WebSocket, Player> members) throws JSONException {
            JSONArray players = new JSONArray();
            for (Player member : members.values()) {
                if (member.state == null) continue;
                players.put(new JSONObject().put("id", member.id)
                    .put("name", member.hello.optString("name"))
                    .put("color", member.hello.optString("color"))
                    .put("chatId", member.hello.optString("chatId"))
                    .put("state", member.state));
            }
            return new JSONObject().put("type", "snapshot").put("room", room)
                .put("players", players).toString();
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            leave(socket);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            leave(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable failure, Response response) {
            leave(socket);
        }

        private void leave(WebSocket socket) {
            Map<WebSocket, Player> members = rooms.get(room);
            if (members != null) members.remove(socket);
        }
    }
}
