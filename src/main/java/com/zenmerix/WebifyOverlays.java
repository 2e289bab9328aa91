/*
 * Draws three overlays above the app's WebView inside the stage that PageTransitions owns: a
 * splash asset page, a slow-load asset page and a connectivity TextView banner. Every timer and
 * every JavaScript callback is funnelled through one main-looper Handler, so all overlay state is
 * read and written on the UI thread. The splash waits for the first reveal reported by
 * PageTransitions, and for the page load or the splash animation when configured. The slow screen
 * is driven by a self-repeating tick that polls transitions.pendingSince(). The slow screen also
 * stays hidden while the splash is up or the offline flag from setOnline is set.
 */
package com.zenmerix;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Everything drawn above the app's WebView:
 *
 *  - Splash overlay: our own page (assets/public/splash.html), hidden when the front
 *    end says the UI is ready (JS bridge), or on page-finished / animation-end, and
 *    never before {min-duration}.
 *  - Slow screen: a retry + dismiss screen that appears only after the load has been
 *    stuck for longer than the threshold.
 *  - Connectivity banner: slides in at the top or bottom - "offline" while the
 *    connection is gone, "back online" once it returns.
 *
 * All three are plain Views in the page-transition stage. The two custom pages are
 * asset pages with a JavaScript interface.
 */
final class WebifyOverlays {

    /**
     * Implemented by the owner of the overlays; the slow screen calls retry on the main thread,
     * with the URL its page sent back, after that screen has started fading out.
     */
    interface Host {
        /** Reload the page with the given URL. */
        void retry(String url);
    }

    private static final String SPLASH_URL = "file:///android_asset/public/splash.html";
    private static final String SLOW_URL = "file:///android_asset/public/slow.html";
    /**
     * Polling period of the slow-screen check, so the screen appears at most about 500 ms after
     * the threshold is crossed.
     */
    private static final long TICK_MS = 500;

    private final Activity activity;
    private final WebifyConfig cfg;
    private final PageTransitions transitions;
    private final FrameLayout stage;
    private final Host host;
    private final float dp;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so postDelayed and removeCallbacksAndMessages in destroy act on the
     * same Runnable.
     */
    private final Runnable tick = this::tick;

    private WebView splash;
    /**
     * Uptime in ms when the splash was added, the base for the minimum-duration wait in
     * maybeHideSplash.
     */
    private long splashShownAt;
    private boolean firstLoaded;
    private boolean firstReady;
    private boolean animationDone;

    private WebView slow;
    /**
     * tick only shows the screen for pending values of 0 or more, so -2 can never match and never
     * suppresses the first slow screen.
     */
    private long slowDismissedFor = -2; // pending start the user dismissed the screen for
    private long slowRetriedAt = -1; // uptime of the last Retry; the retried load is timed from it

    private boolean offline; // connection currently lost
    private TextView banner;

