/*
 * Reads one JSON object from the bundled webify/config.json asset into a flat set of fields, each
 * of which starts with a default value. load parses the top-level keys first and then copies the
 * theme and background colours into the derived colours, so that each optional section can
 * override them. Sections that are absent keep their defaults. Any failure while reading or
 * parsing stops the parse, and the fields assigned up to that point keep their parsed values. The
 * host helpers then answer link questions against the host lists that load built, and the private
 * helpers normalise string lists and colour strings.
 */
package com.zenmerix;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings read from the bundled `assets/webify/config.json`.
 *
 * <p>Every field has a default, so a missing or unreadable file falls back to them.
 */
final class WebifyConfig {

  /**
   * Log tag for the warning that load writes when the file cannot be used.
   */
  static final String TAG = "Webify";

  /**
   * Empty by default, which leaves appHost empty and adds nothing to hosts.
   */
  String appUrl = "";

  /** Host of appUrl, lowercased; empty when it has none. */
  String appHost = "";

  /** The app's own hosts (the "hosts" list plus appHost); subdomains match too. */
  List<String> hosts = new ArrayList<>();

  // ── Look & feel ──
  int themeColor = 0xFF000000;
  int backgroundColor = 0xFFFFFFFF;
  int zoomLevel = 100;
  boolean pullToRefresh = true;

  boolean photoPicker = true;

  boolean passkeys = true;

  boolean offlinePage = true;

  String pageAnimationStyle = "slide";

  String loadingIndicatorStyle = "horizontal";

  // ── Splash screen ──
  /** Follows backgroundColor unless the splash section overrides it. */
  int splashBackgroundColor = 0xFFFFFFFF;

  boolean splashEnabled = true;

  String splashSpinnerStyle = "large";

  /** The spinner's colour (tracks themeColor unless the splash section overrides it). */
  int splashSpinnerColor = 0xFF000000;

  /** Delay before the spinner is shown. */
  long splashIndicatorDelayMs = 500;

  /** Caption shown on the splash (empty = none). */
  String splashText = "";

  /** The caption's colour (tracks themeColor unless the splash section overrides it). */
  int splashTextColor = 0xFF000000;

  long splashMinDurationMs = 0;

  long splashFadeOutMs = 220;

  boolean splashCustom = false;

  String splashUntil = "ready";

  long splashMaxDurationMs = 8000;

  // ── Appearance ──
  /** Loading-indicator colour (tracks themeColor unless the appearance section overrides it). */
  int loadingColor = 0xFF000000;

  /** Loading-bar height in dp. */
  int loadingBarHeightDp = 3;

  /** Animation duration multiplier from transitionSpeed: "fast" 0.7, "slow" 1.4, otherwise 1. */
  float transitionScale = 1f;

  /** null when unset or not a valid colour. */
  Integer statusBarColor;

  String statusBarStyle = "auto";

  /** null when unset or not a valid colour. */
  Integer navigationBarColor;

  int pullToRefreshColor = 0xFF000000;
  /** null when unset or not a valid colour. */
  Integer pullToRefreshBackground;

  // ── Behavior ──
  String orientation = "auto";

  boolean pinchZoom = false;

  String backAtRoot = "minimize";

  String exitToastText = "";

  /** Trimmed. */
  String userAgentSuffix = "";

  boolean keepScreenOn = false;

  // ── Cache ──
  boolean cacheEnabled = true;

  boolean instantPages = false;

  /**
   * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
   */
  long pageMaxAgeMs = 6 * 60 * 60 * 1000L;

  /**
   * 250 MiB: 250 × 1024 × 1024 = 262,144,000 bytes.
   */
  long cacheMaxBytes = 250 * 1024 * 1024L;

  /**
   * The three bypass lists hold entries that strings has trimmed and lowercased, with empty
   * entries dropped. When the cache section is present, each list is replaced, so a missing key
   * there empties it.
   */
  List<String> bypassCookies = new ArrayList<>();

  List<String> bypassPaths = new ArrayList<>();

  List<String> bypassQuery = new ArrayList<>();

  // ── Prefetch ──
  boolean prefetchEnabled = true;

  String prefetchMode = "both";

  int prefetchMaxPerPage = 6;

  boolean prefetchOnMetered = false;

  /**
   * One minute.
   */
  long prefetchTtlMs = 60_000;

