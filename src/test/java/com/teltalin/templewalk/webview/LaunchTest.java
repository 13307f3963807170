/*
 * Checks the loading overlay of a freshly set-up MainActivity, loaded while the local game server
 * runs: the overlay is visible while the game origin is first loading and is gone once that load
 * has finished.
 */
package com.teltalin.templewalk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.teltalin.templewalk.stubs.EngineWebView;
import com.teltalin.templewalk.stubs.GameServer;
import com.teltalin.templewalk.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void overlayCoversTheGamePageUntilItLoads() throws Exception {
        try (GameServer server = new GameServer(null).start()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = Host.webView(activity, false);
            // The overlay is the third child of the WebView's parent.
            View overlay = ((ViewGroup) web.getParent()).getChildAt(2);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertEquals(activity.getString(R.string.game_origin), shadowOf(web).getLastLoadedUrl());
            // Host.settle lets the pending load run; afterwards the engine must have recorded a
            // 200 load of the origin.
            Host.settle();
            assertTrue(EngineWebView.events().contains("load https://localhost:8443 200"));
            assertEquals(View.GONE, overlay.getVisibility());
        }
    }
}
