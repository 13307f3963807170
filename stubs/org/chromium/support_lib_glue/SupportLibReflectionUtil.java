/*
 * Stand-in for the Android System WebView engine's support-library glue (not the real engine):
 * androidx.webkit finds this class through the WebView class loader and asks it for the provider
 * factory. It reports web message listeners and array-buffer messages and hands each WebView's
 * provider calls to EngineWebView, which keeps the listeners.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import com.teltalin.templewalk.stubs.EngineWebView;

import java.lang.reflect.InvocationHandler;

public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> EngineWebView.FEATURES.clone();
            case "createWebView" -> provider((WebView) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> switch (method.getName()) {
            case "addWebMessageListener" -> {
                EngineWebView.addListener(view, (String) args[0], (String[]) args[1],
                    (InvocationHandler) args[2]);
                yield null;
            }
            case "removeWebMessageListener" -> {
                EngineWebView.removeListener(view, (String) args[0]);
                yield null;
            }
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }
}
