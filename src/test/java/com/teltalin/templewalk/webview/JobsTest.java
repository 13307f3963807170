/*
 * One test a job of shared/JOBS.md, each driven through the real MainActivity in its host with the
 * start command's own commands, and read where the user or the page sees the result.
 */
package com.teltalin.templewalk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.teltalin.templewalk.stubs.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every test except the offline one starts through HostTest.launch. Each then checks the lines
 * collected in seen, with saw testing that a line is present and count giving exact totals by
 * prefix.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends HostTest {
    @Test
    public void launchWalksHistoryAndRestores() throws Exception {
        // After recreate, the restored activity must still show the privacy page. The first back
        // then returns to the origin, and the second, with no history left, finishes the activity.
        launch(null);
        send("link " + ORIGIN + "/privacy", "recreate");
        assertEquals(ORIGIN + "/privacy", Host.webView(host.controller().get(), false).getUrl());
        send("back");
        assertEquals(ORIGIN, Host.webView(host.controller().get(), false).getUrl());
        send("back");
        assertTrue(host.controller().get().isFinishing());
    }

    @Test
    public void navigationKeepsTheOriginAndSendsOthersOut() throws Exception {
        launch(null);
        // Three outcomes are expected: a foreign https page goes to another activity, a mailto
        // link is kept out of the WebView, and a path on the game origin loads in it with status
        // 200.
        send("link https://example.com/page", "link mailto:a@example.com", "link " + ORIGIN + "/community-rules");
        saw("activity https://example.com/page");
        saw("link mailto:a@example.com kept from the WebView");
        saw("load " + ORIGIN + "/community-rules 200");
    }

    @Test
    public void offlineServesTheBundledGame() {
        // Host.launch is called directly, so no game server runs. Every load is then expected to
        // come from the bundled copy, marked "(app)", with a 404 for a path it lacks.
        host = Host.launch(seen::add);
        send("link " + ORIGIN + "/privacy", "link " + ORIGIN + "/gone.html");
        saw("toast 网络不可用，已打开离线内置版");
        saw("load " + ORIGIN + " 200 (app)");
        saw("load " + ORIGIN + "/privacy 200 (app)");
        saw("load " + ORIGIN + "/gone.html 404 (app)");
        // The version label script must run exactly once, even though three bundled pages load.
        assertEquals(1, count("js document.querySelectorAll('[data-web-version-label]')"));
    }

    @Test
    public void cameraIsGrantedOnceTheAppMayUseIt() throws Exception {
        launch(null);
        // The camera request is expected with request code 1; after grant, the page's
        // VIDEO_CAPTURE resource is granted.
        send("camera", "grant");
        saw("permission request 1 android.permission.CAMERA");
        saw("camera granted android.webkit.resource.VIDEO_CAPTURE");
    }

    @Test
    public void anIdlePageReloadsForANewVersion() throws Exception {
        // The game server reports version 9.9.9. After pause, resume and the page answering
        // "idle", the origin must have loaded twice: the start load plus one reload.
        launch("9.9.9");
        send("pause", "resume", "js \"idle\"");
        assertEquals(2, count("load " + ORIGIN + " 200"));
    }

    @Test
    public void gameLocationIsSavedLoadedAndCleared() throws Exception {
        launch(null);
        // The commands are save, load, clear, load. Only the two loads reply, first with the saved
        // JSON and then with an empty value.
        send("page TempleGameLocation {\"x\":1}", "page TempleGameLocation load",
            "page TempleGameLocation clear", "page TempleGameLocation load");
        assertEquals(List.of("reply TempleGameLocation {\"x\":1}", "reply TempleGameLocation "),
            seen.stream().filter(line -> line.startsWith("reply")).toList());
    }

    @Test
    public void oauthOpensTheBrowserAndCompletesOnce() throws Exception {
        launch(null);
        // The flow is 32 hex characters and the code challenge is 43 characters; RulesTest shows
        // that 42 is refused.
        String flow = "0123456789abcdef0123456789abcdef";
        send("page TempleGameOAuth https://YOUR_PROJECT_REF.supabase.co/auth/v1/authorize?provider=google"
            + "&code_challenge_method=s256&code_challenge=" + "a".repeat(43)
            + "&redirect_to=" + ORIGIN + "/android/oauth?flow=" + flow);
        saw("reply TempleGameOAuth opened");
        assertEquals(1, count("activity https://YOUR_PROJECT_REF.supabase.co/auth/v1/authorize"));
        // The same callback arrives twice, yet the origin must load with the code only once.
        send("intent com.teltalin.templewalk://oauth/callback?flow=" + flow + "&code=abc",
            "intent com.teltalin.templewalk://oauth/callback?flow=" + flow + "&code=abc");
        assertEquals(1, count("load " + ORIGIN + "/?auth=oauth&code=abc 200"));
    }

    @Test
    public void recordingDownloadWritesThePickedDocument() throws Exception {
        launch(null);
        File chunk = File.createTempFile("chunk", ".bin");
        // A 1000-byte chunk is written through the picked document, and its file under documents/
        // must end up exactly 1000 bytes long.
        Files.write(chunk.toPath(), new byte[1000]);
        send("download blob:" + ORIGIN + "/1", "result OK content://com.android.externalstorage.documents/document/rec.mp4",
            "bytes TempleRecordingDownload " + chunk, "page TempleRecordingDownload done");
        saw("reply TempleRecordingDownload next");
        saw("toast 录像已保存");
        assertTrue(seen.stream().anyMatch(line -> line.endsWith("documents/rec.mp4 1000 bytes")));
    }

    @Test
    public void scriptureVideoPlaysAndEmbedsReport() throws Exception {
        launch(null);
        // Session 1 plays a direct https video, becomes visible, then pauses. Session 2 opens an
        // 11-character YouTube id and is reported loaded once the embed page says so.
        send("page TempleScriptureVideo {\"id\":1,\"action\":\"open\",\"url\":\"https://example.com/v.mp4\"}",
            "page TempleScriptureVideo {\"id\":1,\"action\":\"bounds\",\"visible\":true,\"right\":1,\"bottom\":0.5}",
            "page TempleScriptureVideo {\"id\":1,\"action\":\"pause\"}",
            "page TempleScriptureVideo {\"id\":2,\"action\":\"openYouTube\",\"videoId\":\"abcdefghijk\"}",
            "embed TempleScriptureEmbed loaded");
        saw("reply TempleScriptureVideo {\"id\":1,\"state\":\"playing\"}");
        saw("reply TempleScriptureVideo {\"id\":1,\"state\":\"paused\"}");
        saw("reply TempleScriptureVideo {\"id\":2,\"state\":\"loaded\"}");
    }

    @Test
    public void scriptureBrowserOpensACustomTab() throws Exception {
        launch(null);
        send("page TempleScriptureBrowser abcdefghijk");
        // The 11-character id becomes a YouTube watch URL, launched as an intent for one browser
        // package.
        assertEquals(1, count("activity https://www.youtube.com/watch?v=abcdefghijk#Intent;package=org.example.browser;"));
    }

    @Test
    public void screenRecordingIsPreviewedAndSaved() throws Exception {
        launch(null);
        // The waits give the recording time to start and to stop. After stop, the dialog shown
        // with the preview is accepted with its positive button.
        send("page TempleScreenRecorder start", "grant", "result OK", "wait 300",
            "page TempleScreenRecorder stop", "wait 300", "dialog POSITIVE", "wait 300");
        // Audio capture asks for RECORD_AUDIO with request code 41. The saved reply must appear
        // exactly once, with audible false.
        saw("permission request 41 android.permission.RECORD_AUDIO");
        saw("reply TempleScreenRecorder {\"state\":\"started\"}");
        saw("reply TempleScreenRecorder {\"state\":\"preview\"}");
        assertEquals(1, count("reply TempleScreenRecorder {\"state\":\"saved\",\"audible\":false,\"fileName\":\"TempleWalk-"));
        // An .mp4 file must be reported deleted, and the saved copy must be inserted through the
        // content resolver as video/mp4.
        assertTrue(seen.stream().anyMatch(line -> line.startsWith("file ") && line.endsWith(".mp4 deleted")));
        assertEquals("video/mp4", shadowOf(host.controller().get().getContentResolver())
            .getInsertStatements().get(0).getContentValues().getAsString("mime_type"));
    }

    @Test
    public void pilgrimageCountsStepsInTheForeground() throws Exception {
        launch(null);
        // One detected step on a route of lengths 10 and 20 must show in notification 108. It must
        // also appear in exactly one steps reply and one stopped reply, both counting 1.
        send("page TemplePilgrimageSteps {\"id\":1,\"action\":\"start\",\"route\":{\"lengths\":[10,20],\"approachSegments\":1}}",
            "grant", "sensor step_detector 1", "page TemplePilgrimageSteps {\"id\":1,\"action\":\"stop\"}");
        saw("notification 108 正在行香 / 已走 1 步 · 已绕 0 圈");
        assertEquals(1, count("reply TemplePilgrimageSteps {\"id\":1,\"state\":\"steps\",\"steps\":1,"));
        assertEquals(1, count("reply TemplePilgrimageSteps {\"id\":1,\"state\":\"stopped\",\"steps\":1,"));
    }

    @Test
    public void multiplayerRelaysThroughTheRoom() throws Exception {
        launch(null);
        LinkedBlockingQueue<String> other = new LinkedBlockingQueue<>();
        // A second client joins room r1 directly on the game server's socket and must be welcomed
        // before the page opens the same room.
        WebSocket peer = new OkHttpClient().newWebSocket(new Request.Builder().url(ORIGIN + "/ws?room=r1").build(),
            new WebSocketListener() {
                @Override
                public void onMessage(WebSocket socket, String text) {
                    other.add(text);
                }
            });
        peer.send("{\"type\":\"hello\",\"name\":\"b\"}");
        assertTrue(other.poll(5, TimeUnit.SECONDS).contains("welcome"));
        // The state message the page sends, with x equal to 7, must reach the peer. The page must
        // see the room's welcome exactly once, and then a close reply.
        send("page TempleMultiplayer {\"id\":1,\"action\":\"open\",\"room\":\"r1\",\"name\":\"a\"}", "wait 300",
            "page TempleMultiplayer {\"id\":1,\"action\":\"send\",\"data\":\"{\\\"type\\\":\\\"state\\\",\\\"state\\\":{\\\"x\\\":7}}\"}",
            "wait 300", "page TempleMultiplayer {\"id\":1,\"action\":\"close\"}");
        assertTrue(other.poll(5, TimeUnit.SECONDS).contains("\"x\":7"));
        assertEquals(1, count("reply TempleMultiplayer {\"id\":1,\"type\":\"message\",\"data\":\"{\\\"type\\\":\\\"welcome\\\""));
        saw("reply TempleMultiplayer {\"id\":1,\"type\":\"close\"}");
        peer.close(1000, null);
    }
}
