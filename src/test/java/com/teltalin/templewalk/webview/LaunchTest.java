package com.teltalin.templewalk.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsOverlayOverWebViewLoadingOrigin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        assertEquals("https://localhost:8443", activity.getString(R.string.game_origin));
        assertEquals(View.VISIBLE, root.getChildAt(2).getVisibility());
        assertEquals("https://localhost:8443", shadowOf(web).getLastLoadedUrl());
    }
}
