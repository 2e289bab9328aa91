/*
 * Drives a launched MainActivity through failed, lost and slow connections, and a custom splash,
 * by calling the WebView client, the activity's network callback and the overlays' JavaScript
 * interfaces directly, then reading the overlays' private views. A failed main-frame load sends
 * the root to the bundled offline page, which carries the failed URL. Losing and regaining the
 * network updates the banner and reloads that failure once. A load stuck past the slow threshold
 * brings up the slow overlay, whose dismiss and retry are exercised, and a custom splash stays
 * until its page reports done.
 */
package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    /**
     * Reports a main-frame error with code -2 (WebViewClient.ERROR_HOST_LOOKUP), then runs the
     * looper so the app's posted reaction happens before the test checks.
     */
    private static void fail(WebView view, String url) {
        shadowOf(view).getWebViewClient().onReceivedError(view, AppHost.request(url, true, "GET", null),
                new WebResourceError() {
                    @Override public int getErrorCode() { return -2; }
                    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        AppHost.idle(100);
    }

    /**
     * Calls each public method of that name on the JavaScript interface object, as the page's
     * script would, then runs the looper for 500 ms for the work it posts.
     */
    private static void callJs(Object bridge, String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        AppHost.idle(500);
    }

    @Test
    public void offlinePageBannersAndOneReloadOnReconnect() {
        MainActivity activity = AppHost.launch(null).get();
        WebView root = AppHost.root(activity);
        AppHost.show(root, "https://app.example.com/");
        String failed = "https://app.example.com/news?id=1";
        fail(root, failed);
        // The offline page receives the failed URL, encoded, in its fragment after "u=".
        assertEquals("file:///android_asset/public/offline.html#u=" + Uri.encode(failed), AppHost.lastUrl(root));
        AppHost.show(root, AppHost.lastUrl(root));

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback network = AppHost.field(activity, "networkCallback");
        // No active network, so any check the app makes agrees with the lost callback that
        // follows.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Passes the first known network, or null when Robolectric lists none.
        network.onLost(cm.getAllNetworks().length > 0 ? cm.getAllNetworks()[0] : null);
        AppHost.idle(600);
        WebifyOverlays overlays = AppHost.field(activity, "overlays");
        TextView banner = AppHost.field(overlays, "banner");
        assertEquals("You are offline", banner.getText().toString());

        network.onAvailable((Network) null);
        AppHost.idle(100);
        assertEquals("Reconnecting…", banner.getText().toString());
        // On reconnect the banner says "Reconnecting…" and the root is sent back to the URL that
        // failed.
        assertEquals(failed, AppHost.lastUrl(root));
        AppHost.show(root, failed);
        // Once that reload finishes, the banner changes to "Back online".
        assertEquals("Back online", banner.getText().toString());

        // A second drop and return does not reload the same failure again.
        network.onLost(null);
        AppHost.idle(600);
        network.onAvailable((Network) null);
        AppHost.idle(100);
        assertEquals(failed, AppHost.lastUrl(root));
        // The banner never returns to "Reconnecting…", which shows no second reload was started.
        assertEquals("Back online", banner.getText().toString());
    }

    @Test
    public void aStuckLoadShowsTheSlowPageWhoseRetryReloads() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        WebView root = AppHost.root(activity);
        AppHost.show(root, "https://app.example.com/");
        // The click starts a load that is never finished, and 11 s passes the shipped 10 s
        // slowThresholdMs.
        AppHost.click(root, "https://app.example.com/slow");
        AppHost.idle(11_000);
        WebifyOverlays overlays = AppHost.field(activity, "overlays");
        WebView slow = AppHost.field(overlays, "slow");
        // The slow page, like the offline page, receives the stuck URL in its fragment.
        assertTrue(AppHost.lastUrl(slow).startsWith("file:///android_asset/public/slow.html#u="));

        // Dismissed, it stays away for this load; the next stuck load shows it again.
        callJs(shadowOf(slow).getJavascriptInterface("WebifyOverlay"), "dismiss");
        AppHost.idle(2000);
        assertNull(AppHost.field(overlays, "slow"));
        // Finishing the stuck page ends that load, so the next stuck load can bring the overlay
        // back.
        AppHost.show(AppHost.active(activity), "https://app.example.com/slow");
        AppHost.click(AppHost.active(activity), "https://app.example.com/slower");
        AppHost.idle(11_000);
        slow = AppHost.field(overlays, "slow");
        assertNotNull(slow);

        callJs(shadowOf(slow).getJavascriptInterface("WebifyOverlay"), "retry", "https://app.example.com/slow?r=1");
        // Retry loads the URL the slow page passes into the active page.
        assertEquals("https://app.example.com/slow?r=1", AppHost.lastUrl(AppHost.active(activity)));
        // The retried load gets the whole threshold before the screen comes back.
        AppHost.idle(9000);
        assertNull(AppHost.field(overlays, "slow"));
        AppHost.idle(2000);
        // No overlay after 9 s but back after 11 s, so the 10 s threshold restarts at the retry.
        assertNotNull(AppHost.field(overlays, "slow"));
    }

    @Test
    public void aCustomSplashStaysUntilItsAnimationEnds() throws Exception {
        // The splash settings have to be edited before launch, because the overlays read them as
        // the activity starts.
        TestConfig.edit(c -> {
            c.splashCustom = true;
            c.splashUntil = "animation-end";
        });
        MainActivity activity = AppHost.launch(null).get();
        WebifyOverlays overlays = AppHost.field(activity, "overlays");
        WebView splash = AppHost.field(overlays, "splash");
        assertEquals("file:///android_asset/public/splash.html", AppHost.lastUrl(splash));
        AppHost.show(AppHost.root(activity), "https://app.example.com/");
        // The app page has finished, yet with "animation-end" the splash is still shown.
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertNotNull(AppHost.field(overlays, "splash"));

        // The splash page reporting done is what removes it.
        callJs(shadowOf(splash).getJavascriptInterface("WebifySplash"), "done");
        assertNull(AppHost.field(overlays, "splash"));
    }
}
