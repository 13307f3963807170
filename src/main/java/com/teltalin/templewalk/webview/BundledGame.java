/*
 * Maps a WebView request path to a file under the "game" asset folder and wraps it as a
 * WebResourceResponse, or returns null when the path is refused or no asset opens. load rewrites a
 * few short paths, filters the path to a plain character set with an extension, picks a MIME type
 * and attaches one of two fixed header maps. HTML documents get the policy headers, and everything
 * else gets only the nosniff and no-store pair. missing and offline build empty 404 and 503
 * responses with the base headers.
 */
package com.teltalin.templewalk.webview;

import android.content.res.AssetManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Same-origin asset loader that exposes only the game tree and safe document headers. */
final class BundledGame {

    /**
     * RESOURCE_HEADERS must stay above HTML_HEADERS: static fields initialize in textual order,
     * and htmlHeaders copies this map, so swapping the two lines would pass null to the HashMap
     * copy constructor and throw.
     */
    private static final Map<String, String> RESOURCE_HEADERS = resourceHeaders();
    private static final Map<String, String> HTML_HEADERS = htmlHeaders();

    private static Map<String, String> resourceHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Cache-Control", "no-store");
        // Read-only because the same instance is handed to every response.
        return Collections.unmodifiableMap(headers);
    }

    private static Map<String, String> htmlHeaders() {
        // Starting from a copy gives HTML the nosniff and no-store headers too, without altering
        // the shared base map.
        final Map<String, String> headers = new HashMap<>(RESOURCE_HEADERS);
        headers.put(
                "Content-Security-Policy",
                "default-src 'self'; "
                        + "script-src 'self' blob: 'unsafe-eval' "
                        + "https://www.youtube.com/iframe_api "
                        + "https://www.youtube.com/s/player/; "
                        + "worker-src 'self' blob:; "
                        + "style-src 'self' 'unsafe-inline'; "
                        + "img-src 'self' data: blob: https:; "
                        + "frame-src https://www.youtube.com "
                        + "https://www.youtube-nocookie.com; "
                        + "connect-src 'self' blob: wss: https:; "
                        + "media-src 'self' blob: https:; "
                        + "font-src 'self' data:; "
                        + "object-src 'none'; "
                        + "base-uri 'none'; "
                        + "frame-ancestors 'self'");
        // Camera and display capture are allowed only for this origin;
        // microphone and geolocation remain denied.
        headers.put("Permissions-Policy",
                "camera=(self), microphone=(), geolocation=(), "
                        + "display-capture=(self)");
        headers.put("Referrer-Policy", "strict-origin-when-cross-origin");
        return Collections.unmodifiableMap(headers);
    }

    static WebResourceResponse load(AssetManager assets, String path) {
        // An empty path or the root serves the entry page, so "" and "/" both become
        // "/index.html".
        if (path == null || path.isEmpty() || "/".equals(path)) path = "/index.html";
        if ("/privacy".equals(path)) path = "/privacy.html";
        if ("/community-rules".equals(path)) path = "/community-rules.html";
        // Only a leading slash followed by letters, digits, underscore, dot, slash or hyphen
        // passes, and any ".." is refused, so the asset path cannot climb out of the game folder.
        if (!path.matches("/[a-zA-Z0-9_./-]+") || path.contains("..")) return null;
        final int dot = path.lastIndexOf('.');
        // The last dot must fall in the final segment: "/a.b/c" has its dot at 2 and last slash at
        // 4, so it is refused; "/app.js" has its dot at 4 past the slash at 0, giving extension
        // "js".
        if (dot <= path.lastIndexOf('/')) return null;
        final String extension = path.substring(dot + 1);
        try {
            // Opening before the MIME lookup means an absent asset throws here and yields null.
            final InputStream body = assets.open("game" + path, AssetManager.ACCESS_STREAMING);
            // These three types are fixed here; any other extension goes to the platform table,
            // which may return null.
            final String mime = switch (extension) {
                case "js" -> "text/javascript";
                case "wasm" -> "application/wasm";
                case "glb" -> "model/gltf-binary";
                default -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            };
            final String encoding = mime != null && mime.startsWith("text/") ? "UTF-8" : null;
            // Unknown types fall back to application/octet-stream, and only ".html" receives the
            // CSP, Permissions and Referrer headers.
            return new WebResourceResponse(
                    mime == null ? "application/octet-stream" : mime, encoding, 200, "OK",
                    "html".equals(extension) ? HTML_HEADERS : RESOURCE_HEADERS, body);
        } catch (IOException ignored) {
            // Any open failure, including a file that is not there, becomes null rather than an
            // error response.
            return null;
        }
    }

    /**
     * Empty-body 404 carrying the base headers.
     */
    static WebResourceResponse missing() {
        return new WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not Found", RESOURCE_HEADERS,
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Empty-body 503 carrying the base headers.
     */
    static WebResourceResponse offline() {
        return new WebResourceResponse(
                "text/plain", "UTF-8", 503, "Service Unavailable",
                RESOURCE_HEADERS, new ByteArrayInputStream(new byte[0]));
    }
}
