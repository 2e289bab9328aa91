/*
 * Intercepts WebView requests for the app's own host and answers them from a versioned on-disk
 * cache, from pages downloaded ahead into memory, or by fetching plaintext subresources over
 * https. intercept routes each request: plaintext subresource GETs go to upgrade, main-frame GETs
 * try takePrefetched and then page, other GETs go to asset, and non-GETs invalidate prefetched
 * pages. Misses and stale hits schedule fetchAndStore on a two-thread background pool, and warm
 * fetches for misses wait in warmQueue until setPageLoading(false) drains it. Each disk entry is a
 * .body file plus a JSON .meta file named by a SHA-1 key, committed by TeeInputStream while a
 * response streams, indexed in entries and pruned by size in least-recently-used order. Callers
 * report connectivity through setOnline and the page lifecycle through setPageLoading, and
 * shutdown stops both pools.
 */
package com.zenmerix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Disk cache for same-host static assets and guest pages, held in memory
 * link prefetches, and https upgrading of plaintext subresources. Assets are
 * served cache-first with background revalidation; warm fetches wait until
 * the current page has finished loading. Pages are only cached for guests,
 * i.e. when no configured bypass cookie is present.
 */
final class WebifyCache {

    private static final String TAG = "Webify";
    /**
     * Upper bound on a stored asset body, 5 MiB or 5,242,880 bytes; TeeInputStream stops storing
     * once more than this has been read, and fetchAndStore skips responses whose Content-Length is
     * larger.
     */
    private static final long MAX_ASSET_BYTES = 5 * 1024 * 1024;
    /**
     * Upper bound on a stored or prefetched page, 8 MiB; it limits both the disk copy written
     * through the tee and the in-memory buffer in fetchPrefetch.
     */
    private static final long MAX_PAGE_BYTES = 8 * 1024 * 1024;
    // Cached assets older than this are revalidated in the background on a hit.
    private static final long ASSET_REVALIDATE_MS = 10 * 60 * 1000;
    // Warm-queue safety caps: a huge page must not flood downloader threads or
    // grow the queue without bound.
    private static final int MAX_WARM_PER_PAGE = 40;
    /**
     * Once this many warm jobs are waiting, enqueueWarm drops new ones rather than evicting older
     * ones.
     */
    private static final int MAX_WARM_QUEUE = 300;
    // Max rendered pages held ahead of time so link taps skip the network.
    private static final int MAX_PREFETCHED = 12;