    WebifyOverlays(Activity activity, WebifyConfig cfg, PageTransitions transitions, Host host) {
        this.activity = activity;
        this.cfg = cfg;
        this.transitions = transitions;
        this.stage = transitions.stage();
        this.host = host;
        this.dp = activity.getResources().getDisplayMetrics().density;

        // The overlay only exists when both flags are set; otherwise splash stays null and every
        // splash method returns early.
        if (cfg.splashEnabled && cfg.splashCustom) {
            showSplash();
        }
        // The first reveal is one of the readiness signals maybeHideSplash combines; the other two
        // come from onPageFinished and the page's done() call.
        transitions.setOnFirstReveal(() -> {
            firstReady = true;
            maybeHideSplash();
        });
        // Starts the polling loop; tick re-posts itself every time, so it runs until destroy
        // clears the handler.
        if (cfg.slowScreenEnabled) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    // ---- splash ----

    private void showSplash() {
        // The launch icon is hidden so it does not show through while the splash page is still
        // loading.
        transitions.hideLaunchIcon();
        splash = localPage();
        splash.setBackgroundColor(cfg.splashBackgroundColor);
        // Called by the splash page on a WebView background thread; the work is posted to the main
        // handler so animationDone and the splash field are only touched on the UI thread.
        splash.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void done() {
                handler.post(() -> {
                    animationDone = true;
                    maybeHideSplash();
                });
            }
        }, "WebifySplash");
        // Elevation order in the stage: splash 30 sits above the banner 28, which sits above the
        // slow screen 25.
        splash.setZ(px(30));
        stage.addView(splash, match());
        splash.loadUrl(SPLASH_URL);
        splashShownAt = SystemClock.uptimeMillis();
        // Upper bound: this timer hides the splash whatever the readiness flags say; hideSplash
        // ignores it if the splash is already gone.
        handler.postDelayed(this::hideSplash, cfg.splashMaxDurationMs);
    }

    /** The WebView's first page just finished loading. */
    void onPageFinished() {
        // Only the first finished page counts; later navigations must not re-trigger splash logic.
        if (firstLoaded) return;
        firstLoaded = true;
        maybeHideSplash();
    }

    private void maybeHideSplash() {
        if (splash == null) return;
        boolean ready;
        // Any value other than "loaded" or "animation-end" falls back to waiting for the first
        // reveal alone.
        switch (cfg.splashUntil) {
            case "loaded":
                ready = firstReady && firstLoaded;
                break;
            case "animation-end":
                ready = firstReady && animationDone;
                break;
            default:
                ready = firstReady;
        }
        if (!ready) return;
        // Example: shown at uptime 1000 with a 1500 ms minimum, ready at 1800, gives wait 700, so
        // the hide is posted 700 ms later; ready at 2600 gives -100 and hides at once.
        long wait = (splashShownAt + cfg.splashMinDurationMs) - SystemClock.uptimeMillis();
        if (wait > 0) handler.postDelayed(this::hideSplash, wait);
        else hideSplash();
    }

    private void hideSplash() {
        if (splash == null) return;
        final WebView v = splash;
        // Clearing the field before the fade makes later calls from the max-duration or min-wait
        // timers return early, and lets tick show the slow screen again.
        splash = null;
        // A zero or negative configured fade is clamped to 1 ms; the view is removed and destroyed
        // only once the fade ends.
        v.animate().alpha(0f).setDuration(Math.max(1, cfg.splashFadeOutMs))
                .withEndAction(() -> {
                    stage.removeView(v);
                    v.destroy();
                }).start();
    }

    // ---- slow screen ----

    private void tick() {
        // A negative value means no load is pending; otherwise it is the uptime at which the
        // pending load started.
        long pending = transitions.pendingSince();
        if (slow == null) {
            // Example: load pending since 10000, threshold 8000, now 18500, so 8500 > 8000 and the
            // screen shows, unless the user dismissed it for that same start, the device is
            // offline or the splash is still up. A load retried later than it began is timed
            // from the Retry.
            if (pending >= 0
                    && pending != slowDismissedFor
                    && !offline
                    && splash == null
                    && SystemClock.uptimeMillis() - Math.max(pending, slowRetriedAt)
                            > cfg.slowThresholdMs) {
                showSlow(pending);
            }
        } else if (pending < 0) {
            // The pending load settled, so the screen goes away on its own.
            hideSlow();
        }
        handler.postDelayed(tick, TICK_MS);
    }

    private void showSlow(long pending) {
        WebView current = transitions.webView();
        // Falls back to the configured app URL when there is no WebView or it has no URL yet.
        String url = current == null ? cfg.appUrl : current.getUrl();
        slow = localPage();
        slow.setBackgroundColor(cfg.backgroundColor);
        // Both methods run on a WebView background thread and post to the main handler before
        // touching views or fields.
        slow.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void retry(String u) {
                handler.post(() -> {
                    hideSlow();
                    slowRetriedAt = SystemClock.uptimeMillis();
                    host.retry(u);
                });
            }

            @JavascriptInterface
            public void dismiss() {
                handler.post(() -> {
                    // Remembering the pending start time suppresses the screen for this load only;
                    // a new load reports a different start and can show it again.
                    slowDismissedFor = pending;
                    hideSlow();
                });
            }
        }, "WebifyOverlay");
        slow.setZ(px(25));
        slow.setAlpha(0f);
        stage.addView(slow, match());
        // The URL to retry travels to the page in the fragment, percent-encoded so characters such
        // as # or & cannot break it apart.
        slow.loadUrl(SLOW_URL + "#u=" + Uri.encode(url == null ? cfg.appUrl : url));
        slow.animate().alpha(1f).setDuration(200).start();
    }

    private void hideSlow() {
        if (slow == null) return;
        final WebView v = slow;
        slow = null;
        // The field is cleared before the fade so tick can open a fresh screen while this one is
        // still fading out.
        v.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            stage.removeView(v);
            v.destroy();
        }).start();
    }

    // ---- connectivity banner ----

    /** Connectivity changed. */
    void setOnline(boolean nowOnline) {
        // With the banner off the flag is still kept, because tick uses it to hold back the slow
        // screen while offline.
        if (!cfg.bannerEnabled) {
            offline = !nowOnline;
            return;
        }
        if (!nowOnline) {
            offline = true;
            // A delay of 0 means the offline banner stays until replaced or hidden.
            showBanner(cfg.bannerOfflineText, cfg.bannerOfflineColor, 0);
        } else if (offline) {
            offline = false;
            showBanner(cfg.bannerOnlineText, cfg.bannerOnlineColor, 2000);
        }
    }

    /** A reconnect attempt is under way. */
    void onReconnecting() {
        // An empty reconnecting text disables this banner state entirely.
        if (!cfg.bannerEnabled || cfg.bannerReconnectingText.isEmpty()) return;
        showBanner(cfg.bannerReconnectingText, cfg.bannerOfflineColor, 0);
    }

    /** The WebView finished loading a page; if the banner still says reconnecting, show the online text. */
    void onPageLoaded() {
        // The text comparison tells whether the visible banner is still the reconnecting one;
        // other texts are left untouched.
        if (banner != null && banner.getVisibility() == View.VISIBLE && !offline
                && cfg.bannerReconnectingText.contentEquals(banner.getText())) {
            showBanner(cfg.bannerOnlineText, cfg.bannerOnlineColor, 2000);
        }
    }

    private void showBanner(String text, int bg, long hideAfterMs) {
        // Drops any earlier scheduled auto-hide so it cannot hide the text being shown now.
        handler.removeCallbacks(hideBanner);
        if (text == null || text.isEmpty()) {
            hideBanner.run();
            return;
        }
        // Created lazily on first use and kept in the stage afterwards; hiding only sets it to
        // GONE.
        if (banner == null) {
            banner = new TextView(activity);
            banner.setGravity(Gravity.CENTER);
            banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            banner.setTypeface(Typeface.DEFAULT_BOLD);
            int p = Math.round(px(8));
            banner.setPadding(p * 2, p, p * 2, p);
            banner.setZ(px(28));
            // Starting GONE makes the first show take the slide-in branch below.
            banner.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    cfg.bannerTop ? Gravity.TOP : Gravity.BOTTOM);
            stage.addView(banner, lp);
        }
        banner.setText(text);
        banner.setTextColor(cfg.bannerTextColor);
        banner.setBackgroundColor(bg);
        if (banner.getVisibility() != View.VISIBLE) {
            banner.setVisibility(View.VISIBLE);
            // Starts 48 dp off the top or bottom edge and slides to its resting place in 200 ms.
            banner.setTranslationY(cfg.bannerTop ? -px(48) : px(48));
        }
        // Also replaces a running slide-out, whose end action would set the banner GONE; a banner
        // at rest stays in place and just swaps text and colour.
        banner.animate().translationY(0f).setDuration(200).start();
        if (hideAfterMs > 0) handler.postDelayed(hideBanner, hideAfterMs);
    }

    /**
     * One shared instance so removeCallbacks in showBanner can cancel a pending hide.
     */
    private final Runnable hideBanner = this::hideBannerNow;

    private void hideBannerNow() {
        if (banner == null || banner.getVisibility() != View.VISIBLE) return;
        final TextView b = banner;
        // Slides out by the banner's own height, then sets it to GONE so the next show slides in
        // again.
        b.animate().translationY(cfg.bannerTop ? -b.getHeight() : b.getHeight()).setDuration(200)
                .withEndAction(() -> b.setVisibility(View.GONE)).start();
    }

    void destroy() {
        // Passing null removes every posted Runnable, which stops the tick loop and any pending
        // splash or banner timers.
        handler.removeCallbacksAndMessages(null);
        if (splash != null) splash.destroy();
        if (slow != null) slow.destroy();
    }

    // ---- plumbing ----

    /** WebView used as our own page on top of the app: navigations away from the app's assets are blocked. */
    private WebView localPage() {
        // A fresh WebView per overlay; the caller owns it and destroys it after fading it out.
        WebView v = new WebView(activity);
        WebSettings settings = v.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        v.setVerticalScrollBarEnabled(false);
        v.setHorizontalScrollBarEnabled(false);
        v.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so links that leave the packaged assets
                // do nothing inside an overlay.
                return !request.getUrl().toString().startsWith("file:///android_asset/");
            }
        });
        return v;
    }

    /**
     * Converts dp to pixels with the display density read once in the constructor; for example, 8
     * dp at density 2.75 gives 22 px.
     */
    private float px(float dpValue) {
        return dpValue * dp;
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }
}
