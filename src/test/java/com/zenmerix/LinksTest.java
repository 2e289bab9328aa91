package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * Declares org.browser.Main with the DEFAULT and BROWSABLE categories and the https scheme.
     * Handoffs are expected to name "org.browser" as their package, and that only works if this
     * filter matches.
     */
    @Before
    public void installBrowser() {
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter);
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Takes the next started intent off the shadow's queue, or null when there is none. Calling it
     * once before an action throws away earlier starts.
     */
    private static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void deepLinksOpenInTheAppColdAndWarm() {
        // On a cold start the fragment stays last and source=app is inserted into the query in
        // front of it: "…/shop/item#top" becomes "…/shop/item?source=app#top".
        MainActivity activity = AppHost.launch(view("https://app.example.com/shop/item#top")).get();
        assertEquals("https://app.example.com/shop/item?source=app#top", AppHost.lastUrl(AppHost.active(activity)));

        // The custom scheme's host and path are mapped onto the app host, and source=app is
        // appended after the existing x=1. The idle lets the queued load run.
        activity.onNewIntent(view("zenmerix://shop/item?x=1"));
        AppHost.idle(100);
        assertEquals("https://app.example.com/shop/item?x=1&source=app",
                AppHost.lastUrl(AppHost.active(activity)));
    }

    @Test
    public void excludedPathsAndForeignHostsGoToTheBrowser() {
        MainActivity activity = AppHost.launch(null).get();
        // Drops anything started during launch so the next assertion sees only the admin handoff.
        nextStarted(activity);
        // The host is the app's own, but the /admin path still goes to the browser.
        activity.onNewIntent(view("https://app.example.com/admin/users"));
        Intent browser = nextStarted(activity);
        assertEquals("org.browser", browser.getPackage());
        assertEquals("https://app.example.com/admin/users", browser.getDataString());

        activity.onNewIntent(view("https://elsewhere.org/page"));
        assertEquals("https://elsewhere.org/page", nextStarted(activity).getDataString());
    }

    @Test
    public void linksThatLeaveTheApp() {
        MainActivity activity = AppHost.launch(null).get();
        WebView root = AppHost.root(activity);
        AppHost.show(root, "https://app.example.com/");
        nextStarted(activity);

        // True means the WebView does not load the URL itself; the app hands it to another
        // activity.
        assertTrue(AppHost.click(root, "https://elsewhere.org/page"));
        assertEquals("https://elsewhere.org/page", nextStarted(activity).getDataString());

        assertTrue(AppHost.click(root, "mailto:team@example.com"));
        assertEquals("mailto:team@example.com", nextStarted(activity).getDataString());

        // A navigation that turns into a download is handed to the browser.
        shadowOf(root).getDownloadListener().onDownloadStart("https://app.example.com/report.pdf", "UA",
                "attachment", "application/pdf", 100);
        assertEquals("org.browser", nextStarted(activity).getPackage());

        // No app takes the intent: its browser_fallback_url on an own host opens in the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(AppHost.click(root, "intent://scan/#Intent;scheme=zxing;package=org.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fapp.example.com%2Fscan;end"));
        // The percent-encoded fallback is an own-host URL, so it loads in the active page after
        // the idle, and no outside activity is started.
        AppHost.idle(100);
        assertEquals("https://app.example.com/scan", AppHost.lastUrl(AppHost.active(activity)));
        assertNull(nextStarted(activity));
    }
}
