/*
 * Checks WebifyCache against a local TestServer, telling a disk or prefetch hit from a network
 * fetch by the server's per-path request counts. Each test gets a fresh server and a fresh cache
 * over the shipped config pointed at that server, and stop shuts both down. Together the tests
 * cover warming an asset, serving a guest page instantly while it is refreshed, bypassing the
 * cache for a session, serving a stale page offline, adopting a prefetched page, and dropping a
 * prefetched page after a POST.
 */
package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private TestServer server;
    private WebifyConfig config;
    private WebifyCache cache;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        server.replies.put("/app.css", new TestServer.Reply(200, "text/css", "body{color:red}"));
        server.replies.put("/page", new TestServer.Reply(200, "text/html", "<p>page</p>"));
        server.replies.put("/next", new TestServer.Reply(200, "text/html",
                "<link href=\"/app.css\" rel=\"stylesheet\"><p>next</p>"));
        // The shipped config, pointed at the test's server.
        TestConfig.edit(c -> {
            c.appUrl = server.url("/");
            // The server's host is added to the app's hosts so the cache handles its URLs as it
            // would the app's own.
            c.hosts.add("127.0.0.1");
            c.prefetchOnMetered = true;
        });
        config = WebifyConfig.load(RuntimeEnvironment.getApplication());
        // A new cache for each test; stop shuts it down so its background work from one test does
        // not reach into the next.
        cache = new WebifyCache(RuntimeEnvironment.getApplication(), config, true, "Test");
    }

    @After
    public void stop() {
        cache.shutdown();
        server.close();
    }

    /**
     * Main-frame requests ask for HTML and the rest for CSS, as the engine would; a null result
     * means the cache declined and left the request to the engine.
     */
    private WebResourceResponse get(String path, boolean mainFrame) {
        return cache.intercept(AppHost.request(server.url(path), mainFrame, "GET",
                Collections.singletonMap("Accept", mainFrame ? "text/html" : "text/css")));
    }

    /**
     * Drains the response body as UTF-8 and closes the stream, so each test compares the served
     * text itself.
     */
    private static String read(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aCacheShutDownBeforeItsFirstSweepDropsTheSweep() {
        // As when the app is closed within 15 s of its start.
        cache.shutdown();
        // Running the looper past the 15 s mark lets any sweep that was still scheduled come due;
        // the test passes as long as nothing throws after shutdown.
        AppHost.idle(20_000);
    }

    @Test
    public void anAssetIsFetchedOnceThenServedFromDisk() throws Exception {
        assertNull(get("/app.css", false));
        assertEquals(0, server.count("GET", "/app.css"));   // warm fetches wait for the page
        cache.setPageLoading(false);
        // The warm fetch runs off the main thread, so await polls every 25 ms for up to 5 s until
        // the cache starts serving the stored copy.
        WebResourceResponse hit = AppHost.await(() -> get("/app.css", false));
        assertEquals("body{color:red}", read(hit));
        assertEquals("text/css", hit.getMimeType());
        read(get("/app.css", false));
        // A second request still leaves the count at 1, so it was served from disk.
        assertEquals(1, server.count("GET", "/app.css"));
    }

    @Test
    public void guestPagesAreInstantAndRefreshedButNotForSessions() throws Exception {
        // The first main-frame request is fetched and stored, and the second is answered at once
        // from that copy; the count reaching 2 shows a refresh was still fetched in the
        // background.
        assertEquals("<p>page</p>", read(get("/page", true)));
        WebResourceResponse instant = get("/page", true);
        assertEquals("<p>page</p>", read(instant));
        AppHost.waitFor(() -> server.count("GET", "/page") == 2);

        CookieManager.getInstance().setCookie(server.url("/"), "session_id=abc");
        // With a session cookie the cache declines the page, and no request reaches the server
        // through it.
        assertNull(get("/page", true));
        assertEquals(2, server.count("GET", "/page"));

        // Offline, the stored copy is served whatever its age.
        CookieManager.getInstance().removeAllCookies(null);
        // A maximum age of 0 makes any stored copy stale, yet offline it is still served.
        config.pageMaxAgeMs = 0;
        cache.setOnline(false);
        assertEquals("<p>page</p>", read(get("/page", true)));
    }

    @Test
    public void aPrefetchedPageIsAdoptedOnceAndDroppedAfterAPost() throws Exception {
        cache.prefetch(server.url("/next"), true);
        // Polls until the prefetch has landed and a main-frame request is answered from it.
        WebResourceResponse adopted = AppHost.await(() -> get("/next", true));
        // The test checks only that the body ends with the page's markup, so content ahead of it
        // is allowed.
        assertTrue(read(adopted).endsWith("<p>next</p>"));
        // Serving the prefetched copy adds no second request.
        assertEquals(1, server.count("GET", "/next"));
        // Its stylesheet was warmed into the disk cache.
        cache.setPageLoading(false);
        assertNotNull(AppHost.await(() -> get("/app.css", false)));

        cache.prefetch(server.url("/page"), true);
        AppHost.waitFor(() -> server.count("GET", "/page") == 1);
        // A POST to any path passes through intercept first, and the next request for the
        // prefetched page then goes back to the server.
        cache.intercept(AppHost.request(server.url("/api/save"), false, "POST", null));
        read(get("/page", true));
        assertEquals(2, server.count("GET", "/page"));
    }
}
