/*
 * Routes each URL the WebView is asked to load. Web URLs on own hosts, or on allowed deep-link
 * hosts and paths, stay inside the app. Other schemes and foreign hosts are handed to external
 * apps. resolveIncoming is the main entry: it first rewrites the configured deep-link scheme to
 * HTTPS through mapCustomScheme, sends non-web schemes to handleSpecialScheme, and then checks the
 * host and deep-link path before appending the configured query. External launches go through
 * openInBrowser, startView or openIntentUri, which catch and log launch failures. All routing
 * rules are read from the shared WebifyConfig.
 */
package com.zenmerix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

/**
 * Decides, for every URL the WebView navigates to, where it should open:
 * inside the host (own hosts, or allowed deep-link hosts and paths), or
 * handed off externally (browser, another app, or the Play Store).
 */
final class WebifyRouter {

    /**
     * Used to start external activities and to query the package manager; when it is a
     * MainActivity, own-host fallbacks from intent URIs load in it.
     */
    private final Activity activity;
    /**
     * Supplies own hosts, the deep-link scheme, hosts, path lists and appended query; only read
     * here.
     */
    private final WebifyConfig cfg;

    WebifyRouter(Activity activity, WebifyConfig cfg) {
        this.activity = activity;
        this.cfg = cfg;
    }

