/*
 * Starts MainActivity in Robolectric as the device would, with the engine stand-ins of
 * EngineShadows, and plays the WebView engine's callbacks on a page.
 */
package com.zenmerix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class AppHost {

    private AppHost() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        EngineShadows.Scripts.listeners.clear();
        EngineShadows.Scripts.scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView root(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** A private field of the app's object, such as MainActivity's transitions or stack. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to five seconds, running the main looper, for value to give non-null; returns it. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        T result = value.get();
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            result = value.get();
        }
        return result;
    }

    /** Waits for work on other threads, failing when it never holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        if (await(() -> done.getAsBoolean() ? true : null) == null) throw new AssertionError("timed out");
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The page the app shows: the stack's top, or the root. */
    static WebView active(MainActivity activity) {
        PageStack stack = field(activity, "stack");
        return stack != null ? stack.top() : root(activity);
    }

    /** Loads a page as the engine would and lets its reveal run to the end. */
    static void show(WebView view, String url) {
        load(view, url);
        idle(1000);
    }

    /** The root showing the app's start page, and the page script's channel on it. */
    static Page appPage(MainActivity activity) {
        WebView root = root(activity);
        show(root, "https://app.example.com/");
        return new Page(root);
    }

    /** The page script's channel on one WebView: what the app answers arrives in received. */
    static final class Page extends JavaScriptReplyProxy {
        final WebView view;
        final List<JSONObject> received = new ArrayList<>();

        Page(WebView view) { this.view = view; }

        void post(String json) {
            EngineShadows.Scripts.listeners.get(view).onPostMessage(view, new WebMessageCompat(json),
                    Uri.parse("https://app.example.com"), true, this);
            ShadowLooper.idleMainLooper();
        }

        JSONObject last() { return received.isEmpty() ? null : received.get(received.size() - 1); }

        @Override public void postMessage(String message) {
            try { received.add(new JSONObject(message)); } catch (Exception e) { throw new AssertionError(e); }
        }

        @Override public void postMessage(byte[] message) { throw new AssertionError("binary message"); }
    }

    /** A tap on a link in the page: the engine asks the page's client first. */
    static boolean click(WebView view, String url) {
        boolean handled = shadowOf(view).getWebViewClient()
                .shouldOverrideUrlLoading(view, request(url, true, "GET", null));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    /** The engine finishing a page: started, commit visible, finished. */
    static void load(WebView view, String url) {
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, url);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        ShadowLooper.idleMainLooper();
    }

    static WebResourceRequest request(String url, boolean mainFrame, String method,
                                      Map<String, String> headers) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() {
                return headers == null ? Collections.emptyMap() : headers;
            }
        };
    }
}
