/*
 * The rules and error paths the jobs rest on, related cases grouped: bundled assets, the game
 * origin and load errors, OAuth, the route and step counting, and the bridges' refusals.
 */
package com.teltalin.templewalk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.teltalin.templewalk.stubs.EngineWebView;
import com.teltalin.templewalk.stubs.GameServer;
import com.teltalin.templewalk.stubs.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends HostTest {
    @Test
    public void bundledGameServesOnlySafeAssetPaths() {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // The empty path, the root and the two page paths all serve HTML carrying a
        // Content-Security-Policy header.
        for (String path : new String[] {"", "/", "/privacy", "/community-rules", "/index.html"}) {
            WebResourceResponse page = BundledGame.load(assets, path);
            assertEquals("text/html", page.getMimeType());
            assertTrue(page.getResponseHeaders().containsKey("Content-Security-Policy"));
        }
        // These are refused in order: a parent-directory step, a space, a path under a file, a
        // missing leading slash, and a file not in the assets; each gives null.
        for (String path : new String[] {"/../game/index.html", "/a b.html", "/index.html/x", "index.html", "/gone.html"}) {
            assertNull(path, BundledGame.load(assets, path));
        }
        assertEquals(404, BundledGame.missing().getStatusCode());
        // The offline response is a 503 and, unlike the pages, carries no Content-Security-Policy
        // header.
        assertEquals(503, BundledGame.offline().getStatusCode());
        assertFalse(BundledGame.offline().getResponseHeaders().containsKey("Content-Security-Policy"));
    }

    @Test
    public void gameOriginAndLoadErrors() throws Exception {
        launch(null);
        MainActivity activity = host.controller().get();
        // The host is matched case-insensitively. An http scheme, a user part, a missing port or
        // another host each fails the origin check.
        assertTrue(activity.isGameOrigin(Uri.parse("https://LOCALHOST:8443/x")));
        for (String url : new String[] {"http://localhost:8443", "https://u@localhost:8443", "https://localhost", "https://example.com:8443"}) {
            assertFalse(url, activity.isGameOrigin(Uri.parse(url)));
        }
        assertEquals(0, EngineWebView.post(Host.webView(activity, false), "TempleGameLocation", "load", "https://example.com", true));
        // With the server closed, opening a page must raise a dialog naming the origin. Once the
        // server is back, the positive button retries and the page loads.
        server.close();
        send("link " + ORIGIN + "/privacy");
        assertTrue(seen.stream().anyMatch(line -> line.startsWith("dialog") && line.contains("无法打开 " + ORIGIN)));
        server = new GameServer(null).start();
        send("dialog POSITIVE");
        saw("load " + ORIGIN + "/privacy 200");
    }

    @Test
    public void oauthRefusesForeignFlowsAndCancels() throws Exception {
        launch(null);
        String flow = "0123456789abcdef0123456789abcdef";
        String authorize = "https://YOUR_PROJECT_REF.supabase.co/auth/v1/authorize?code_challenge_method=s256&redirect_to="
            + ORIGIN + "/android/oauth?flow=" + flow + "&code_challenge=";
        // There are three bad starts: a 42-character challenge, provider github, and a different
        // host. Each replies error, and the callback that follows loads nothing.
        send("page TempleGameOAuth " + authorize + "a".repeat(42) + "&provider=google",
            "page TempleGameOAuth " + authorize + "a".repeat(43) + "&provider=github",
            "page TempleGameOAuth " + authorize.replace("YOUR_PROJECT_REF", "other") + "a".repeat(43) + "&provider=google",
            "intent com.teltalin.templewalk://oauth/callback?flow=" + flow + "&code=abc");
        assertEquals(3, count("reply TempleGameOAuth error"));
        assertEquals(0, count("load " + ORIGIN + "/?auth"));
        // Provider apple is accepted. A callback whose flow has its zeros changed is ignored, and
        // the canceled one loads the origin with error=canceled, the only auth load so far.
        send("page TempleGameOAuth " + authorize + "a".repeat(43) + "&provider=apple",
            "intent com.teltalin.templewalk://oauth/callback?flow=" + flow.replace('0', '1') + "&code=abc",
            "intent com.teltalin.templewalk://oauth/callback?flow=" + flow + "&code=abc&error=canceled");
        assertEquals(1, count("load " + ORIGIN + "/?auth"));
        saw("load " + ORIGIN + "/?auth=oauth&error=canceled 200");
        send("page TempleGameOAuth " + authorize + "a".repeat(43) + "&provider=apple");
        // Setting the origin's stored start time to 1 must make the next matching callback be
        // refused, so the auth load count stays at 1.
        host.controller().get().getSharedPreferences("game-oauth", 0).edit().putLong(ORIGIN + ".started", 1).commit();
        send("intent com.teltalin.templewalk://oauth/callback?flow=" + flow + "&code=abc");
        assertEquals(1, count("load " + ORIGIN + "/?auth"));
    }

    @Test
    public void routeProgressWalksTheApproachThenCircuits() {
        // The rejected routes are: one approach segment with no other segment, a negative length,
        // and a zero length.
        assertThrows(IllegalArgumentException.class, () -> new PilgrimageRouteProgress(1, new double[] {5}));
        assertThrows(IllegalArgumentException.class, () -> new PilgrimageRouteProgress(0, new double[] {-1, 2}));
        assertThrows(IllegalArgumentException.class, () -> new PilgrimageRouteProgress(1, new double[] {2, 0}));
        // The expected values agree with 0.42 per step. 5 steps give 2.1, half of the 4.2
        // approach. 33 steps give 13.86; past the approach that leaves 9.66, which is two full 4.2
        // circuits plus 1.26 into the 2.1 segment at index 1, a fraction of 0.6.
        PilgrimageRouteProgress route = new PilgrimageRouteProgress(1, new double[] {4.2, 2.1, 2.1});
        route.update(5);
        assertEquals(0, route.segment());
        assertEquals(0.5, route.fraction(), 1e-9);
        route.update(33);
        assertEquals(1, route.segment());
        assertEquals(0.6, route.fraction(), 1e-9);
        assertEquals(2, route.circuits());
    }

    @Test
    public void stepsCountAWalkButNotNoise() {
        PilgrimageStepTracker walk = new PilgrimageStepTracker();
        PilgrimageStepTracker noise = new PilgrimageStepTracker();
        for (int sample = 1; sample <= 250; sample++) {
            // Samples arrive every 20 ms for 5 seconds. The walk is a 2 Hz swing of 3 around 9.8,
            // about ten cycles. The noise mixes a tiny 2 Hz swing with a strong 12 Hz one fed one
            // nanosecond later.
            long at = sample * 20_000_000L;
            walk.onAcceleration(0, 0, (float) (9.8 + 3 * Math.sin(2 * Math.PI * 2 * at / 1e9)), at);
            noise.onAcceleration(0, 0, (float) (9.8 + 0.05 * Math.sin(2 * Math.PI * 2 * at / 1e9)), at);
            noise.onAcceleration(0, 0, (float) (9.8 + 3 * Math.sin(2 * Math.PI * 12 * at / 1e9)), at + 1);
        }
        // The walk must count 8 to 10 steps, with its diagnostics shown on failure, and the noise
        // must count none.
        assertTrue(walk.diagnostics(), walk.steps() >= 8 && walk.steps() <= 10);
        assertEquals(0, noise.steps());
        // After these counter readings, the last lower than the one before, and two footfalls, the
        // total must be exactly 30.
        walk.onCounter(100, 1);
        walk.onCounter(130, 2);
        walk.onCounter(120, 1);
        walk.onFootfall(5);
        walk.onFootfall(5);
        assertEquals(30, walk.steps());
    }

    @Test
    public void downloadFailureDeletesTheDocument() throws Exception {
        launch(null);
        File chunk = File.createTempFile("chunk", ".bin");
        // The chunk is one byte over 256 KiB. Across the three downloads, only one activity for
        // result 2 may start. The oversized chunk must fail the save, show the failure toast and
        // delete rec.mp4.
        Files.write(chunk.toPath(), new byte[256 * 1024 + 1]);
        send("download http://localhost:8443/1", "download blob:" + ORIGIN + "/1",
            "download blob:" + ORIGIN + "/2", "result OK content://com.android.externalstorage.documents/document/rec.mp4",
            "bytes TempleRecordingDownload " + chunk);
        assertEquals(1, count("activity for result 2"));
        saw("toast 录像保存失败，请重试");
        assertTrue(seen.stream().anyMatch(line -> line.endsWith("documents/rec.mp4 deleted")));
    }

    @Test
    public void screenRecordingEndsCleanly() throws Exception {
        launch(null);
        // The sequence is a double start, then a cancelled consent, then a start stopped before
        // consent returns OK. It must produce one audio request, two cancelled replies and no
        // service start.
        send("page TempleScreenRecorder start", "page TempleScreenRecorder start", "grant", "result CANCELED",
            "page TempleScreenRecorder start", "page TempleScreenRecorder stop", "result OK");
        assertEquals(1, count("permission request 41"));
        assertEquals(2, count("reply TempleScreenRecorder {\"state\":\"cancelled\"}"));
        assertEquals(0, count("service start"));
    }

    @Test
    public void multiplayerNeedsTheCurrentSession() throws Exception {
        launch(null);
        // Session 0 gets no reply. Session 2, opened while paused, receives nothing until resume
        // and then the welcome once; closing session 3 does not close it.
        send("page TempleMultiplayer {\"id\":0,\"action\":\"open\",\"room\":\"r\"}", "wait 300");
        assertEquals(0, count("reply TempleMultiplayer"));
        send("pause", "page TempleMultiplayer {\"id\":2,\"action\":\"open\",\"room\":\"r\"}", "wait 300",
            "page TempleMultiplayer {\"id\":3,\"action\":\"close\"}");
        assertEquals(0, count("reply TempleMultiplayer {\"id\":2,\"type\":\"message\""));
        send("resume");
        assertEquals(1, count("reply TempleMultiplayer {\"id\":2,\"type\":\"message\",\"data\":\"{\\\"type\\\":\\\"welcome\\\""));
        assertEquals(0, count("reply TempleMultiplayer {\"id\":2,\"type\":\"close\"}"));
    }

    @Test
    public void scriptureVideoRefusesOtherSessionsAndUrls() throws Exception {
        launch(null);
        // The http video is refused for session 1. Session 2 opens over https but must never
        // report playing, and the bounds are sent for session 1. A five-character YouTube id
        // errors, and the browser bridge gives no reply.
        send("page TempleScriptureVideo {\"id\":1,\"action\":\"open\",\"url\":\"http://example.com/v.mp4\"}",
            "page TempleScriptureVideo {\"id\":2,\"action\":\"open\",\"url\":\"https://example.com/v.mp4\"}",
            "page TempleScriptureVideo {\"id\":1,\"action\":\"bounds\",\"visible\":true,\"right\":1,\"bottom\":1}",
            "page TempleScriptureVideo {\"id\":2,\"action\":\"openYouTube\",\"videoId\":\"short\"}",
            "page TempleScriptureBrowser short");
        saw("reply TempleScriptureVideo {\"id\":1,\"state\":\"error\"}");
        assertEquals(0, count("reply TempleScriptureVideo {\"id\":2,\"state\":\"playing\"}"));
        saw("reply TempleScriptureVideo {\"id\":2,\"state\":\"error\"}");
        assertEquals(0, count("reply TempleScriptureBrowser"));
    }
}
