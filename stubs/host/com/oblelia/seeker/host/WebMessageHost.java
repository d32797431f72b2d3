/*
 * Stand-in for the device WebView's web-message support, as Robolectric shadows listed in
 * robolectric.properties. There is no WebView engine under Robolectric, so these shadows play the
 * WebView's part: WEB_MESSAGE_LISTENER is supported, addWebMessageListener and
 * removeWebMessageListener record each listener per WebView and channel with its allowed origins,
 * and post() delivers a string message as the page at https://localhost (main frame) would and
 * hands back every reply. evaluateJavascript answers the 'zoofolio:back' dispatch with the page's
 * result: "true" when the page lets it through, "false" when it cancels it. The WebView package
 * and ServiceWorkerController are what Capacitor's Bridge needs to load.
 */
package com.oblelia.seeker.host;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

public final class WebMessageHost {
    public static final String PAGE_ORIGIN = "https://localhost";
    private static final Map<WebView, Map<String, Registration>> listeners = new WeakHashMap<>();
    private static boolean pageLetsBackThrough = true;

    private WebMessageHost() {}

    /**
     * Posts text on a channel as the page would. Returns the replies, which keep arriving as the
     * code posts them, or null when the page has no such channel object.
     */
    public static List<String> post(WebView webView, String channel, String text) {
        Map<String, Registration> channels = listeners.get(webView);
        Registration registration = channels == null ? null : channels.get(channel);
        if (registration == null || !(registration.origins.contains(PAGE_ORIGIN) || registration.origins.contains("*"))) {
            return null;
        }
        List<String> replies = new CopyOnWriteArrayList<>();
        JavaScriptReplyProxy reply = new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                replies.add(message);
            }

            @Override
            public void postMessage(byte[] message) {
                replies.add(Base64.getEncoder().encodeToString(message));
            }
        };
        registration.listener.onPostMessage(webView, new WebMessageCompat(text), Uri.parse(PAGE_ORIGIN), true, reply);
        return replies;
    }

    /** The channels the page has objects for. */
    public static Set<String> channels(WebView webView) {
        Map<String, Registration> channels = listeners.get(webView);
        return channels == null ? Set.of() : Set.copyOf(channels.keySet());
    }

    /** What the page's 'zoofolio:back' listener does with the next dispatch. */
    public static void pageLetsBackThrough(boolean letsThrough) {
        pageLetsBackThrough = letsThrough;
    }

    @Resetter
    public static void reset() {
        listeners.clear();
        pageLetsBackThrough = true;
    }

    private static final class Registration {
        final Set<String> origins;
        final WebViewCompat.WebMessageListener listener;

        Registration(Set<String> origins, WebViewCompat.WebMessageListener listener) {
            this.origins = origins;
            this.listener = listener;
        }
    }

    @Implements(WebViewFeature.class)
    public static final class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static final class Compat {
        @Implementation
        public static void addWebMessageListener(WebView webView, String channel, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            listeners.computeIfAbsent(webView, view -> new HashMap<>()).put(channel, new Registration(Set.copyOf(origins), listener));
        }

        @Implementation
        public static void removeWebMessageListener(WebView webView, String channel) {
            Map<String, Registration> channels = listeners.get(webView);
            if (channels != null) channels.remove(channel);
        }
    }

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "120.0.0.0";
            return info;
        }

        /** Scripts run after the caller returns, as in a WebView, and answer on the main thread. */
        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (callback == null) return;
            String result = script.contains("'zoofolio:back'") ? String.valueOf(pageLetsBackThrough) : "null";
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
        }
    }

    @Implements(ServiceWorkerController.class)
    public static final class ServiceWorkers {
        private static final ServiceWorkerController instance = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
                // No service workers run here, so the client is never called.
            }
        };

        @Implementation
        public static ServiceWorkerController getInstance() {
            return instance;
        }
    }
}