  boolean prefetchWarmAssets = true;

  boolean prerender = false;

  /**
   * Replaced from prefetch.keepOnPost whenever the prefetch section is present, with entries
   * trimmed and lowercased.
   */
  List<String> prefetchKeepOnPost = new ArrayList<>();

  // ── Page stack ──
  boolean stackEnabled = false;

  /** At least 2. */
  int stackMaxDepth = 4;

  boolean swipeBack = true;

  // ── Deep links ──
  boolean deepLinksEnabled = true;

  /** Exact hosts deep links may point at; empty = any of the app's own hosts. */
  List<String> deepLinkHosts = new ArrayList<>();

  /**
   * The paths and excludePaths lists are lowercased by strings and are replaced whenever the
   * deepLinks section is present.
   */
  List<String> deepLinkPaths = new ArrayList<>();

  List<String> deepLinkExclude = new ArrayList<>();

  /** Trimmed and lowercased. */
  String deepLinkScheme = "";

  /**
   * Trimmed by load, but not lowercased.
   */
  String deepLinkAppendQuery = "";

  // ── Notifications ──
  boolean notificationsEnabled = false;

  boolean fcm = false;

  String pollUrl = "";

  /** At least 15 minutes. */
  int pollIntervalMinutes = 15;

  String registerUrl = "";

  String askPermission = "launch";

  /** Each entry is {id, name, importance}. */
  List<String[]> channels = new ArrayList<>();

  String defaultChannel = "general";

  // ── Connection ──
  boolean bannerEnabled = true;

  boolean bannerTop = false;

  /**
   * Reset to empty whenever a banner object is present but leaves out the key, rather than keeping
   * the previous value.
   */
  String bannerOfflineText = "";
  String bannerReconnectingText = "";
  String bannerOnlineText = "";

  int bannerOfflineColor = 0xFF424242;
  int bannerOnlineColor = 0xFF2E7D32;
  int bannerTextColor = 0xFFFFFFFF;

  boolean autoReloadOnReconnect = true;

  boolean slowScreenEnabled = true;
  long slowThresholdMs = 10_000;

  // ── Permissions ──
  boolean permLocation = false;
  boolean permCamera = false;
  boolean permMicrophone = false;

  String permAsk = "when-needed";

  boolean permSettingsPrompt = true;

  String permDeniedTitle = "";

  String permDeniedMessage = "";

  String permLocationOffMessage = "";

  String permSettingsText = "Settings";
  String permCancelText = "Close";

