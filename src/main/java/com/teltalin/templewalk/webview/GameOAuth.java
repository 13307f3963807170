/*
 * Lets the page at one origin start an OAuth sign-in in an external browser and later feeds the
 * result back into the WebView. The constructor registers a message listener for that origin's
 * main frame, which passes the message text to open. open checks the authorize URL, stores the
 * flow id and start time in private preferences keyed by origin, then launches the browser.
 * complete checks an app-scheme redirect against that stored flow and its age, clears the record,
 * and loads the origin's root with the code or a cancel marker, so open must precede complete and
 * a stored flow completes once.
 */
package com.teltalin.templewalk.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Authorizes only the embedded page's origin and enforces one bound, fresh OAuth flow. */
final class GameOAuth {
    private static final String AUTH_HOST = "YOUR_PROJECT_REF.supabase.co";
    /**
     * Exactly 32 lowercase hex characters.
     */
    private static final Pattern FLOW = Pattern.compile("[0-9a-f]{32}");
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9._~-]{1,2048}");
    /**
     * Exactly 43 base64url characters, the unpadded base64url length of a 32-byte SHA-256 digest.
     */
    private static final Pattern CHALLENGE = Pattern.compile("[A-Za-z0-9_-]{43}");
    /**
     * 15 minutes, which is 900000 ms.
     */
    private static final long FLOW_TIMEOUT = TimeUnit.MINUTES.toMillis(15);
    private final WebView webView;
    private final String origin;
    /**
     * Holds at most one pending flow per origin: the origin key maps to the flow id, and origin +
     * ".started" maps to its start time in epoch ms.
     */
    private final SharedPreferences pending;

    GameOAuth(Activity activity, WebView webView, String origin) {
        this.webView = webView;
        this.origin = origin;
        pending = activity.getSharedPreferences("game-oauth", Activity.MODE_PRIVATE);
        // Without listener support no bridge is installed, so the page cannot start a flow through
        // this object.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(
                webView, "TempleGameOAuth", Collections.singleton(origin),
                (view, message, source, mainFrame, reply) -> {
                    // Messages from subframes get no reply at all.
                    if (!mainFrame) return;
                    String data = message.getData();
                    // A null message becomes a null Uri, which open rejects, so the reply is
                    // "error".
                    reply.postMessage(open(activity, data == null ? null : Uri.parse(data))
                            ? "opened" : "error");
                });
    }

    private boolean open(Activity activity, Uri supabaseUri) {
        // Accepts only an https URL to the exact auth host and authorize path, with no fragment.
        if (supabaseUri == null || !"https".equals(supabaseUri.getScheme())
                || !AUTH_HOST.equals(supabaseUri.getEncodedAuthority())
                || !"/auth/v1/authorize".equals(supabaseUri.getEncodedPath())
                || supabaseUri.getFragment() != null) return false;
        final String provider = supabaseUri.getQueryParameter("provider");
        final String challenge = supabaseUri.getQueryParameter("code_challenge");
        final String callback = supabaseUri.getQueryParameter("redirect_to");
        // The redirect target must lead back to this origin's callback page; everything after the
        // prefix, e.g. origin + "/android/oauth?flow=" followed by 32 hex digits, becomes the flow
        // id.
        final String callbackPrefix = origin + "/android/oauth?flow=";
        if (!("google".equals(provider) || "apple".equals(provider))
                || !"s256".equals(supabaseUri.getQueryParameter("code_challenge_method"))
                || challenge == null || !CHALLENGE.matcher(challenge).matches()
                || callback == null || !callback.startsWith(callbackPrefix)) return false;
        final String flow = callback.substring(callbackPrefix.length());
        // commit writes synchronously, and a failed write stops before the browser opens; a new
        // open overwrites any earlier pending flow for this origin.
        if (!FLOW.matcher(flow).matches() || !pending.edit().putString(origin, flow)
                .putLong(origin + ".started", System.currentTimeMillis()).commit()) return false;
        try {
            // The BROWSABLE category limits the target to activities that accept links from a
            // browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, supabaseUri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException unavailable) {
            // Drops the just-stored flow so a failed launch leaves nothing to complete.
            clear();
            return false;
        }
    }

    boolean complete(Uri redirect) {
        if (redirect == null || !"com.teltalin.templewalk".equals(redirect.getScheme())
                || !"oauth".equals(redirect.getEncodedAuthority())
                || !"/callback".equals(redirect.getEncodedPath())
                || redirect.getFragment() != null) return false;
        final String flow = redirect.getQueryParameter("flow");
        // With no stored flow, started is 0, so elapsed equals the current epoch time, far past
        // the timeout, and the redirect is refused; a clock set backward gives a negative elapsed,
        // also refused.
        final long started = pending.getLong(origin + ".started", 0L);
        final long elapsed = System.currentTimeMillis() - started;
        if (flow == null || !FLOW.matcher(flow).matches()
                || !flow.equals(pending.getString(origin, ""))
                || elapsed < 0 || elapsed > FLOW_TIMEOUT) return false;
        final String code = redirect.getQueryParameter("code");
        // A cancel wins over any code in the same redirect.
        final boolean canceled = "canceled".equals(redirect.getQueryParameter("error"));
        // Produces e.g. origin + "/?auth=oauth&code=..." or origin +
        // "/?auth=oauth&error=canceled".
        Uri.Builder result = Uri.parse(origin + "/").buildUpon().appendQueryParameter("auth", "oauth");
        if (canceled) {
            result.appendQueryParameter("error", "canceled");
        } else if (code != null && CODE.matcher(code).matches()) {
            result.appendQueryParameter("code", code);
        } else {
            // With neither a cancel nor a well-formed code, the stored flow is kept, so a later
            // valid redirect can still finish within the timeout.
            return false;
        }
        // The record is cleared before loading, and a failed clear blocks the load, so one flow
        // cannot be completed twice.
        if (!clear()) return false;
        webView.loadUrl(result.build().toString());
        return true;
    }

    private boolean clear() {
        // commit reports whether both removals were persisted.
        return pending.edit().remove(origin).remove(origin + ".started").commit();
    }
}