    /**
     * Extensions that are served cache-first and warmed on any network, metered or not.
     */
    private static final Set<String> CRITICAL = new HashSet<>(Arrays.asList(
            "css", "js", "mjs", "woff", "woff2", "ttf", "otf"));
    /**
     * Image extensions are cached like critical assets, but warm fetches for them are skipped on
     * metered networks.
     */
    private static final Set<String> IMAGES = new HashSet<>(Arrays.asList(
            "png", "jpg", "jpeg", "gif", "webp", "avif", "svg", "ico"));
    /**
     * The empty string matches paths whose last segment has no dot, such as "/" or "/about",
     * because extension() returns "" for them.
     */
    private static final Set<String> PAGE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "", "html", "htm", "php"));
    // Headers cached per resource so fonts and CORS-mode assets keep working.
    private static final Set<String> REPLAYED = new HashSet<>(Arrays.asList(
            "access-control-allow-origin", "access-control-allow-credentials",
            "timing-allow-origin", "cross-origin-resource-policy",
            "x-content-type-options"));
    /**
     * Headers left out when an origin response is relayed to the WebView: Content-Type travels as
     * the separate mime and charset arguments, framing headers describe the origin's wire format
     * rather than the relayed stream, and cookies go into the WebView jar through applyCookies.
     */
    private static final Set<String> HOP_HEADERS = new HashSet<>(Arrays.asList(
            "content-type", "content-length", "content-encoding",
            "transfer-encoding", "connection", "keep-alive",
            "set-cookie", "set-cookie2"));

    private final Context ctx;
    private final WebifyConfig cfg;
    /**
     * Page caching needs both the config flag and the constructor argument to be true.
     */
    private final boolean instantPages;
    /**
     * Upgrading is only active when the app itself is served over https, so an http app never
     * rewrites plaintext requests.
     */
    private final boolean upgradeInsecure;
    private final String userAgent;
    private final boolean debug;
    private final ConnectivityManager connectivity;
    /**
     * Per-install cache directory, named from the package's last update time; every .body, .meta
     * and temporary file lives directly in it.
     */
    private final File dir;
    /**
     * Two-thread pool that runs fetchAndStore, the startup cleanup and prune; the prefetch pool is
     * separate so page prefetches never wait behind asset downloads.
     */
    private final ExecutorService background;
    /**
     * In-memory index of parsed .meta files by key, filled lazily by entry() and by commit; an
     * index entry can outlive its body file, which is why entry() checks that the body exists.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Keys with a background job queued or running; runOnce adds the key before submitting and the
     * job removes it when it finishes, so one key never has two jobs at once.
     */
    private final Set<String> inFlight = Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());
    // Warm jobs held while a page is loading; drained when it finishes.
    private final List<Runnable> warmQueue = Collections.synchronizedList(new ArrayList<Runnable>());
    /**
     * Counts successful commits; every 100th one schedules a prune.
     */
    private final AtomicInteger writes = new AtomicInteger();

    private final ExecutorService prefetchPool;
    // Rendered-ahead pages keyed by fragment-stripped URL.
    private final Map<String, Prefetched> prefetched = new ConcurrentHashMap<>();
    // Prefetches in progress, keyed like prefetched; also deduplicates requests.
    private final Map<String, Future<Prefetched>> prefetching = new ConcurrentHashMap<>();
    // Bumped whenever prefetched pages become invalid.
    private final AtomicInteger prefetchGeneration = new AtomicInteger();

    // Prefetch worker count; also caps non-urgent prefetches in flight.
    private static final int PREFETCH_THREADS = 3;
    /**
     * Captures an href or src value up to a quote, '#', whitespace or '>', so fragments are
     * dropped: src="/app.js?v=2#top" yields "/app.js?v=2".
     */
    private static final Pattern RESOURCE_ATTR = Pattern.compile(
            "(?:href|src)\\s*=\\s*[\"']([^\"'#\\s>]+)", Pattern.CASE_INSENSITIVE);

    // Set from outside via setOnline.
    private volatile boolean online = true;
    // True while a page is loading; warm jobs wait in warmQueue until it ends.
    private volatile boolean pageLoading = true;
    // The next main-frame load skips prefetched and cached copies.
    private volatile boolean bypassNextPage;
    // Cached assets validated before this time are revalidated on their next hit.
    private volatile long staleBefore;

    /**
     * Builds the cache directory and both pools, starts background removal of directories from
     * other app versions, and schedules a first prune 15 seconds later through a main-looper
     * Handler that hands the work to the background pool, so the sweep never runs on the UI
     * thread.
     */
    WebifyCache(Context context, WebifyConfig config, boolean instantPages, String userAgent) {
        this.ctx = context.getApplicationContext();
        this.cfg = config;
        this.instantPages = config.instantPages && instantPages;
        this.upgradeInsecure = config.appUrl.startsWith("https://");
        this.userAgent = userAgent;
        // All logging through log() and the debug-only Log calls is gated on this flag, so release
        // builds stay silent.
        this.debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Versioned directory: an app update silently invalidates everything
        // cached by the old build.
        long version = 0;
        // If the package lookup fails, version stays 0 and the directory is "v1-0".
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception ignored) {
        }
        File root = new File(context.getCacheDir(), "webify");
        this.dir = new File(root, "v1-" + version);
        this.dir.mkdirs();

        // Fixed two threads with a 30-second keep-alive; allowCoreThreadTimeOut lets idle threads
        // exit, and the unbounded queue means execute only rejects after shutdown.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), runnable -> {
                    // The priority is set inside the new thread because Process.setThreadPriority
                    // applies to the calling thread.
                    Thread thread = new Thread(() -> {
                        // Cache work runs at background priority.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        runnable.run();
                    }, "webify-cache");
                    thread.setDaemon(true);
                    return thread;
                });
        pool.allowCoreThreadTimeOut(true);
        this.background = pool;

        // Three prefetch threads with an unbounded queue; prefetch() itself limits how many
        // non-urgent jobs are submitted.
        ThreadPoolExecutor prefetch = new ThreadPoolExecutor(PREFETCH_THREADS,
                PREFETCH_THREADS, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, "webify-prefetch");
                    thread.setDaemon(true);
                    return thread;
                });
        prefetch.allowCoreThreadTimeOut(true);
        this.prefetchPool = prefetch;

        // Delete directories left by older app versions in the background.
        background.execute(() -> {
            // Every sibling under "webify" except the current version directory is deleted
            // recursively, files included.
            File[] siblings = root.listFiles();
            if (siblings == null) return;
            for (File sibling : siblings) {
                if (!sibling.equals(dir)) deleteTree(sibling);
            }
        });

        // Pruning otherwise only runs every 100 writes; a deferred sweep
        // enforces the size cap shortly after startup, unless shutdown came first.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!background.isShutdown()) background.execute(this::prune);
        }, 15000);
    }

    /**
     * While offline, cache hits are served without revalidation, pages are served whatever their
     * age, and misses schedule no fetch.
     */
    void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * pageLoading starts true, so warm jobs queued before the first finished load wait; passing
     * false drains the queue on the caller's thread, which only hands jobs to runOnce and does no
     * network work itself.
     */
    void setPageLoading(boolean loading) {
        this.pageLoading = loading;
        if (!loading) drainWarmQueue();
    }

    /** The next main-frame load must go to the network, then store. */
    void bypassNextPage() {
        // Consumed by the next main-frame request in interceptSecure, which then skips prefetched
        // and cached copies but still stores the fresh page through fetchPageInline.
        this.bypassNextPage = true;
        // Any asset validated before this moment is revalidated in the background on its next hit,
        // even if it is younger than ASSET_REVALIDATE_MS.
        this.staleBefore = System.currentTimeMillis();
    }

    void shutdown() {
        // shutdownNow interrupts running fetches; afterwards runOnce and prefetch catch the
        // rejected execute and drop their work.
        background.shutdownNow();
        prefetchPool.shutdownNow();
    }

    // ---------------------------------------------------------------- requests

    /** Returns a response for the request, or null to let the WebView load it normally. */
    WebResourceResponse intercept(WebResourceRequest request) {
        // In an https app, plaintext subresource GETs are fetched over https.
        Uri url = request.getUrl();
        // Only subresource GETs that do not look like documents are upgraded; main-frame and
        // document-like plaintext requests go to interceptSecure, which treats own-host http and
        // https URLs alike.
        if (upgradeInsecure && "http".equals(url.getScheme())
                && "GET".equalsIgnoreCase(request.getMethod())
                && !request.isForMainFrame() && !isDocumentRequest(request)) {
            return upgrade(request);
        }
        return interceptSecure(request);
    }

    /**
     * Returns null for anything it does not handle, which leaves the request to the WebView; every
     * early return below relies on that.
     */
    private WebResourceResponse interceptSecure(WebResourceRequest request) {
        Uri url = request.getUrl();
        String scheme = url.getScheme();
        // Other schemes, such as data: or blob:, are never intercepted.
        if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
        if (!cfg.isOwnHost(url.getHost())) return null;
        // Only GET is cached; any other method passes through, but first counts as a possible
        // state change for prefetched pages.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            // Non-GET requests invalidate prefetched pages unless the URL is
            // configured as read-only.
            if (!isReadOnlyPost(url)) dropPrefetched("non-GET " + url.getPath());
            return null;
        }
        try {
            if (request.isForMainFrame()) {
                // The flag is read and cleared before any early return, so exactly one main-frame
                // navigation is affected even if it ends up not cached.
                boolean bypass = bypassNextPage;
                bypassNextPage = false;
                // Navigating to a bypassed URL invalidates prefetched pages.
                if (isBypassedUrl(url)) dropPrefetched("bypass url");
                // An explicit refresh never adopts a prefetched page.
                if (!bypass) {
                    // A prefetched page is tried before the disk cache and does not depend on
                    // cacheEnabled or instantPages, only on prefetchEnabled.
                    WebResourceResponse adopted = takePrefetched(url);
                    if (adopted != null) return adopted;
                }
                if (!cfg.cacheEnabled || !instantPages) return null;
                return page(request, url, bypass);
            }
            // A subresource GET carrying a configured bypass query parameter is treated as a state
            // change too, unless the URL matches a prefetchKeepOnPost fragment.
            if (hasBypassQuery(url) && !isReadOnlyPost(url)) {
                dropPrefetched("bypass query");
            }
            if (!cfg.cacheEnabled) return null;
            return asset(request, url);
        } catch (Throwable thrown) {
            // Any cache-layer failure must degrade to a normal load. A null
            // here hands the request to WebView untouched.
            if (debug) Log.w(TAG, "cache: intercept failed for " + url, thrown);
            return null;
        }
    }

    /** Critical assets and images: cache-first, background revalidation. */
    private WebResourceResponse asset(WebResourceRequest request, Uri url) {
        // The extension is taken from the last path segment and lowercased: "/a/b.min.CSS" gives
        // "css", while "/a.b/c" gives "" and is not an asset.
        String ext = extension(url.getPath());
        boolean image = IMAGES.contains(ext);
        if (!image && !CRITICAL.contains(ext)) return null;
        Map<String, String> headers = request.getRequestHeaders();
        // Partial requests (video seeking, ranged fonts) are server work.
        if (header(headers, "Range") != null) return null;

        String urlString = url.toString();
        // The key hashes the whole URL string, query included, so "app.js?v=1" and "app.js?v=2"
        // are separate entries.
        String key = sha1(urlString);
        // Null both when no .meta exists and when the body file has gone.
        Entry entry = entry(key);
        if (entry != null) {
            // A cross-origin request is only served from cache if the stored
            // response carried an Access-Control-Allow-Origin header.
            String origin = header(headers, "Origin");
            // originOf omits the port when getPort returns -1, so a request whose Origin differs
            // from the asset's scheme, host or port only gets a hit if the stored response carried
            // Access-Control-Allow-Origin; otherwise the WebView loads it so CORS is checked
            // normally.
            if (origin != null && !origin.equals(originOf(url))
                    && !entry.headers.containsKey("access-control-allow-origin")) {
                return null;
            }
            touch(entry);
            // Example: an entry validated at time t and hit at t plus 11 minutes exceeds the
            // 600,000 ms window, so a conditional fetch runs in the background while the cached
            // body is still returned now.
            if (online && (System.currentTimeMillis() - entry.validatedAt
                    > ASSET_REVALIDATE_MS || entry.validatedAt < staleBefore)) {
                // The request's header map is copied because the job runs later on another thread.
                Map<String, String> replay = new HashMap<>(headers);
                runOnce(key, () -> fetchAndStore(urlString, replay, key, false));
            }
            log("asset HIT " + urlString);
            return serve(entry);
        }
        // Queue a warm fetch for the miss; images are skipped on metered networks.
        if (online && (!image || !isMetered())) {
            Map<String, String> replay = new HashMap<>(headers);
            enqueueWarm(key, () -> fetchAndStore(urlString, replay, key, false));
        }
        return null;
    }

    /** Guest documents: cache-first within pageMaxAgeMs, background revalidation. */
    private WebResourceResponse page(WebResourceRequest request, Uri url, boolean bypass)
            throws IOException {
        // Only page-like extensions on paths and queries that are not bypassed are cached.
        if (!PAGE_EXTENSIONS.contains(extension(url.getPath())) || isBypassedUrl(url)) return null;
        // The #fragment is stripped, so one stored page backs every in-page anchor.
        String pageUrl = PageTransitions.stripFragment(url.toString());
        // Signed-in sessions are never served from or stored to the page cache; the same check
        // repeats in fetchAndStore because the session can change before a background refresh
        // runs.
        if (!isGuest(pageUrl)) return null;
        // The "page:" prefix keeps a page's key apart from an asset key for the same URL.
        String key = sha1("page:" + pageUrl);
        Map<String, String> headers = new HashMap<>(request.getRequestHeaders());

        Entry entry = entry(key);
        // With bypass set, the cached copy is ignored but the code still falls through to
        // fetchPageInline, which replaces it.
        if (entry != null && !bypass) {
            long age = System.currentTimeMillis() - entry.storedAt;
            // Bounded staleness only while online; offline shows the last copy.
            if (!online || age < cfg.pageMaxAgeMs) {
                touch(entry);
                // The stale copy is shown now and refreshed in the background for the next visit,
                // one refresh per key at a time.
                if (online) runOnce(key, () -> fetchAndStore(pageUrl, headers, key, true));
                log("page HIT (" + (age / 1000) + "s old) " + pageUrl);
                return serve(entry);
            }
        }
        if (!online) {
            // Nothing usable cached; let the WebView handle the offline load.
            return null;
        }
        log("page MISS " + pageUrl);
        // Blocks the calling thread until the origin's headers arrive; the body then streams to
        // the WebView and into the cache together.
        return fetchPageInline(pageUrl, headers, key);
    }

    // -------------------------------------------------- plaintext -> https

    /** Serves a plaintext request over https, from the cache when possible. */
    private WebResourceResponse upgrade(WebResourceRequest request) {
        // Only the scheme changes; host, port, path and query are kept as they were.
        Uri secure = request.getUrl().buildUpon().scheme("https").build();
        if (cfg.cacheEnabled && cfg.isOwnHost(secure.getHost())) {
            // Serve a cache hit without contacting the origin.
            Entry entry = entry(sha1(secure.toString()));
            // The probe uses the same key asset() would compute for the https URL, so a hit here
            // means interceptSecure can answer from disk.
            if (entry != null) {
                try {
                    // Re-entering interceptSecure applies the normal asset rules, including the
                    // Range and cross-origin checks; a null result falls through to the network.
                    WebResourceResponse hit = interceptSecure(new SecureRequest(request, secure));
                    if (hit != null) return hit;
                } catch (Throwable ignored) {
                    // Fall through to the network path.
                }
            }
        }
        return fetchUpgraded(secure, request.getRequestHeaders());
    }

    /** Streams the https response inline, teeing storable assets into the cache. */
    private WebResourceResponse fetchUpgraded(Uri secure, Map<String, String> requestHeaders) {
        // The returned response always comes from https: on any failure failed() returns an empty
        // 404, so the plaintext URL is never loaded.
        String urlString = secure.toString();
        HttpURLConnection connection = null;
        try {
            connection = open(urlString,
                    requestHeaders == null ? Collections.emptyMap() : requestHeaders, null, 30000);
            connection.setInstanceFollowRedirects(true);
            String range = header(requestHeaders, "Range");
            // Range is set here because open() drops it when replaying headers; ranged responses
            // are never stored.
            if (range != null) connection.setRequestProperty("Range", range);

            int status = connection.getResponseCode();
            // Redirects are followed, except from https to http; a 3xx that
            // remains therefore points back to plaintext.
            if (status >= 300 && status < 400) {
                // A remaining 3xx is answered with an empty 404 instead of being handed to the
                // WebView.
                connection.disconnect();
                return failed(urlString, "redirects to http");
            }
            // Cookies are only applied when no redirect changed the URL.
            if (urlString.equals(connection.getURL().toString())) {
                // After a followed redirect getURL returns the final URL, so this comparison is
                // false and no cookies are written.
                applyCookies(urlString, connection);
            }

            String[] ct = splitContentType(connection.getContentType());
            // For 400 and above the error stream is used, so the WebView still receives the
            // origin's error body.
            InputStream body = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (body == null) body = new ByteArrayInputStream(new byte[0]);
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null) continue;
                if (HOP_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) continue;
                headers.put(header.getKey(), join(header.getValue()));
            }
            // Only full, storable own-host assets are teed into the cache;
            // everything else streams through untouched.
            String ext = extension(secure.getPath());
            // Content-Length is -1 when unknown, which passes this check; the tee then enforces
            // MAX_ASSET_BYTES while reading.
            if (status == 200 && range == null && cfg.cacheEnabled
                    && cfg.isOwnHost(secure.getHost())
                    && (CRITICAL.contains(ext) || IMAGES.contains(ext))
                    && storable(connection) && matchesExtension(urlString, ct[0])
                    && connection.getContentLength() <= MAX_ASSET_BYTES) {
                Entry entry = newEntry(sha1(urlString), urlString, ct, connection);
                // The tee also disconnects the connection when the WebView closes the stream.
                body = new TeeInputStream(body, entry, MAX_ASSET_BYTES, connection);
            } else {
                InputStream inner = body;
                HttpURLConnection owner = connection;
                // The wrapper ties the connection's lifetime to the WebView's reading,
                // disconnecting only when the stream is closed.
                body = new FilterInputStream(inner) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            owner.disconnect();
                        }
                    }
                };
            }
            String message = connection.getResponseMessage();
            // WebResourceResponse rejects an empty reason phrase, so a missing one is replaced.
            if (message == null || message.trim().isEmpty()) {
                message = status == 200 ? "OK" : "Status";
            }
            log("upgraded to https (" + status + ") " + urlString);
            // A response without a usable Content-Type is passed on as application/octet-stream.
            return new WebResourceResponse(ct[0] == null ? "application/octet-stream" : ct[0],
                    ct[1], status, message, headers, body);
        } catch (Exception ex) {
            // The connection is released before the failure response, since no stream will ever
            // close it.
            if (connection != null) connection.disconnect();
            return failed(urlString, ex.toString());
        }
    }

    /**
     * An empty 404 rather than null, so the WebView does not go on to fetch the plaintext URL
     * itself.
     */
    private WebResourceResponse failed(String url, String reason) {
        log("upgrade failed " + url + ": " + reason);
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Whether a request looks like a document load: it carries
     * Upgrade-Insecure-Requests or accepts text/html.
     */
    private static boolean isDocumentRequest(WebResourceRequest request) {
        // A missing header map means not a document, so the request stays eligible for upgrading.
        Map<String, String> headers = request.getRequestHeaders();
        if (headers == null) return false;
        if (header(headers, "Upgrade-Insecure-Requests") != null) return true;
        String accept = header(headers, "Accept");
        return accept != null && accept.contains("text/html");
    }

    // ------------------------------------------------------- link prefetching

    /**
     * Fetches a same-host page ahead of navigation. Pages already held fresh
     * or already being fetched are skipped.
     */
    void prefetch(String url, boolean urgent) {
        // Skips when prefetching is off, when offline, and on metered networks unless
        // prefetchOnMetered allows it; the checks below then restrict it to own-host page URLs
        // that are not bypassed.
        if (!cfg.prefetchEnabled || !online) return;
        if (!cfg.prefetchOnMetered && isMetered()) return;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) return;
        if (!cfg.isOwnHost(uri.getHost())) return;
        if (!PAGE_EXTENSIONS.contains(extension(uri.getPath()))) return;
        if (isBypassedUrl(uri)) return;

        // Keyed by the fragment-stripped URL, the same key takePrefetched uses.
        String key = PageTransitions.stripFragment(uri.toString());
        Prefetched held = prefetched.get(key);
        if ((held != null && fresh(held)) || prefetching.containsKey(key)) return;
        // Background prefetches may fill the pool; an urgent one always starts.
        if (!urgent && prefetching.size() >= PREFETCH_THREADS) return;

        // The generation is captured at submission; if dropPrefetched runs before the download
        // completes, fetchPrefetch and takePrefetched both discard the result.
        int generation = prefetchGeneration.get();
        // A FutureTask is stored so takePrefetched can wait on a download that is still running.
        FutureTask<Prefetched> task = new FutureTask<>(
                () -> fetchPrefetch(key, generation));
        // putIfAbsent settles a race between two callers that both passed the containsKey check;
        // only one task is submitted.
        if (prefetching.putIfAbsent(key, task) != null) return;
        try {
            // The task removes its own slot when done; a rejected execute
            // leaves no slot held.
            prefetchPool.execute(() -> {
                // The two-argument remove only clears the slot if it still holds this task.
                try {
                    task.run();
                } finally {
                    prefetching.remove(key, task);
                }
            });
        } catch (Exception ignored) {
            // A rejected execute, as after shutdown, releases the slot at once.
            prefetching.remove(key, task);
        }
    }

    /**
     * Downloads a page into memory for later adoption. Only 200 text/html
     * responses without no-store are kept; redirects are not followed.
     */
    private Prefetched fetchPrefetch(String url, int generation) {
        // Returns the page or null; null covers redirects, errors, non-HTML, no-store, oversize
        // bodies, stale generations and any exception.
        HttpURLConnection connection = null;
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            headers.put("Accept-Language", Locale.getDefault().toLanguageTag() + ",en;q=0.8");
            // Mark the request as a prefetch.
            headers.put("Sec-Purpose", "prefetch");
            headers.put("Purpose", "prefetch");
            connection = open(url, headers, null, 20000);
            int status = connection.getResponseCode();
            String[] contentType = splitContentType(connection.getContentType());
            // Redirects, errors and non-HTML responses are left to the live navigation.
            if (status != 200 || !"text/html".equals(contentType[0])) return null;
            // Redirects are not followed because open() disables them, so a 3xx ends up here as a
            // non-200.
            String cacheControl = connection.getHeaderField("Cache-Control");
            if (cacheControl != null && cacheControl.toLowerCase(Locale.ROOT).contains("no-store")) {
                return null;
            }
            // The buffer is read in 16 KiB chunks; once it passes MAX_PAGE_BYTES the whole page is
            // discarded rather than truncated.
            ByteArrayOutputStream body = new ByteArrayOutputStream(64 * 1024);
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[16 * 1024];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    body.write(chunk, 0, read);
                    if (body.size() > MAX_PAGE_BYTES) return null;
                }
            }
            // Checked after the download and before cookies are applied, so an invalidated
            // prefetch leaves neither a page nor cookies behind.
            if (generation != prefetchGeneration.get()) return null;
            // Set-Cookie headers are applied now, not at adoption time, because the HTTP response
            // is gone by then.
            applyCookies(url, connection);
            Map<String, String> replayed = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null) continue;
                if (HOP_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) continue;
                replayed.put(header.getKey(), join(header.getValue()));
            }
            Prefetched page = new Prefetched(url, body.toByteArray(),
                    contentType[0], contentType[1] == null ? "UTF-8" : contentType[1],
                    replayed, generation);
            // Stored under the fragment-stripped key passed in as url, which is also how
            // trimPrefetched removes it.
            prefetched.put(url, page);
            // Bound total memory; the oldest page is dropped first.
            trimPrefetched();
            // Bodies under 1 KiB log as 0KB because of integer division.
            log("prefetched " + url + " (" + page.body.length / 1024 + "KB)");
            // Warm the page's own assets into the disk cache.
            if (cfg.prefetchWarmAssets && cfg.cacheEnabled) warmFrom(page);
            return page;
        } catch (Exception ex) {
            if (debug) Log.d(TAG, "cache: prefetch failed " + url + " " + ex);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The one-shot response for a main-frame URL from a prefetched page, or
     * null to let the request reach the network. A prefetch still in flight
     * is waited for up to 25 seconds.
     */
    private WebResourceResponse takePrefetched(Uri url) {
        // Runs on the thread handling the main-frame request, which the wait below may block.
        if (!cfg.prefetchEnabled) return null;
        String key = PageTransitions.stripFragment(url.toString());
        // remove makes a prefetched page single-use: one navigation adopts it and later ones go to
        // the network or cache.
        Prefetched page = prefetched.remove(key);
        if (page == null) {
            Future<Prefetched> pending = prefetching.get(key);
            if (pending != null) {
                try {
                    // A timeout, failure or cancellation leaves page null, and a task that
                    // produced null returns null too.
                    page = pending.get(25, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                }
                // A finished task has already put its page into prefetched, so the entry is
                // cleared here to keep it single-use.
                prefetched.remove(key);
            }
        }
        // Pages fetched before the last invalidation are discarded.
        if (page == null || !fresh(page) || page.generation != prefetchGeneration.get()) {
            // Freshness uses prefetchTtlMs: with 30,000, a page fetched 31 s ago is refused and
            // the navigation goes on normally.
            return null;
        }
        log("prefetch HIT (" + (System.currentTimeMillis() - page.fetchedAt) + "ms old) " + key);
        // The headers map is copied so the response never shares the held page's map.
        return new WebResourceResponse(page.mime, page.charset, 200, "OK",
                new HashMap<>(page.headers), new ByteArrayInputStream(page.body));
    }

    private boolean fresh(Prefetched page) {
        // Measured from fetchedAt, which is set when the Prefetched object is built, after the
        // download completes.
        return System.currentTimeMillis() - page.fetchedAt < cfg.prefetchTtlMs;
    }

    /**
     * Invalidates all prefetched pages, including those still being fetched,
     * after a request that may have changed server-side state.
     */
    private void dropPrefetched(String reason) {
        // The generation is bumped even when nothing is held, so downloads still in progress are
        // discarded when they finish.
        prefetchGeneration.incrementAndGet();
        if (!prefetched.isEmpty()) {
            prefetched.clear();
            log("prefetch dropped: " + reason);
        }
    }

    private void trimPrefetched() {
        // Each pass scans for the smallest fetchedAt and removes it; with 13 pages held and a cap
        // of 12, one pass drops the oldest.
        while (prefetched.size() > MAX_PREFETCHED) {
            Prefetched oldest = null;
            for (Prefetched page : prefetched.values()) {
                if (oldest == null || page.fetchedAt < oldest.fetchedAt) oldest = page;
            }
            // The map can be emptied by another thread during the scan; returning then avoids
            // looping.
            if (oldest == null) return;
            prefetched.remove(oldest.url);
        }
    }

    /**
     * Queues warm fetches for the same-host assets referenced by href/src
     * attributes of a prefetched page; images only on unmetered networks.
     */
    private void warmFrom(Prefetched page) {
        String text;
        try {
            // A charset name the platform does not know throws, and the body is then decoded as
            // UTF-8.
            text = new String(page.body, page.charset);
        } catch (Exception ignored) {
            text = new String(page.body, StandardCharsets.UTF_8);
        }
        boolean metered = isMetered();
        Matcher matcher = RESOURCE_ATTR.matcher(text);
        Set<String> seen = new HashSet<>();
        int queued = 0;
        // The cap counts jobs actually queued, not attribute matches, so skipped references do not
        // use it up.
        while (matcher.find() && queued < MAX_WARM_PER_PAGE) {
            // Attribute values come from raw HTML, so an escaped "&amp;" in a query is turned back
            // into "&".
            String raw = matcher.group(1).replace("&amp;", "&");
            String absolute;
            try {
                // Relative references resolve against the page URL: "../css/a.css" on
                // ".../blog/post" becomes ".../css/a.css"; malformed ones are skipped.
                absolute = new URL(new URL(page.url), raw).toString();
            } catch (Exception ignored) {
                continue;
            }
            // Plaintext references are fetched over https, as intercept() would.
            if (upgradeInsecure && absolute.startsWith("http://")) {
                // Plaintext references are rewritten to https so their keys match what intercept
                // would later look up.
                absolute = "https://" + absolute.substring("http://".length());
            }
            Uri uri = Uri.parse(absolute);
            // Deduplicated after the https rewrite, so the http and https forms of one reference
            // count once.
            if (!seen.add(absolute)) continue;
            if (!cfg.isOwnHost(uri.getHost())) continue;
            String ext = extension(uri.getPath());
            // Critical extensions always pass; image extensions pass only when the network is
            // unmetered; everything else is skipped.
            if (!CRITICAL.contains(ext) && !(metered ? CRITICAL.contains(ext) : IMAGES.contains(ext))) {
                continue;
            }
            String key = sha1(absolute);
            // Already cached.
            if (entry(key) != null) continue;
            // Only a Referer is replayed; open() adds User-Agent and cookies.
            Map<String, String> replay = new HashMap<>();
            replay.put("Referer", page.url);
            String urlString = absolute;
            enqueueWarm(key, () -> fetchAndStore(urlString, replay, key, false));
            queued++;
        }
        if (queued > 0) log("warming " + queued + " assets of " + page.url);
    }

    /**
     * Streams the origin response while teeing it into the cache, without a
     * second connection or a buffered copy.
     */
    private WebResourceResponse fetchPageInline(String url, Map<String, String> requestHeaders,
                                                String key) throws IOException {
        // Uses the WebView's request headers minus Range, Accept-Encoding and conditionals, so the
        // origin always sends a full body.
        HttpURLConnection connection = open(url, requestHeaders, null, 30000);
        int status = connection.getResponseCode();
        // Cookies are applied before the redirect check, so a cookie set on a redirect reaches the
        // jar before the WebView loads the URL itself.
        applyCookies(url, connection);
        // Returning null on a 3xx lets the WebView load the original URL itself and follow the
        // redirect, so that request reaches the network a second time.
        if (status >= 300 && status < 400) {
            connection.disconnect();
            return null;
        }

        String[] ct = splitContentType(connection.getContentType());
        InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (body == null) body = new ByteArrayInputStream(new byte[0]);
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null) continue;
            if (HOP_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) continue;
            headers.put(header.getKey(), join(header.getValue()));
        }

        // Only a storable 200 text/html response is teed; error pages and other types stream
        // through unstored.
        if (status == 200 && "text/html".equals(ct[0]) && storable(connection)) {
            Entry entry = newEntry(key, url, ct, connection);
            body = new TeeInputStream(body, entry, MAX_PAGE_BYTES, connection);
        }
        String message = connection.getResponseMessage();
        if (message == null || message.trim().isEmpty()) message = status == 200 ? "OK" : "Status";
        return new WebResourceResponse(ct[0] == null ? "text/html" : ct[0], ct[1], status, message, headers, body);
    }

    /** Background (re)fill: conditional request, store only clean guest 200s. */
    private void fetchAndStore(String url, Map<String, String> requestHeaders, String key, boolean page) {
        // Called on a background thread; it stores, refreshes or removes one entry and returns
        // nothing.
        if (page && !isGuest(url)) return; // the session may have logged in since
        Entry existing = entry(key);
        HttpURLConnection connection = null;
        try {
            // Passing the existing entry adds If-None-Match and If-Modified-Since when it has an
            // ETag or Last-Modified.
            connection = open(url, requestHeaders, existing, 20000);
            int status = connection.getResponseCode();
            if (page) applyCookies(url, connection);

            if (status == 304 && existing != null) {
                // A 304 only renews validatedAt, and the body on disk is kept.
                existing.validatedAt = System.currentTimeMillis();
                writeMeta(existing);
                log("revalidated " + url);
                return;
            }
            // Never a redirect or an error page.
            if (status != 200 || !storable(connection)) {
                // A 404 or 410 removes the entry, and so does a 200 that is no longer storable;
                // other statuses, such as 500 or a redirect, keep the old copy.
                if (status == 404 || status == 410 || status == 200) remove(key);
                return;
            }
            String[] ct = splitContentType(connection.getContentType());
            // Never text/plain masquerading as a font or stylesheet.
            boolean matches = page ? "text/html".equals(ct[0]) : matchesExtension(url, ct[0]);
            if (!matches) return;
            long limit = page ? MAX_PAGE_BYTES : MAX_ASSET_BYTES;
            // Content-Length is checked first so a body already known to be too large is never
            // read; an unknown length is -1 and the tee enforces the limit.
            if (connection.getContentLength() > limit) return;

            // The new entry has fresh timestamps; commit replaces the indexed entry only after the
            // whole body has been written.
            Entry tmpEntry = newEntry(key, url, ct, connection);
            // Drain the stream so the tee writes the whole body.
            try (InputStream in = new TeeInputStream(connection.getInputStream(), tmpEntry, limit, null)) {
                // The tee gets a null connection because the finally block below disconnects it.
                byte[] buffer = new byte[16384];
                while (in.read(buffer) != -1) {
                }
            }
            log("stored " + url);
        } catch (Exception ex) {
            // Offline warming is expected to fail; say why only in debug builds.
            if (debug) Log.d(TAG, "cache: fetch failed " + url + " " + ex);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // -------------------------------------------------------------- transport

    private HttpURLConnection open(String url, Map<String, String> requestHeaders, Entry existing,
                                   int timeoutMillis) throws IOException {
        // Every connection starts with redirects disabled, a 15 s connect timeout, the caller's
        // read timeout and no HTTP-level response cache.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(timeoutMillis);
        connection.setUseCaches(false);
        // Replay the request headers, except ranges, encodings and conditionals.
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            // Range, Accept-Encoding and If-* headers are not replayed: conditionals come only
            // from the stored entry below, and leaving Accept-Encoding unset lets
            // HttpURLConnection handle compression itself.
            String name = header.getKey();
            if (name == null) continue;
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.equals("range") || lower.equals("accept-encoding")
                    || lower.startsWith("if-")) continue;
            connection.setRequestProperty(name, header.getValue());
        }
        // The configured user agent is used only when the request headers did not already carry
        // one.
        if (header(requestHeaders, "User-Agent") == null && userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Send the WebView's cookies for this URL.
        String cookies = CookieManager.getInstance().getCookie(url);
        // Cookies come from the WebView jar for this URL, so background fetches run with the same
        // session as the WebView.
        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
        if (existing != null) {
            if (existing.etag != null) connection.setRequestProperty("If-None-Match", existing.etag);
            if (existing.lastModified != null) {
                connection.setRequestProperty("If-Modified-Since", existing.lastModified);
            }
        }
        return connection;
    }

    /** Whether the URL contains one of the configured prefetchKeepOnPost fragments. */
    private boolean isReadOnlyPost(Uri uri) {
        // Substring match on the lowercased full URL, so a prefetchKeepOnPost entry containing
        // uppercase letters never matches.
        String url = uri.toString().toLowerCase(Locale.ROOT);
        for (String path : cfg.prefetchKeepOnPost) {
            if (url.contains(path)) return true;
        }
        return false;
    }

    private boolean hasBypassQuery(Uri url) {
        try {
            // getQueryParameterNames throws UnsupportedOperationException for opaque URIs, which
            // counts as having no bypass query.
            for (String name : url.getQueryParameterNames()) {
                if (cfg.bypassQuery.contains(name.toLowerCase(Locale.ROOT))) return true;
            }
        } catch (UnsupportedOperationException ignored) {
        }
        return false;
    }

    private boolean isBypassedUrl(Uri url) {
        // Matching is an exact path or a path under it: a bypass of "/admin" matches "/admin" and
        // "/admin/x" but not "/administrator".
        String path = url.getPath() == null ? "/" : url.getPath().toLowerCase(Locale.ROOT);
        for (String bypass : cfg.bypassPaths) {
            String prefix = bypass.endsWith("/") ? bypass : bypass + "/";
            if (path.equals(bypass) || path.startsWith(prefix)) return true;
        }
        return hasBypassQuery(url);
    }

    /**
     * No cookies at all means guest. Otherwise any cookie whose name starts
     * with a configured bypass prefix marks a session, and the page is not
     * read from or written to the cache.
     */
    private boolean isGuest(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        // No cookie string at all means guest.
        if (cookies == null) return true;
        for (String cookie : cookies.split(";")) {
            if (isBypassCookie(cookie)) return false;
        }
        return true;
    }

    private boolean isBypassCookie(String cookie) {
        // Works on either a Cookie request pair or a Set-Cookie value: "  SessId=abc; Path=/"
        // yields the name "sessid", which is checked against each bypassCookies prefix.
        String trimmed = cookie.trim();
        int eq = trimmed.indexOf('=');
        String name = (eq >= 0 ? trimmed.substring(0, eq) : trimmed)
                .trim().toLowerCase(Locale.ROOT);
        for (String prefix : cfg.bypassCookies) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    private boolean storable(HttpURLConnection connection) {
        // The match is a plain substring, so a Cache-Control value containing "private" or
        // "no-store" anywhere blocks storing.
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            String lower = cacheControl.toLowerCase(Locale.ROOT);
            if (lower.contains("no-store") || lower.contains("private")) return false;
        }
        // A response that sets a bypass cookie is session-specific.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // Set-Cookie values are checked by cookie name only, so a response that sets only
            // non-bypass cookies is still storable.
            if (header.getKey() == null
                    || !header.getKey().equalsIgnoreCase("set-cookie")) continue;
            for (String cookie : header.getValue()) {
                if (isBypassCookie(cookie)) return false;
            }
        }
        return true;
    }

    /** Whether the content type fits the URL's extension; HTML never does. */
    private static boolean matchesExtension(String url, String mime) {
        // Any HTML type is refused for every extension, so an error or login page served under a
        // .css or .png URL is never cached as that asset.
        if (mime == null || mime.contains("html")) return false;
        String ext = extension(Uri.parse(url).getPath());
        switch (ext) {
            case "css":
                return mime.contains("css");
            case "js":
            case "mjs":
                return mime.contains("javascript") || mime.contains("ecmascript");
            case "woff":
            case "woff2":
            case "ttf":
            case "otf":
                // Fonts are accepted under several type names, including generic octet-stream,
                // since servers label them inconsistently.
                return mime.contains("font") || mime.contains("woff") || mime.contains("ttf")
                        || mime.contains("otf") || mime.contains("opentype")
                        || mime.contains("octet-stream");
            default:
                // Image extensions fall through here and need an image/ type; an empty or unknown
                // extension needs one too.
                return mime.startsWith("image/");
        }
    }

    private boolean isMetered() {
        try {
            // A missing ConnectivityManager counts as unmetered, while a failing query counts as
            // metered.
            return connectivity != null && connectivity.isActiveNetworkMetered();
        } catch (Exception ignored) {
            // Assume metered when the state is unknown.
            return true;
        }
    }

    /** Copies the response's Set-Cookie headers into the WebView cookie jar. */
    private static void applyCookies(String url, HttpURLConnection connection) {
        // Each Set-Cookie value is set against the request URL, so the cookie attributes decide
        // its domain and path.
        CookieManager manager = CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("set-cookie")) continue;
            for (String cookie : header.getValue()) {
                manager.setCookie(url, cookie);
            }
        }
    }

    // ------------------------------------------------------------------ queue

    private void runOnce(String key, Runnable job) {
        // The inFlight key is claimed before submitting and released only in the job's finally
        // block, so a second call for the same key is a no-op until the first finishes.
        if (!inFlight.add(key)) return;
        try {
            background.execute(() -> {
                try {
                    job.run();
                } finally {
                    inFlight.remove(key);
                }
            });
        } catch (Exception ignored) {
            // Executor shut down; drop quietly.
            inFlight.remove(key);
        }
    }

    private void enqueueWarm(String key, Runnable job) {
        // A key already in flight is not queued again; duplicates that are queued anyway are
        // filtered by runOnce when the queue drains.
        if (inFlight.contains(key)) return;
        synchronized (warmQueue) {
            // The size check and the add happen under one lock so concurrent callers cannot push
            // the queue past MAX_WARM_QUEUE.
            if (warmQueue.size() >= MAX_WARM_QUEUE) return;
            // The job is wrapped so that draining only submits it through runOnce, deduplicating
            // by key at that point.
            warmQueue.add(() -> runOnce(key, job));
        }
        // Between page loads there is nothing to wait for, so the job is submitted at once.
        if (!pageLoading) drainWarmQueue();
    }

    /**
     * The queue is copied and cleared under the lock, then run outside it so submitting jobs never
     * holds the lock.
     */
    private void drainWarmQueue() {
        List<Runnable> pending;
        synchronized (warmQueue) {
            pending = new ArrayList<>(warmQueue);
            warmQueue.clear();
        }
        for (Runnable job : pending) job.run();
    }

    // ------------------------------------------------------------------ store

    /** Deletes least recently used bodies down to 80% once the size budget is exceeded. */
    private void prune() {
        // The total counts every file in the directory, .meta and temporary files included, but
        // only .body files are eviction candidates.
        File[] files = dir.listFiles();
        if (files == null) return;
        List<File> bodies = new ArrayList<>();
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (file.getName().endsWith(".body")) bodies.add(file);
        }
        // Example: with cacheMaxBytes of 100 MB and 120 MB on disk, bodies are removed oldest
        // first until the total is at most 80 MB.
        if (total <= cfg.cacheMaxBytes) return;
        // A body's modification time is its last use, because touch() bumps it on hits.
        Collections.sort(bodies, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long target = (long) (cfg.cacheMaxBytes * 0.8);
        for (File body : bodies) {
            if (total <= target) break;
            String key = body.getName().substring(0, body.getName().length() - ".body".length());
            File meta = new File(dir, key + ".meta");
            // Each removed key subtracts both its body and its meta from the running total.
            total -= body.length() + meta.length();
            remove(key);
        }
        log("pruned cache to " + (total / (1024 * 1024)) + "MB");
    }

    /**
     * Loads and indexes a .meta file on first use; a corrupt meta file makes readMeta return null
     * and deletes it.
     */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            File meta = new File(dir, key + ".meta");
            if (!meta.exists()) return null;
            entry = readMeta(key, meta);
            if (entry == null) return null;
            entries.put(key, entry);
        }
        // A body deleted by prune or remove makes this a miss, although the index entry itself is
        // kept.
        return entry.body.exists() ? entry : null;
    }

    private Entry newEntry(String key, String url, String[] ct, HttpURLConnection connection) {
        // The body file is named by key; the caller fills it through a TeeInputStream and commit.
        Entry entry = new Entry(key, new File(dir, key + ".body"));
        entry.url = url;
        entry.mime = ct[0];
        entry.charset = ct[1];
        // Both timestamps start at creation; later 304 revalidations move only validatedAt, so
        // page age keeps counting from the original download.
        entry.storedAt = entry.validatedAt = System.currentTimeMillis();
        entry.etag = connection.getHeaderField("ETag");
        entry.lastModified = connection.getHeaderField("Last-Modified");
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null) continue;
            // Replayed header names are stored lowercase, which is what the containsKey check for
            // access-control-allow-origin in asset() relies on.
            if (REPLAYED.contains(header.getKey().toLowerCase(Locale.ROOT))) {
                entry.headers.put(header.getKey().toLowerCase(Locale.ROOT), join(header.getValue()));
            }
        }
        return entry;
    }

    private WebResourceResponse serve(Entry entry) {
        try {
            // The stored headers are copied so the response never shares the entry's map.
            Map<String, String> headers = new HashMap<>(entry.headers);
            return new WebResourceResponse(entry.mime, entry.charset, 200, "OK",
                    headers, new FileInputStream(entry.body));
        } catch (IOException ignored) {
            // Evicted between lookup and open.
            remove(entry.key);
            return null;
        }
    }

    /** LRU touch at most once a minute. */
    private void touch(Entry entry) {
        long now = System.currentTimeMillis();
        // Writes the timestamp at most once a minute: a body touched 30 s ago is left alone, one
        // touched 2 minutes ago is bumped.
        if (now - entry.body.lastModified() <= 60000) return;
        entry.body.setLastModified(now);
    }

    private void commit(Entry entry, File tmp) {
        // rename can fail when the target exists on some filesystems, so the old body is deleted
        // and the rename retried; if that also fails, the temporary file is dropped and nothing is
        // indexed.
        if (!tmp.renameTo(entry.body)) {
            entry.body.delete();
            if (!tmp.renameTo(entry.body)) {
                tmp.delete();
                return;
            }
        }
        // The meta is written after the body is in place, so a .meta on disk always has a body
        // file beside it once both writes succeed.
        writeMeta(entry);
        entries.put(entry.key, entry);
        // Every 100th commit schedules a prune, for example the 100th, 200th and so on.
        if (writes.incrementAndGet() % 100 == 0) {
            background.execute(this::prune);
        }
    }

    private void writeMeta(Entry entry) {
        try {
            // Android's JSONObject drops a key put with a null value, so readMeta's isNull checks
            // see absent keys and restore them as null.
            JSONObject json = new JSONObject();
            json.put("url", entry.url);
            json.put("mime", entry.mime);
            json.put("charset", entry.charset);
            json.put("storedAt", entry.storedAt);
            json.put("validatedAt", entry.validatedAt);
            json.put("etag", entry.etag);
            json.put("lastModified", entry.lastModified);
            json.put("headers", new JSONObject(entry.headers));
            // Written to a temporary file first and renamed, so a reader never sees a half-written
            // .meta.
            File tmp = new File(dir, entry.key + ".meta.tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            File meta = new File(dir, entry.key + ".meta");
            if (!tmp.renameTo(meta)) {
                meta.delete();
                tmp.renameTo(meta);
            }
        } catch (Exception ignored) {
            // Recoverable: the entry degrades to a fresh download.
        }
    }

    private Entry readMeta(String key, File meta) {
        try (InputStream in = new FileInputStream(meta)) {
            // The whole file is read into a buffer sized from its length; a short read is parsed
            // as far as it got.
            byte[] buffer = new byte[(int) meta.length()];
            int read = 0;
            while (read < buffer.length) {
                int count = in.read(buffer, read, buffer.length - read);
                if (count < 0) break;
                read += count;
            }
            JSONObject json = new JSONObject(new String(buffer, 0, read, StandardCharsets.UTF_8));
            Entry entry = new Entry(key, new File(dir, key + ".body"));
            entry.url = json.optString("url");
            // A missing mime falls back to application/octet-stream so serve() always has a type.
            entry.mime = json.optString("mime", "application/octet-stream");
            entry.charset = json.isNull("charset") ? null : json.optString("charset");
            entry.storedAt = json.optLong("storedAt");
            entry.validatedAt = json.optLong("validatedAt");
            entry.etag = json.isNull("etag") ? null : json.optString("etag", null);
            entry.lastModified = json.isNull("lastModified") ? null : json.optString("lastModified", null);
            JSONObject headers = json.optJSONObject("headers");
            if (headers != null) {
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String name = it.next();
                    entry.headers.put(name, headers.optString(name));
                }
            }
            return entry;
        } catch (Exception ignored) {
            // An unreadable meta file is deleted so the key counts as a miss and is downloaded
            // afresh.
            meta.delete();
            return null;
        }
    }

    /**
     * Removes the index entry and both files; a missing file is ignored.
     */
    private void remove(String key) {
        entries.remove(key);
        new File(dir, key + ".body").delete();
        new File(dir, key + ".meta").delete();
    }

    // ---------------------------------------------------------------- helpers

    private static String extension(String path) {
        // A dot only counts if it follows the last slash: "/x.y/z" gives "", "/a/b.JS" gives "js".
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Case-insensitive lookup, because WebView request header names vary in case; returns null for
     * a null map.
     */
    private static String header(Map<String, String> headers, String name) {
        if (headers == null) return null;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase(name)) return header.getValue();
        }
        return null;
    }

    private static String originOf(Uri url) {
        // getPort returns -1 when the URL has no explicit port, and then no port is appended.
        int port = url.getPort();
        return url.getScheme() + "://" + url.getHost() + (port > 0 ? ":" + port : "");
    }

    /**
     * Example: "Text/HTML; charset=\"UTF-8\"" gives {"text/html", "UTF-8"}; a null or blank type
     * gives a null mime.
     */
    private static String[] splitContentType(String contentType) {
        if (contentType == null) return new String[]{null, null};
        String[] parts = contentType.split(";");
        String mime = parts[0].trim().toLowerCase(Locale.ROOT);
        String charset = null;
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            if (param.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                charset = param.substring("charset=".length()).replace("\"", "").trim();
            }
        }
        return new String[]{mime.isEmpty() ? null : mime, charset};
    }

    /**
     * Multiple header values are folded into one comma-separated string, because
     * WebResourceResponse takes one value per name.
     */
    private static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(", ");
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Returns 40 lowercase hex characters; if SHA-1 is unavailable the shorter hex of
     * String.hashCode is used instead.
     */
    private static String sha1(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Depth-first: children are deleted before their directory, since a directory must be empty to
     * be deleted.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    private void log(String message) {
        if (debug) Log.d(TAG, "cache: " + message);
    }

    /**
     * One cached response: key and body file are fixed, the rest mirrors the .meta JSON and is
     * mutated only for revalidation timestamps.
     */
    private static final class Entry {
        final String key;
        final File body;
        /**
         * Only REPLAYED headers are kept, under lowercase names.
         */
        final Map<String, String> headers = new HashMap<>();
        String url;
        String mime;
        String charset;
        long storedAt;
        long validatedAt;
        String etag;
        String lastModified;

        Entry(String key, File body) {
            this.key = key;
            this.body = body;
        }
    }

    /** A prefetched page held in memory until a navigation adopts it. */
    private static final class Prefetched {
        /**
         * The fragment-stripped URL, also the key in prefetched.
         */
        final String url;
        final byte[] body;
        final String mime;
        final String charset;
        final Map<String, String> headers;
        final long fetchedAt = System.currentTimeMillis();
        /**
         * The prefetchGeneration value at submission; a page whose generation no longer matches is
         * never adopted.
         */
        final int generation;

        Prefetched(String url, byte[] body, String mime, String charset,
                   Map<String, String> headers, int generation) {
            this.url = url;
            this.body = body;
            this.mime = mime;
            this.charset = charset;
            this.headers = headers;
            this.generation = generation;
        }
    }

    /** Copies a response to disk while the WebView reads it. */
    private final class TeeInputStream extends FilterInputStream {
        /**
         * Captures a body while it is read once, committing it only when the stream reaches its
         * end within the limit.
         */
        private final Entry entry;
        private final File tmp;
        private final long limit;
        private final HttpURLConnection connection;
        private OutputStream out;
        private long written;
        private boolean done;

        TeeInputStream(InputStream in, Entry entry, long limit, HttpURLConnection connection) {
            super(in);
            this.entry = entry;
            this.limit = limit;
            this.connection = connection;
            // Thread id and nanoTime make the temporary name unique, so two concurrent downloads
            // of the same key never write one file.
            this.tmp = new File(dir, entry.key + "." + Thread.currentThread().getId()
                    + "." + System.nanoTime() + ".tmp");
            try {
                this.out = new FileOutputStream(tmp);
            } catch (IOException ignored) {
                // If the temporary file cannot be opened, out stays null and the stream passes
                // data through without storing.
                this.out = null;
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int count = read(one, 0, 1);
            // The single-byte read goes through the array read so the tee logic lives in one
            // place.
            return count == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count;
            try {
                count = super.read(buffer, offset, length);
            } catch (IOException ex) {
                // A read failure discards the partial copy before the exception reaches the
                // reader.
                abandon();
                throw ex;
            }
            if (count > 0 && out != null) {
                written += count;
                // Example: with a 5 MiB limit, the read that brings the total past 5,242,880 bytes
                // abandons the copy while the reader still gets its data.
                if (written > limit) {
                    // Too large to keep; keep serving, storing nothing.
                    abandon();
                } else {
                    try {
                        out.write(buffer, offset, count);
                    } catch (IOException ex) {
                        abandon();
                    }
                }
            } else if (count == -1) {
                // End of stream is the only path to a commit; a read that returns 0 changes
                // nothing.
                finish();
            }
            return count;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                // A stream closed before its end discards the partial copy, so a truncated body is
                // never committed.
                if (!done) abandon();
                if (connection != null) connection.disconnect();
            }
        }

        private void finish() {
            // done makes finish and abandon run their effects at most once, whichever comes first.
            if (done) return;
            done = true;
            if (out == null) return;
            try {
                out.close();
                out = null;
                // out is closed and cleared before commit, so the temporary file is complete when
                // it is renamed over the body.
                commit(entry, tmp);
                log("stored " + entry.url);
            } catch (IOException ignored) {
                tmp.delete();
            }
        }

        private void abandon() {
            done = true;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                out = null;
            }
            // Deleting the temporary file also covers the case where it was never opened.
            tmp.delete();
        }
    }

    /** A request with its URL swapped for the secure one. */
    private static final class SecureRequest implements WebResourceRequest {
        /**
         * Delegates everything to the wrapped request except the URL, so the upgraded request
         * keeps its method, headers and frame status.
         */
        private final WebResourceRequest base;
        private final Uri url;

        SecureRequest(WebResourceRequest base, Uri url) {
            this.base = base;
            this.url = url;
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return base.isForMainFrame();
        }

        @Override
        public boolean isRedirect() {
            return base.isRedirect();
        }

        @Override
        public boolean hasGesture() {
            return base.hasGesture();
        }

        @Override
        public String getMethod() {
            return base.getMethod();
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return base.getRequestHeaders();
        }
    }
}
