/*
 * Stand-ins for the device's WebView engine, which Robolectric lacks: the service worker
 * controller (Capacitor's Bridge asks for it), and the WebView's support for document-start
 * scripts and web message listeners, recording what the app installs so a test can post messages
 * as the page script would.
 */
package com.zenmerix;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class EngineShadows {

    private EngineShadows() {}

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** The engine's support for the page script and its message channel. */
    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)
                    || WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    /** Records the listener and the document-start script installed on each WebView. */
    @Implements(WebViewCompat.class)
    public static class Scripts {
        static final Map<WebView, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
        static final Map<WebView, String> scripts = new HashMap<>();

        @Implementation
        protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
                                                    WebViewCompat.WebMessageListener listener) {
            if ("WebifyNative".equals(name)) listeners.put(view, listener);
        }

        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script,
                                                                  Set<String> origins) {
            if (script.startsWith("var __WEBIFY_CFG")) scripts.put(view, script);
            return () -> {};
        }
    }
}