    /**
     * Handle the non-web schemes a WebView navigation may use.
     * Returns `true` when the navigation was consumed (ignore it in the WebView).
     */
    boolean handleSpecialScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        // Locale.ROOT keeps lower-casing independent of the device language, so "HTTPS" still
        // matches the cases below.
        String lower = scheme.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "http":
            case "https":
            case "about":
            case "javascript":
            case "data":
            case "blob":
            case "file":
            case "content":
                return false;    // left to the WebView
            case "intent":
                // The intent: URI is parsed and launched outside the WebView even if parsing
                // fails, so the navigation is always consumed.
                openIntentUri(uri.toString());
                return true;
            default:
                // Any other scheme, such as mailto: or tel:, is offered to the OS, except the
                // app's own deep-link scheme, which is left to the caller.
                if (lower.equals(cfg.deepLinkScheme)) {
                    return false; // the app's own deep-link scheme is not handed off
                }
                startView(uri);
                return true;
        }
    }

    /**
     * Maps a URL in the configured deep-link scheme ("scheme://…") to the HTTPS URL the
     * WebView loads. An own host is kept; any other host becomes the first path segment
     * under appHost. Returns `null` when the URL is not in that scheme.
     */
    String mapCustomScheme(Uri uri) {
        // An empty deepLinkScheme turns mapping off; the scheme comparison ignores case.
        if (cfg.deepLinkScheme.isEmpty() || uri.getScheme() == null
                || !cfg.deepLinkScheme.equalsIgnoreCase(uri.getScheme())) return null;
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        String base;
        if (!host.isEmpty() && cfg.isOwnHost(host)) {
            base = "https://" + host;                      // already an allowed host: keep it
        } else {
            base = "https://" + cfg.appHost;
            if (!host.isEmpty()) path = "/" + host + path;
        }
        String url = base + (path.isEmpty() ? "/" : path);
        // Encoded query and fragment are copied verbatim, so nothing is decoded or encoded twice.
        if (uri.getEncodedQuery() != null) url += "?" + uri.getEncodedQuery();
        if (uri.getEncodedFragment() != null) url += "#" + uri.getEncodedFragment();
        return url;
    }

    /**
     * Resolve an incoming URL (a normal navigation or a deep link) to what the WebView
     * should actually load, appending the configured query to deep links and opening
     * foreign hosts externally. Returns `null` when the URL was handed off externally
     * (caller: ignore it); otherwise the URL to load.
     */
    String resolveIncoming(Uri uri, boolean deepLink) {
        if (uri == null) return null;
        String mapped = mapCustomScheme(uri);
        // Custom-scheme URLs always load internally, without the host and path checks below.
        if (mapped != null) return withQuery(mapped, deepLink);   // appends query + keeps fragment
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // A non-web URL never loads here, even one handleSpecialScheme leaves to the WebView, such
        // as about: or data:, because its return value is ignored.
        if (!scheme.equals("http") && !scheme.equals("https")) {
            handleSpecialScheme(uri); // mailto/tel/… — handed to the OS
            return null;
        }
        // Deep-link hosts count as internal only for deep links; ordinary navigation stays in the
        // app only on own hosts.
        boolean internal = cfg.isOwnHost(uri.getHost())
                || (deepLink && cfg.isDeepLinkHost(uri.getHost()));
        if (!internal) { openInBrowser(uri); return null; }
        // The path filter applies to every deep link, including one on an own host.
        if (deepLink && !pathAllowed(uri.getPath())) { openInBrowser(uri); return null; }
        return withQuery(uri.toString(), deepLink);
    }

    /** `true` when a deep-link path should open inside the host. */
    private boolean pathAllowed(String pathRaw) {
        // A missing path counts as root, and list entries are compared against the lower-cased
        // path as they stand.
        String path = (pathRaw == null || pathRaw.isEmpty()) ? "/" : pathRaw.toLowerCase(Locale.ROOT);
        // Exclusions are checked first, so they win over any allow entry. An empty allow list, or
        // a "/" entry, admits every path that is not excluded.
        for (String bad : cfg.deepLinkExclude) if (matchesPrefix(path, bad)) return false;
        if (cfg.deepLinkPaths.isEmpty()) return true;
        for (String ok : cfg.deepLinkPaths) {
            if (ok.equals("/") || matchesPrefix(path, ok)) return true;
        }
        return false;
    }

    private static boolean matchesPrefix(String path, String prefix) {
        // Matches on segment boundaries: "/shop" matches "/shop" and "/shop/x" but not
        // "/shopping", while "/shop/" matches only "/shop/" and paths below it.
        return path.equals(prefix) || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/");
    }

    /** Append the configured deep-link query (before any `#fragment`) for deep links. */
    private String withQuery(String url, boolean deepLink) {
        if (!deepLink || cfg.deepLinkAppendQuery.isEmpty()) return url;
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) { fragment = url.substring(hash); url = url.substring(0, hash); }
        return url + (url.contains("?") ? "&" : "?") + cfg.deepLinkAppendQuery + fragment;
    }

    /**
     * Open a web URL in an external browsable app, never this app itself.
     * Falls back to a plain VIEW intent when no such app is found.
     */
    void openInBrowser(Uri uri) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            // MATCH_DEFAULT_ONLY limits results to activities that startActivity can reach
            // implicitly.
            for (ResolveInfo info : activity.getPackageManager()
                    .queryIntentActivities(webIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (info.activityInfo == null) continue;
                // This app's own activities are skipped so the link cannot loop back; the first
                // other match, in package-manager order, is used.
                if (activity.getPackageName().equals(info.activityInfo.packageName)) continue;
                webIntent.setPackage(info.activityInfo.packageName);
                activity.startActivity(webIntent);
                return;
            }
        } catch (Exception e) {
            Log.w("Webify", "router: no browser for " + uri, e);
        }
        webIntent.setPackage(null);
        // Reached when no other app matched or the query or launch threw; startView builds a new
        // intent without a package, so any handler, including this app, may open it.
        startView(uri);
    }

    private void startView(Uri uri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK starts the external app in its own task. A missing handler is only logged,
            // without a stack trace.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.w("Webify", "router: no app for " + uri);
        } catch (Exception e) {
            Log.w("Webify", "router: cannot open " + uri, e);
        }
    }

    /**
     * `intent:#Intent;…;end` is Android's packaging for "open this app if
     * installed, else this fallback URL / Play Store page". The intent is stripped of
     * its component and selector and restricted to browsable targets before launching.
     */
    private void openIntentUri(String raw) {
        Intent parsed;
        try {
            // URI_INTENT_SCHEME reads the "intent:…;end" form; any parse error drops the
            // navigation.
            parsed = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            Log.w("Webify", "router: bad intent uri " + raw);
            return;
        }
        // With the browsable category added and component and selector cleared, only implicit
        // resolution applies, so the page cannot name a specific activity.
        parsed.addCategory(Intent.CATEGORY_BROWSABLE);
        parsed.setComponent(null);
        parsed.setSelector(null);
        try {
            activity.startActivity(parsed);
            return;
        } catch (ActivityNotFoundException ignored) {
            // Use the explicit fallback below.
        } catch (Exception e) {
            Log.w("Webify", "router: intent failed " + raw, e);
        }

        // browser_fallback_url is the page-supplied extra used when no installed app handled the
        // intent.
        String fallback = parsed.getStringExtra("browser_fallback_url");
        // Only http or https fallbacks are followed; any other scheme ends the handling with
        // nothing opened.
        if (fallback != null && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
            Uri fallbackUri = Uri.parse(fallback);
            if (cfg.isOwnHost(fallbackUri.getHost()) && activity instanceof MainActivity) {
                ((MainActivity) activity).openUrl(fallback);
            } else {
                openInBrowser(fallbackUri);
            }
        } else if (parsed.getPackage() != null) {
            // With no usable fallback but a named package, the store listing opens through a
            // market: URI; with neither, nothing happens.
            startView(Uri.parse("market://details?id=" + parsed.getPackage()));
        }
    }
}