  /** Loads and parses the bundled config, falling back to defaults on any failure. */
  static WebifyConfig load(Context context) {
    // A fresh instance each call. The channels list is only appended to, so it starts empty here.
    WebifyConfig c = new WebifyConfig();
    try (InputStream in = context.getAssets().open("webify/config.json")) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int read;
      while ((read = in.read(chunk)) != -1) buf.write(chunk, 0, read);
      JSONObject o = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));

      // Top level
      c.appUrl = o.optString("appUrl", "");
      Uri uri = Uri.parse(c.appUrl);
      c.appHost = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
      c.hosts = strings(o.optJSONArray("hosts"));
      // Adds the app URL's own host when the list lacks it, so isOwnHost always accepts it without
      // a duplicate entry.
      if (!c.appHost.isEmpty() && !c.hosts.contains(c.appHost)) c.hosts.add(c.appHost);
      c.themeColor = color(o.optString("themeColor"), c.themeColor);
      c.backgroundColor = color(o.optString("backgroundColor"), c.backgroundColor);
      c.zoomLevel = o.optInt("zoomLevel", c.zoomLevel);
      c.pullToRefresh = o.optBoolean("pullToRefresh", c.pullToRefresh);
      c.photoPicker = o.optBoolean("photoPicker", c.photoPicker);
      c.passkeys = o.optBoolean("passkeys", c.passkeys);
      c.offlinePage = o.optBoolean("offlinePage", c.offlinePage);
      c.pageAnimationStyle = o.optString("pageAnimationStyle", c.pageAnimationStyle);
      c.loadingIndicatorStyle = o.optString("loadingIndicatorStyle", c.loadingIndicatorStyle);
      // Derived colours start from the background and theme colours; the sections below may
      // override them.
      c.splashBackgroundColor = c.backgroundColor;
      c.splashSpinnerColor = c.themeColor;
      c.splashTextColor = c.themeColor;
      c.loadingColor = c.themeColor;
      c.pullToRefreshColor = c.themeColor;

      // Splash
      JSONObject splash = o.optJSONObject("splash");
      if (splash != null) {
        c.splashEnabled = splash.optBoolean("enabled", c.splashEnabled);
        c.splashBackgroundColor =
            color(splash.optString("backgroundColor"), c.splashBackgroundColor);
        c.splashSpinnerStyle = splash.optString("spinnerStyle", c.splashSpinnerStyle);
        c.splashSpinnerColor = color(splash.optString("spinnerColor"), c.splashSpinnerColor);
        c.splashIndicatorDelayMs = splash.optLong("indicatorDelayMs", c.splashIndicatorDelayMs);
        c.splashText = splash.optString("text", c.splashText);
        c.splashTextColor = color(splash.optString("textColor"), c.splashTextColor);
        c.splashMinDurationMs = splash.optLong("minDurationMs", c.splashMinDurationMs);
        c.splashFadeOutMs = splash.optLong("fadeOutMs", c.splashFadeOutMs);
        c.splashCustom = splash.optBoolean("custom", c.splashCustom);
        c.splashUntil = splash.optString("until", c.splashUntil);
        c.splashMaxDurationMs = splash.optLong("maxDurationMs", c.splashMaxDurationMs);
      }

      // Appearance
      JSONObject app = o.optJSONObject("appearance");
      if (app != null) {
        c.loadingColor = color(app.optString("loadingColor"), c.loadingColor);
        c.loadingBarHeightDp = app.optInt("loadingBarHeight", c.loadingBarHeightDp);
        String speed = app.optString("transitionSpeed", "normal");
        c.transitionScale = "fast".equals(speed) ? 0.7f : "slow".equals(speed) ? 1.4f : 1f;
        // The three optional bar colours become null whenever the appearance section is present
        // but lacks a valid value, including values a previous step had set.
        c.statusBarColor = optColor(app.optString("statusBarColor"));
        c.statusBarStyle = app.optString("statusBarStyle", c.statusBarStyle);
        c.navigationBarColor = optColor(app.optString("navigationBarColor"));
        c.pullToRefreshColor = color(app.optString("pullToRefreshColor"), c.pullToRefreshColor);
        c.pullToRefreshBackground = optColor(app.optString("pullToRefreshBackground"));
      }

      // Behavior
      JSONObject b = o.optJSONObject("behavior");
      if (b != null) {
        c.orientation = b.optString("orientation", c.orientation);
        c.pinchZoom = b.optBoolean("pinchZoom", c.pinchZoom);
        c.backAtRoot = b.optString("backAtRoot", c.backAtRoot);
        c.exitToastText = b.optString("exitToastText", c.exitToastText);
        // Trimmed so that blank padding in the JSON does not add stray spaces to the suffix.
        c.userAgentSuffix = b.optString("userAgentSuffix", c.userAgentSuffix).trim();
        c.keepScreenOn = b.optBoolean("keepScreenOn", c.keepScreenOn);
      }

      // Cache
      JSONObject ca = o.optJSONObject("cache");
      if (ca != null) {
        c.cacheEnabled = ca.optBoolean("enabled", c.cacheEnabled);
        c.instantPages = ca.optBoolean("instantPages", c.instantPages);
        c.pageMaxAgeMs = ca.optLong("pageMaxAgeMs", c.pageMaxAgeMs);
        c.cacheMaxBytes = ca.optLong("maxBytes", c.cacheMaxBytes);
        c.bypassCookies = strings(ca.optJSONArray("bypassCookies"));
        c.bypassPaths = strings(ca.optJSONArray("bypassPaths"));
        c.bypassQuery = strings(ca.optJSONArray("bypassQuery"));
      }

      // Prefetch
      JSONObject pf = o.optJSONObject("prefetch");
      if (pf != null) {
        c.prefetchEnabled = pf.optBoolean("enabled", c.prefetchEnabled);
        c.prefetchMode = pf.optString("mode", c.prefetchMode);
        c.prefetchMaxPerPage = pf.optInt("maxPerPage", c.prefetchMaxPerPage);
        c.prefetchOnMetered = pf.optBoolean("onMetered", c.prefetchOnMetered);
        c.prefetchTtlMs = pf.optLong("ttlMs", c.prefetchTtlMs);
        c.prefetchWarmAssets = pf.optBoolean("warmAssets", c.prefetchWarmAssets);
        c.prerender = pf.optBoolean("prerender", c.prerender);
        c.prefetchKeepOnPost = strings(pf.optJSONArray("keepOnPost"));
      }

      // Page stack
      JSONObject ps = o.optJSONObject("pageStack");
      if (ps != null) {
        c.stackEnabled = ps.optBoolean("enabled", c.stackEnabled);
        // Clamps the depth to at least 2, so a configured value of 1 or 0 becomes 2.
        c.stackMaxDepth = Math.max(2, ps.optInt("maxDepth", c.stackMaxDepth));
        c.swipeBack = ps.optBoolean("swipeBack", c.swipeBack);
      }

      // Deep links
      JSONObject dl = o.optJSONObject("deepLinks");
      if (dl != null) {
        c.deepLinksEnabled = dl.optBoolean("enabled", c.deepLinksEnabled);
        c.deepLinkHosts = strings(dl.optJSONArray("hosts"));
        c.deepLinkPaths = strings(dl.optJSONArray("paths"));
        c.deepLinkExclude = strings(dl.optJSONArray("excludePaths"));
        // A missing scheme resets to empty, and is trimmed and lowercased for case-insensitive
        // comparison.
        c.deepLinkScheme = dl.optString("scheme", "").trim().toLowerCase();
        c.deepLinkAppendQuery = dl.optString("appendQuery", "").trim();
      }

      // Notifications
      JSONObject n = o.optJSONObject("notifications");
      if (n != null) {
        c.notificationsEnabled = n.optBoolean("enabled", c.notificationsEnabled);
        c.fcm = n.optBoolean("fcm", c.fcm);
        c.pollUrl = n.optString("pollUrl", "").trim();
        c.pollIntervalMinutes =
            Math.max(15, n.optInt("pollIntervalMinutes", c.pollIntervalMinutes));
        c.registerUrl = n.optString("registerUrl", "").trim();
        c.askPermission = n.optString("askPermission", c.askPermission);
        c.defaultChannel = n.optString("defaultChannel", c.defaultChannel);
        // Entries that are not objects, or that have an empty or missing id, are skipped. A
        // missing name falls back to the id and a missing importance falls back to "default". For
        // example, {"id":"news"} becomes {news, news, default}.
        JSONArray ch = n.optJSONArray("channels");
        if (ch != null) {
          for (int i = 0; i < ch.length(); i++) {
            JSONObject item = ch.optJSONObject(i);
            if (item == null || item.optString("id").isEmpty()) continue;
            c.channels.add(new String[] {
              item.optString("id"),
              item.optString("name", item.optString("id")),
              item.optString("importance", "default")
            });
          }
        }
      }

      // Connection
      JSONObject conn = o.optJSONObject("connection");
      if (conn != null) {
        JSONObject banner = conn.optJSONObject("banner");
        if (banner != null) {
          c.bannerEnabled = banner.optBoolean("enabled", c.bannerEnabled);
          // Only the exact string "top" sets this. Any other value, or a missing position, gives
          // false even when the section exists.
          c.bannerTop = "top".equals(banner.optString("position"));
          c.bannerOfflineText = banner.optString("offlineText", "");
          c.bannerReconnectingText = banner.optString("reconnectingText", "");
          c.bannerOnlineText = banner.optString("onlineText", "");
          c.bannerOfflineColor = color(banner.optString("offlineColor"), c.bannerOfflineColor);
          c.bannerOnlineColor = color(banner.optString("onlineColor"), c.bannerOnlineColor);
          c.bannerTextColor = color(banner.optString("textColor"), c.bannerTextColor);
        }
        // Read from the connection object itself, not from the banner object.
        c.autoReloadOnReconnect = conn.optBoolean("autoReloadOnReconnect", c.autoReloadOnReconnect);
        JSONObject slow = conn.optJSONObject("slowScreen");
        if (slow != null) {
          c.slowScreenEnabled = slow.optBoolean("enabled", c.slowScreenEnabled);
          c.slowThresholdMs = slow.optLong("thresholdMs", c.slowThresholdMs);
        }
      }

      // Permissions
      JSONObject perm = o.optJSONObject("permissions");
      if (perm != null) {
        c.permLocation = perm.optBoolean("location", c.permLocation);
        c.permCamera = perm.optBoolean("camera", c.permCamera);
        c.permMicrophone = perm.optBoolean("microphone", c.permMicrophone);
        c.permAsk = perm.optString("ask", c.permAsk);
        c.permSettingsPrompt = perm.optBoolean("settingsPrompt", c.permSettingsPrompt);
        c.permDeniedTitle = perm.optString("deniedTitle", c.permDeniedTitle);
        c.permDeniedMessage = perm.optString("deniedMessage", c.permDeniedMessage);
        c.permLocationOffMessage = perm.optString("locationOffMessage", c.permLocationOffMessage);
        c.permSettingsText = perm.optString("settingsText", c.permSettingsText);
        c.permCancelText = perm.optString("cancelText", c.permCancelText);
      }
    } catch (Exception e) {
      // A missing or unreadable file degrades to defaults.
      Log.w(TAG, "webify/config.json unreadable, using defaults", e);
    }
    return c;
  }

  /** True when the host is one of the app's hosts or a subdomain of one. */
  boolean isOwnHost(String rawHost) {
    if (rawHost == null) return false;
    String host = rawHost.toLowerCase();
    for (String allowed : hosts) {
      if (host.equals(allowed) || host.endsWith("." + allowed)) return true;
    }
    return false;
  }

  /** True when the host exactly matches one of deepLinkHosts; with none declared, any own host. */
  boolean isDeepLinkHost(String host) {
    if (host == null) return false;
    // With no explicit deep-link hosts, falls back to the subdomain-aware own-host rule. Otherwise
    // matching is exact, so subdomains are rejected.
    if (deepLinkHosts.isEmpty()) return isOwnHost(host);
    String h = host.toLowerCase();
    for (String allowed : deepLinkHosts) if (h.equals(allowed)) return true;
    return false;
  }

  /** True when the URI is http(s) on one of this project's hosts. */
  boolean isInternalUrl(Uri uri) {
    String scheme = uri.getScheme();
    // Both the scheme and the host must pass, so a mailto or ftp link on an own host is still
    // external.
    return ("http".equals(scheme) || "https".equals(scheme)) && isOwnHost(uri.getHost());
  }

  /** Non-empty trimmed entries of the array, lowercased. */
  private static List<String> strings(JSONArray array) {
    List<String> out = new ArrayList<>();
    // A null array, which optJSONArray returns for a missing key, gives an empty mutable list.
    // Callers may append to it, as load does for appHost.
    if (array == null) return out;
    for (int i = 0; i < array.length(); i++) {
      String s = array.optString(i, "").trim();
      if (!s.isEmpty()) out.add(s.toLowerCase());
    }
    return out;
  }

  /** The parsed colour, or null when empty or unparseable. */
  private static Integer optColor(String hex) {
    if (hex == null || hex.isEmpty()) return null;
    // color returns its fallback on any failure, so a result equal to the sentinel is treated as
    // unparseable and becomes null.
    int c = color(hex, 0xABCDEF);
    return c == 0xABCDEF ? null : c;
  }

  /** Perceived luminance of at least 0.5, for picking contrasting status-bar icons. */
  static boolean isLight(int color) {
    double lum =
        Color.red(color) * 0.2126 / 255.0
            + Color.green(color) * 0.7152 / 255.0
            + Color.blue(color) * 0.0722 / 255.0;
    return lum >= 0.5;
  }

  /** null-safe "#rgb"/"#rrggbb"/"#aarrggbb" parse with a fallback. */
  private static int color(String hex, int fallback) {
    try {
      // Android's parser rejects the short "#rgb" form, so expand it.
      if (hex != null && hex.length() == 4 && hex.charAt(0) == '#') {
        // Doubles each digit, so "#f0a" becomes "#ff00aa".
        hex = "#" + hex.charAt(1) + hex.charAt(1)
            + hex.charAt(2) + hex.charAt(2) + hex.charAt(3) + hex.charAt(3);
      }
      // Any exception from the parse, such as an empty string, an unknown name or a bad length,
      // falls through to the fallback.
      return Color.parseColor(hex);
    } catch (Exception ignored) {
      return fallback;
    }
  }
}
