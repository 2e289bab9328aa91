/*
 * Hosts a web app inside Android's WebView and routes all of its navigation. onCreate tunes the
 * bridge-supplied root WebView, can wrap it in a page-stack container and a pull-to-refresh
 * layout, and then wires the stack, transition, cache, overlay and router helpers around it. Load
 * events from the root's clients and from the stacked layers' clients all funnel into shared
 * handlers, and these act only for the active page: the stack's top, or else the root. An injected
 * script talks back over a web message listener, and onScriptMessage dispatches its hints and
 * calls, answered by reply() on the proxy recorded for each WebView. Back presses, connectivity
 * changes, deep links and file choosers all end up on the same transition path.
 */
package com.zenmerix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The navigation brain of the shell.
 *
 * Two kinds of backgrounded page live here:
 *
 *  - the ROOT — the WebView Capacitor built from capacitor.config.json,
 *    which stays under Capacitor's ownership (its bridge, its
 *    client/chrome, which we only extend).
 *  - the STACK — sibling WebViews we create ourselves (see PageStack).
 *
 * Every transition — back, forward, push, pop, and cross-site — goes
 * through PageTransitions: ONE path for all of them.
 */
public class MainActivity extends BridgeActivity implements PageStack.Factory, WebifyOverlays.Host {

    /**
     * Local page loaded into a failing active page when the offline page is enabled; onError
     * appends "#u=" plus the encoded failed URL, and onFinished does not count file: URLs as a
     * loaded app page.
     */
    private static final String OFFLINE_URL = "file:///android_asset/public/offline.html";

    // Static so emitToken() can reach the live instance.
    private static WeakReference<MainActivity> current = new WeakReference<>(null);

    /**
     * Main-looper handler for every delayed task (notification event, launch prompts, network
     * recheck, save replies); onDestroy clears its queue so none of them fires into a finished
     * activity.
     */
    final private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The WebView the bridge created; it is never destroyed here, and it is the active page
     * whenever no stack exists.
     */
    private WebView root;
    private WebifyConfig cfg;
    private PageStack stack;          // the page-stack layer; null = disabled
    private PageTransitions transitions; // the one animation path for every transition
    private WebifyOverlays overlays;  // blocks, offline screen, native-nav hiding
    private WebifyCache cache;        // offline caching + prefetch
    private WebifyRouter router;      // special-scheme and deep-link routing
    private WebifySms sms;            // SMS Retriever + consent relay
    @Nullable private BarsBackground barsBackground; // window background = the bars

    /**
     * Null when the asset could not be read, in which case installScripts does nothing for any
     * WebView.
     */
    private String navScript;         // the injected script with settings inlined

    private BackCallback backCallback;
    @Nullable private SwipeRefreshLayout swipe;
    /**
     * Uptime in ms of the last back press at the root in "confirm" mode; a second press within
     * 2000 ms of it exits.
     */
    private long lastRootBackAt;

    /**
     * The one pending WebView file request. Every picker path answers it once and then clears it,
     * and a new request first answers the old one with null so no page is left waiting.
     */
    private ValueCallback<Uri[]> fileCallback;
    private final ActivityResultLauncher<Intent> filePicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Only the legacy chooser path lands here. The
                // photo picker delivers through its own launchers.
                if (fileCallback != null) {
                    // parseResult turns the result code and data into the Uri array the WebView
                    // expects, or null on a cancel.
                    fileCallback.onReceiveValue(WebChromeClient.FileChooserParams
                            .parseResult(result.getResultCode(), result.getData()));
                    fileCallback = null;
                }
            });

    // The Photo Picker needs no storage permission at all — it
    // exposes only the picked item(s). One launcher per selection mode,
    // since the contract is fixed at registration time.
    private final ActivityResultLauncher<PickVisualMediaRequest> pickOneMedia = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(), uri -> deliverFiles(
                    uri == null ? null : new Uri[]{uri}));
    /**
     * An empty multi-selection is delivered as null, the same as a cancel.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickManyMedia = registerForActivityResult(
            new ActivityResultContracts.PickMultipleVisualMedia(),
            uris -> deliverFiles(uris == null || uris.isEmpty() ? null : uris.toArray(new Uri[0])));

    // Runtime permissions + WebRTC resource policy.
    private final WebifyPermissions perms = new WebifyPermissions(this);
    /**
     * The consent screen's result goes straight to the SMS helper; the null check covers a result
     * arriving before onCreate has built it.
     */
    private final ActivityResultLauncher<Intent> smsConsent = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> { if (sms != null) sms.onConsentResult(result.getResultCode(), result.getData()); });

    // Notification permission requests — a pending JS call is answered
    // back over its reply proxy when the dialog resolves.
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // Recorded before anything else so the asked state persists whatever the answer; a
                // grant also starts push with the current config.
                WebifyPush.markAsked(this);
                if (granted) WebifyPush.start(this, cfg);
                // The pending call is copied before the fields are reset. An id of -1 means the
                // dialog came from askNotificationPermission rather than from a page, so no reply
                // is sent.
                int id = this.pendingPermissionCall;
                WebView view = this.pendingPermissionView;
                if (id >= 0 && view != null) {
                    reply(view, id, true, granted ? "granted" : "denied");
                }
                pendingPermissionCall = -1;
                pendingPermissionView = null;
            });
    /**
     * A single slot: a second page request before the dialog resolves replaces the first, and the
     * reply goes to the latest id and view.
     */
    private int pendingPermissionCall = -1;
    @Nullable private WebView pendingPermissionView;

    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Last known connectivity; setOnline compares against it to detect an offline-to-online
     * change.
     */
    private boolean online = true;
    /**
     * Set in onError and consumed, then cleared, by setOnline's auto-reload, so each failure is
     * retried at most once per reconnect.
     */
    private String failedUrl; // main-frame URL whose load failed
    /**
     * Built by the first installScripts call and reused for every layer, since the hosts and
     * scheme do not change.
     */
    private Set<String> scriptOrigins; // origins the scripts run on, computed once

    // Which WebView speaks to which reply port.
    private final WeakHashMap<WebView, JavaScriptReplyProxy> replies = new WeakHashMap<>();

    /**
     * Order matters here. The config loads before anything reads cfg, and the root's settings are
     * final before createLayer copies them. The view tree is wrapped before PageTransitions
     * captures it, and the cache exists before buildNavScript decides whether prefetch is enabled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // installSplashScreen MUST run before super.onCreate.
        androidx.core.splashscreen.SplashScreen splash =
                androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
        // The splash fades over 200 ms and removes itself when the fade ends.
        splash.setOnExitAnimationListener(view ->
                view.getView().animate().alpha(0f).setDuration(200)
                        .withEndAction(view::remove).start());
        super.onCreate(savedInstanceState);
        // Published for emitToken; the weak reference lets a destroyed activity be collected.
        current = new WeakReference<>(this);
        cfg = WebifyConfig.load(this);
        perms.setConfig(cfg);
        router = new WebifyRouter(this, cfg);
        sms = new WebifySms(this, smsConsent);
        applyWindowSettings();

        // The bridge built and attached the root during super.onCreate, so it is available from
        // here on.
        root = getBridge().getWebView();
        WebSettings s = root.getSettings();
        // cfg.zoomLevel is a percentage of the default text size; 100 leaves it unchanged.
        s.setTextZoom(cfg.zoomLevel);
        // Shared on-disk HTTP cache: pages and assets get faster on every
        // visit even where the offline-caching layer is switched off.
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A secure app page that never allows mixed content silently loses
        // plain-http CSS/images — relax it to compatibility mode.
        if (cfg.appUrl.startsWith("https://")
                && s.getMixedContentMode() == WebSettings.MIXED_CONTENT_NEVER_ALLOW) {
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (cfg.pinchZoom) {
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setDisplayZoomControls(false); // the +/- buttons add nothing on a phone
        }
        if (!cfg.userAgentSuffix.isEmpty()) {
            // The suffix is appended rather than substituted, so the WebView's own agent string
            // stays intact; createLayer and the cache both receive the extended string.
            s.setUserAgentString(s.getUserAgentString() + " " + cfg.userAgentSuffix);
        }
        enablePasskeys(s);

        // Shown before a page paints; stacked layers get the same color in createLayer.
        root.setBackgroundColor(cfg.backgroundColor);

        // Wrap the root (now the front page of the stack) into the
        // container the stack hangs its siblings off — the container keeps
        // the root's LayoutParams and takes its place in the hierarchy.
        // Pull-to-refresh wraps that.
        View top = root;
        // Stays null when the stack is disabled, which leaves stack null as well.
        PageStack.Container pageHost = null;
        if (cfg.stackEnabled) {
            pageHost = new PageStack.Container(this);
            // replaceView hands the root's index and LayoutParams to the container, and the root
            // is then re-added as its full-size child.
            replaceView(root, pageHost);
            pageHost.addView(root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            top = pageHost;
        }
        if (cfg.pullToRefresh) {
            // top now names the outermost wrapper, which PageTransitions receives alongside the
            // root.
            top = wrapInSwipeRefresh(top);
        }

        // Created AFTER wrapping, so it works on the final view tree.
        transitions = new PageTransitions(this, cfg, root, top);
        if (pageHost != null) {
            // The activity itself is passed as the factory that builds and destroys layers.
            stack = new PageStack(this, cfg, pageHost, root, transitions, this);
        }

        // The caching layer is told whether document-start scripts are available.
        boolean canInject = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        // The user agent read here already carries the configured suffix.
        cache = new WebifyCache(this, cfg, canInject, s.getUserAgentString());
        // Must follow cache creation, because the script embeds whether prefetch is enabled, and
        // that depends on cache being non-null.
        navScript = buildNavScript();
        // Installs on the root only; each stacked layer gets the same scripts in createLayer.
        installScripts(root);

        // The bridge client subclasses keep the bridge's own handling and add the shared
        // navigation handlers on top.
        root.setWebViewClient(new RootClient(getBridge()));
        root.setWebChromeClient(new RootChrome(getBridge()));
        root.setDownloadListener(this::download);

        // Created after transitions, which it receives, and before watchNetwork, whose immediate
        // setOnline call runs on this UI thread and uses overlays.
        overlays = new WebifyOverlays(this, cfg, transitions, this);
        watchNetwork();

        // ONE back handler. Disabled only at the root in "minimize" mode, so
        // the system back gesture keeps its normal role there.
        backCallback = new BackCallback();
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        // Evaluates the minimize-at-root rule once for the launch state.
        updateBackCallback();

        // Cancels a poll job left by an earlier launch; start schedules it when polling is on.
        if (!cfg.notificationsEnabled || cfg.pollUrl.isEmpty()) {
            WebifyPush.schedulePoll(this, cfg);
        }
        if (cfg.notificationsEnabled) {
            WebifyPush.start(this, cfg);
        }

        // Launch-time permission prompts, delayed so no dialog lands on the
        // app's first screen while it loads.
        boolean askNotifications = cfg.notificationsEnabled
                && "launch".equals(cfg.askPermission);
        // Other permissions are prompted at launch independently of the notification setting.
        boolean askGeo = "launch".equals(cfg.permAsk);
        if (askNotifications || askGeo) {
            handleAskOnLaunch(askNotifications, askGeo);
        }

        // Cold-start deep link / notification deep link.
        if (savedInstanceState == null) {
            // Only on a fresh start: after a recreate the restored state already holds the page,
            // and replaying the launch intent would navigate a second time.
            handleIntent(getIntent(), true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A warm deep link or notification tap always goes through openUrl, never through a direct
        // root load. Capacitor's BridgeActivity replays the launch intent here from within
        // super.onCreate, before cfg exists; onCreate handles that one as the cold start.
        if (cfg != null) handleIntent(intent, false);
    }

    // --- Deep links + notification taps ------------------------------------

    private void handleIntent(Intent intent, boolean coldStart) {
        if (intent == null) return;

        String target = null;
        // Native push stores the URL as an extra on the launch intent.
        String notifUrl = intent.getStringExtra(WebifyPush.EXTRA_URL);
        if (notifUrl == null) {
            // FCM system-tray tap: the message data arrives as launch intent
            // extras. Accept `url`, then `link`.
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("google.message_id")) {
                notifUrl = intent.getStringExtra("url");
                if (notifUrl == null) notifUrl = intent.getStringExtra("link");
            }
        }
        if (notifUrl != null) {
            // Push tap.
            target = router.resolveIncoming(Uri.parse(notifUrl), false);
            // Tell the WebView WHICH notification was tapped — fired after
            // the page has had a moment to load, so the listener is there.
            JSONObject meta = new JSONObject();
            // A failed put leaves meta partly filled; the event is still sent.
            try {
                meta.put("id", intent.getStringExtra(WebifyPush.EXTRA_ID));
                meta.put("url", notifUrl);
            } catch (Exception ignored) {}
            // emit targets whichever page is active after 1.5 s, and it is dropped if that page
            // has not yet sent a message to the shell.
            mainHandler.postDelayed(() -> emit("notificationOpened", meta), 1500);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && cfg.deepLinksEnabled) {
            // Only VIEW intents that carry data count, and only when deep links are enabled; a
            // null result from the router stops here.
            target = router.resolveIncoming(intent.getData(), true);
        }

        // Nothing to open: the app stays on whatever page it already shows.
        if (target == null) return;

        // With a stack, even a cold-start link goes through openUrl so it can be pushed over the
        // launch page.
        if (coldStart && stack == null) {
            // Cold start without a stack: load directly into the root.
            root.loadUrl(target);
        } else {
            openUrl(target);
        }
    }

    /**
     * Open an external/deep-link/push URL *inside* the app's navigation, so
     * it animates in like any link — pushed onto the stack where the stack
     * takes it, otherwise loaded into the active page.
     */
    void openUrl(String url) {
        // Captured before the lambdas so the load targets the page that was active at call time,
        // even if the top changes before the transition runs it.
        final WebView view = activePage();
        // false marks the URL as not a redirect; onInternalNavigation passes the request's real
        // flag instead.
        if (stack != null && stack.shouldPush(view, url, false)) {
            transitions.begin(PageTransitions.Kind.FORWARD, () -> stack.push(url), url);
        } else {
            // Otherwise the URL replaces the active page's document, still animated as a forward
            // move.
            transitions.begin(PageTransitions.Kind.FORWARD, () -> view.loadUrl(url), url);
        }
    }

    /** Called when FCM hands over / rotates the token. */
    static void emitToken(JSONObject info) {
        // May be called off the UI thread; the event is moved onto it, and it is dropped when no
        // activity is alive.
        MainActivity a = current.get();
        if (a != null) a.runOnUiThread(() -> a.emit("token", info));
    }

    /** Prompt for notification permission on Android 13+ when not yet granted. */
    private void askNotificationPermission() {
        // Below API 33 there is no runtime prompt, and an existing grant needs none.
        if (Build.VERSION.SDK_INT >= 33 && !WebifyPush.hasPermission(this)) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /** Runs the launch-time prompts after a short delay; when both are
     *  asked, the notification prompt follows the other permissions. */
    private void handleAskOnLaunch(boolean notifications, boolean perm) {
        // The 4000 ms delay sits in mainHandler's queue, so leaving quickly cancels the prompt
        // through onDestroy.
        mainHandler.postDelayed(() -> {
            if (perm) {
                // When both are asked, askNotificationPermission is handed to perms as a
                // follow-up, so the dialogs run one after the other instead of together.
                perms.askOnLaunch(notifications ? this::askNotificationPermission : null);
            } else if (notifications) {
                askNotificationPermission();
            }
        }, 4000);
    }

    // --- Back navigation -----------------------------------------------------
    //
    // ONE interception point (the back-press callback), ONE transition path
    // (PageTransitions).

    private void goBack() {
        // A transition is already owning this navigation — settle it, don't compound.
        if (transitions.isWaiting()) {
            // Back during a pending transition abandons it: any half-pushed top page is discarded,
            // the transition is cancelled, and no history step is taken.
            if (stack != null) stack.discardPendingTop();
            transitions.cancelPending();
            return;
        }
        final WebView view = activePage();
        // Precedence: the page's own history first, then popping a stacked page, then the
        // configured root action. For example, at depth 3 with a top page that has history, back
        // steps that history, and the page is popped only once it has none.
        if (view.canGoBack()) {
            transitions.begin(PageTransitions.Kind.BACK, view::goBack);
            return;
        }
        if (stack != null && stack.depth() > 1) {
            stack.pop();
            return;
        }
        backAtRoot();
    }

    // --- Pages: the stack layer calls back through here ----------------------

    /** In "minimize" mode on Android 13+, the callback is disabled at the
     *  root so the system back gesture keeps its normal animation. */
    private void updateBackCallback() {
        if (backCallback == null || transitions == null) return;
        // All five conditions must hold to disable the callback; a pending transition, page
        // history or a stacked page keeps it enabled so the shell still intercepts back.
        boolean atRoot = Build.VERSION.SDK_INT >= 33
                && "minimize".equals(cfg.backAtRoot)
                && !transitions.isWaiting()
                && !activePage().canGoBack()
                && (stack == null || stack.depth() <= 1);
        backCallback.setEnabled(!atRoot);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        updateBackCallback(); // catches history changes made by the page between touches
    }

    private void backAtRoot() {
        // Any value other than "exit" or "confirm" falls to the minimize branch.
        if ("exit".equals(cfg.backAtRoot)) {
            finish();
        } else if ("confirm".equals(cfg.backAtRoot)) {
            long now = SystemClock.uptimeMillis();
            // Example in confirm mode: a press at 10000 ms shows the toast and records 10000. A
            // press at 11500 is within 2000 ms and finishes, while one at 12500 only records the
            // new time.
            if (now - lastRootBackAt < 2000) {
                finish();
            } else {
                lastRootBackAt = now;
                // An empty toast text makes the first press silent, but it still arms the second.
                if (!cfg.exitToastText.isEmpty()) {
                    Toast.makeText(this, cfg.exitToastText, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // "minimize" and the fallback for any other value.
            moveTaskToBack(true);
        }
    }

    @Override
    public WebView createLayer() {
        // Called by the stack for each new sibling page; the root's settings must already be
        // final, since they are copied rather than shared.
        WebView wv = new WebView(this);
        WebSettings s = wv.getSettings();
        WebSettings from = root.getSettings();

        // Same capabilities as the root.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        // window.open navigates this same view: no multiple windows.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);

        // Mirror the root's resolved settings so a page opened from the page
        // behaves exactly like one opened at launch.
        s.setMediaPlaybackRequiresUserGesture(from.getMediaPlaybackRequiresUserGesture());
        s.setMixedContentMode(from.getMixedContentMode());
        s.setUseWideViewPort(from.getUseWideViewPort());
        s.setLoadWithOverviewMode(from.getLoadWithOverviewMode());
        s.setUserAgentString(from.getUserAgentString());
        s.setTextZoom(from.getTextZoom());
        s.setCacheMode(from.getCacheMode());
        s.setSupportZoom(from.supportZoom());
        s.setBuiltInZoomControls(from.getBuiltInZoomControls());
        // These two are fixed for layers rather than copied from the root.
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        enablePasskeys(s);

        CookieManager cm = CookieManager.getInstance();
        // Third-party cookie acceptance is set per WebView in CookieManager, so it is copied from
        // the root explicitly; the cookie store itself is shared across the process.
        cm.setAcceptThirdPartyCookies(wv, cm.acceptThirdPartyCookies(root));

        wv.setBackgroundColor(cfg.backgroundColor);
        // Plain clients rather than the bridge's: layers have no bridge, so LayerClient and
        // LayerChrome route them to the same shared handlers.
        wv.setWebViewClient(new LayerClient());
        wv.setWebChromeClient(new LayerChrome());
        wv.setDownloadListener(this::download);
        // Runs after the clients are set; when the script or features are unavailable, the layer
        // runs without the nav script.
        installScripts(wv); // same scripts as the root
        return wv;
    }

    @Override
    public void destroyLayer(WebView wv) {
        // The reply proxy is dropped first so no reply or event is posted to the destroyed view;
        // otherwise the WeakHashMap would keep the entry until the view is collected.
        replies.remove(wv);
        wv.stopLoading();
        wv.destroy();
    }

    @Override
    public void onTopChanged(WebView wv) {
        if (swipe != null) swipe.setRefreshing(false); // never carry a spinner across panes
        updateBackCallback();
    }

    private WebView activePage() {
        // The stack's top is the visible page, which is the root when nothing has been pushed.
        return stack != null ? stack.top() : root;
    }

    /** Events belong to the visible page only — a background page
     *  finishing below must not touch the top page's chrome. */
    private boolean isActive(WebView wv) {
        // Identity comparison: the same WebView object, not the same URL.
        return wv == activePage();
    }

    @Override
    public void retry(@Nullable String url) {
        WebView page = activePage();
        // Stops the current load so the retry does not race an outstanding one.
        page.stopLoading();
        // The retry must reach the network, not be satisfied from a cached response.
        if (cache != null) cache.bypassNextPage();
        // Only re-load web targets: the given URL if it is http(s), else the
        // configured appUrl.
        final String target = (url != null && (url.startsWith("https://") || url.startsWith("http://")))
                ? url : cfg.appUrl;
        // FADE rather than FORWARD, since the retry reloads in place instead of moving to a new
        // page.
        transitions.begin(PageTransitions.Kind.FADE, () -> page.loadUrl(target), target);
    }

    // --- Window: bars + first paint ------------------------------------------

    /**
     * The shell always draws edge-to-edge; the configured bar colors paint
     * behind the system bars rather than the bars themselves, which makes
     * the result independent of API level (setStatusBarColor is ignored on
     * Android 15+). The window background is the other half of the story:
     * it is what every page shows before first contentful paint, so it must
     * match the app's surface, or launch opens with a flash of the wrong color.
     */
    private void applyWindowSettings() {
        // Any other orientation value leaves the manifest's setting in place.
        if ("portrait".equals(cfg.orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else if ("landscape".equals(cfg.orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }

        Window w = getWindow();
        if (cfg.keepScreenOn) {
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Per-bar colors, falling back to the single theme color.
        int topColor = cfg.statusBarColor != null ? cfg.statusBarColor : cfg.backgroundColor;
        int bottomColor = cfg.navigationBarColor != null ? cfg.navigationBarColor : cfg.backgroundColor;

        // Always draw edge-to-edge, then paint the bars ourselves via the
        // background + insets below.
        WindowCompat.setDecorFitsSystemWindows(w, false);
        // Colored bars: paint through to the window background (which the
        // insets listener stripes with the bar colors) instead of the bars.
        transparentBars(w, bottomColor);
        // The window background is the only paint that exists before the
        // page does, so it carries the bars' colors.
        barsBackground = new BarsBackground(topColor, bottomColor, cfg.backgroundColor);
        // Until the first insets pass sets the stripe sizes, the bars are zero-height and this
        // paints the fill color only.
        w.getDecorView().setBackground(barsBackground);

        // Inset the content by BOTH the system bars and the display cutout, so
        // the WebView never slides behind a punch-hole / island on edge-to-edge.
        // A keyboard (IME) also pushes the content, so a focused input stays
        // visible above it.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            // The cutout is combined with the system bars so that a side notch in landscape also
            // pads the content.
            Insets sys = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // The side stripes in the background follow the navigation bar alone, since cutout
            // space is not a bar.
            Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottom = Math.max(sys.bottom, ime.bottom); // keyboard wins when taller
            // Padding on android.R.id.content moves the whole wrapped tree (swipe layout, stack
            // container, root) inside the bars.
            v.setPadding(sys.left, sys.top, sys.right, bottom);
            // The background gets sys.bottom, not the keyboard height, so the bottom stripe covers
            // only the bar.
            barsBackground.setInsets(sys.top, navBars.left, navBars.right, sys.bottom);
            // CONSUMED stops the insets from reaching the children, so the WebView does not pad
            // itself a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // Icon contrast per bar tracks that bar's own color, so a dark status
        // bar over a light app still gets light icons (and vice versa).
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(w, w.getDecorView());
        // An explicit style overrides the automatic choice; any other value derives icon contrast
        // from the status bar color's lightness.
        if ("dark".equals(cfg.statusBarStyle)) {
            ic.setAppearanceLightStatusBars(true);   // they are dark icons
        } else if ("light".equals(cfg.statusBarStyle)) {
            ic.setAppearanceLightStatusBars(false);  // they are light icons
        } else {
            ic.setAppearanceLightStatusBars(WebifyConfig.isLight(topColor));
        }
        // Below API 26, transparentBars forces a dark or original bar color instead, so the
        // default light icons stay visible there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ic.setAppearanceLightNavigationBars(WebifyConfig.isLight(bottomColor));
        }
    }

    /** Transparent system bars, with the system's contrast scrim turned off. */
    private static void transparentBars(Window w, int bottomColor) {
        // A transparent status bar lets BarsBackground's top stripe show through.
        w.setStatusBarColor(Color.TRANSPARENT);
        // From API 26 the nav bar icons can be darkened, so the bar can be
        // transparent; below that, a light bar color would hide the white
        // icons, so it falls back to black.
        int color = Build.VERSION.SDK_INT >= 26
                ? Color.TRANSPARENT
                : (WebifyConfig.isLight(bottomColor) ? Color.BLACK : bottomColor);
        // Example below API 26: a white bottomColor yields a black bar, while a dark color is used
        // as it is.
        w.setNavigationBarColor(color);
        if (Build.VERSION.SDK_INT >= 29) {
            w.setStatusBarContrastEnforced(false);
            w.setNavigationBarContrastEnforced(false); // no auto-darken on gesture bars
        }
        if (Build.VERSION.SDK_INT >= 28) {
            // Render behind the notch instead of stopping short of it.
            WindowManager.LayoutParams lp = w.getAttributes();
            // SHORT_EDGES lets the window extend into a cutout on the short edges; the insets
            // listener still pads the content out of it.
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(lp);
        }
    }

    // --- WebView configuration (root + stack layers) -------------------------

    /** Opts into WebAuthn (passkeys) for the app when enabled in the config
     *  and supported by the WebView. */
    private void enablePasskeys(WebSettings s) {
        // Decided per WebSettings, so the root and every layer get the same result.
        if (!cfg.passkeys) return;
        // The feature check comes first because the compat setter throws on a WebView that lacks
        // the feature.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) return;
        // A failure is logged and the page runs without passkey support.
        try {
            WebSettingsCompat.setWebAuthenticationSupport(s,
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        } catch (Exception e) {
            Log.w("Webify", "passkeys not enabled", e);
        }
    }

    /** Route image/video chooser requests to the system photo picker — no
     *  storage permission needed. Returns false to defer to the legacy
     *  chooser (capture mode, or an accept list the picker cannot honor). */
    private boolean pickMedia(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Capture mode needs the legacy chooser's camera path, which the photo picker does not
        // offer.
        if (!cfg.photoPicker || params.isCaptureEnabled()) return false;
        ActivityResultContracts.PickVisualMedia.VisualMediaType type = mediaType(params.getAcceptTypes());
        if (type == null) return false;
        // A request still waiting is answered with null first, so it is not lost when its callback
        // is replaced.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        PickVisualMediaRequest request =
                new PickVisualMediaRequest.Builder().setMediaType(type).build();
        try {
            // MODE_OPEN_MULTIPLE uses the multi-select launcher; every other mode gets the single
            // picker.
            if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) pickManyMedia.launch(request);
            else pickOneMedia.launch(request);
        } catch (Exception e) {
            // On a launch failure the callback is released unanswered and false is returned, so
            // the caller's legacy chooser takes it over.
            fileCallback = null;
            return false;
        }
        return true;
    }

    /** The accept list mapped exactly, or null when anything outside it is
     *  asked for (leaving that request to the legacy chooser). */
    private static ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType(String[] accept) {
        if (accept == null) return null;
        boolean image = false, video = false;
        String single = null;
        int count = 0;
        // Each accept entry may itself be a comma list, such as "image/png, .jpg", so entries are
        // split, trimmed and lowercased before matching.
        for (String entry : accept) {
            if (entry == null) continue;
            for (String raw : entry.split(",")) {
                String a = raw.trim().toLowerCase(java.util.Locale.ROOT);
                if (a.isEmpty()) continue;
                // count totals the non-empty tokens; any token that is neither image nor video
                // ends the scan with null.
                count++;
                if (a.startsWith("image/") || a.matches("\\.(jpe?g|png|gif|webp|heic|heif|bmp|avif)")) image = true;
                else if (a.startsWith("video/") || a.matches("\\.(mp4|webm|3gp|mkv|mov)")) video = true;
                else return null;
                if (a.contains("/") && !a.endsWith("/*")) single = a;
            }
        }
        // Only empty or null tokens means there is no usable filter, which is left to the legacy
        // chooser.
        if (count == 0) return null;
        if (count == 1 && single != null) {
            return new ActivityResultContracts.PickVisualMedia.SingleMimeType(single);
        }
        if (image && video) return ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;
        if (image) return ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
        // Reaching this line with image false means every token was a video.
        return ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
    }

    private void deliverFiles(Uri[] uris) {
        // A result arriving when no request is pending is ignored.
        if (fileCallback == null) return;
        fileCallback.onReceiveValue(uris);
        fileCallback = null;
    }

    // --- Lifecycle: memory + network ------------------------------------------

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels below TRIM_MEMORY_RUNNING_LOW are ignored; that level and every numerically
        // higher one, including the background levels, release transition and stack memory.
        if (level < TRIM_MEMORY_RUNNING_LOW) return;
        if (transitions != null) transitions.trimMemory();
        if (stack != null) stack.trimMemory();
    }

    @Override
    public void onDestroy() {
        // Teardown runs before super.onDestroy, while the helpers and WebViews still exist.
        if (networkCallback != null) {
            try {
                // Unregister errors are swallowed so the rest of teardown still runs.
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
        }
        // Drops pending delayed tasks (notification event, launch prompts, network rechecks) that
        // would otherwise run on a finished activity.
        mainHandler.removeCallbacksAndMessages(null);
        if (sms != null) sms.cancel();
        if (overlays != null) overlays.destroy();
        // Only stacked layers are destroyed here; the root is left to the bridge.
        if (stack != null) stack.destroyAll();
        if (transitions != null) transitions.destroy();
        if (cache != null) cache.shutdown();
        super.onDestroy();
    }

    /** Swap a view for a container at the exact same position in the tree. */
    private static void replaceView(View existing, ViewGroup replacement) {
        ViewGroup parent = (ViewGroup) existing.getParent();
        // A view without a parent has no position to hand over, so nothing is swapped.
        if (parent == null) return;
        int index = parent.indexOfChild(existing);
        // The original LayoutParams move to the replacement, so the container is sized exactly as
        // the view was.
        ViewGroup.LayoutParams lp = existing.getLayoutParams();
        parent.removeView(existing);
        parent.addView(replacement, index, lp);
    }

    /** Wrap a view that already has a parent into a SwipeRefreshLayout. */
    private View wrapInSwipeRefresh(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // Without a parent there is nothing to wrap; swipe stays null and pull-to-refresh stays
        // off.
        if (parent == null) return view;
        SwipeRefreshLayout srl = new SwipeRefreshLayout(this);
        swipe = srl;
        replaceView(view, srl);
        srl.setColorSchemeColors(cfg.pullToRefreshColor);
        if (cfg.pullToRefreshBackground != null) {
            srl.setProgressBackgroundColorSchemeColor(cfg.pullToRefreshBackground);
        }
        // Added at full size. The scroll-up check set next consults activePage() rather than this
        // child, because the child may be the stack container and not the visible page.
        srl.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only pull-to-refresh when the page is at its top and the stack is not busy.
        srl.setOnChildScrollUpCallback((layout, child) -> activePage().canScrollVertically(-1)
                || (stack != null && stack.isBusy()));
        // suppressNextLoad comes before the reload so the reload is not treated as a navigation
        // transition; the spinner is cleared in onFinished, onError, or when the top page changes.
        srl.setOnRefreshListener(() -> {
            // A refresh is a reload — and a reload must actually reload.
            transitions.suppressNextLoad();
            if (cache != null) cache.bypassNextPage();
            activePage().reload();
        });
        return srl;
    }

    // --- Downloads (root + stack, both need it) -------------------------------

    private void download(String url, String userAgent, String contentDisposition, String mimetype, long length) {
        // The navigation turned into a download — settle the transition first.
        transitions.onNavigationDropped();
        // Every download, from the root or from a layer, is handed to the router to open in the
        // browser rather than saved in the app.
        router.openInBrowser(Uri.parse(url));
    }

    // --- Webify scripts (root + every stacked layer) --------------------------

    private String buildNavScript() {
        // The config object is prepended as a global variable, so nav.js can read it as soon as it
        // runs at document start.
        try {
            JSONObject sc = new JSONObject();
            // appVersion falls back to an empty string when the package lookup fails.
            sc.put("version", appVersion());
            sc.put("stack", cfg.stackEnabled);
            // Prerender is only sent as on when the stack exists, since stack.prerender is its
            // only consumer.
            sc.put("prerender", cfg.prerender && cfg.stackEnabled);
            sc.put("hosts", new JSONArray(cfg.hosts));
            sc.put("bypassPaths", new JSONArray(cfg.bypassPaths));
            sc.put("bypassQuery", new JSONArray(cfg.bypassQuery));
            // Prefetch rides on the caching layer: without caching there is
            // no store to fill, so it is disabled.
            JSONObject pf = new JSONObject();
            pf.put("enabled", cfg.prefetchEnabled && cache != null);
            pf.put("mode", cfg.prefetchMode);
            pf.put("maxPerPage", cfg.prefetchMaxPerPage);
            sc.put("prefetch", pf);
            // JSONObject's toString is a valid JavaScript object literal, so the result is a plain
            // assignment followed by the script source.
            return "var __WEBIFY_CFG = " + sc + ";\n" + readAsset("webify/nav.js");
        } catch (Exception e) {
            Log.w("Webify", "nav.js unreadable", e);
            // null turns script installation off for every WebView.
            return null;
        }
    }

    /**
     * Installs the navigation script on one WebView, together with the
     * message listener it talks to the shell through — both limited to the
     * configured hosts and their subdomains.
     */
    private void installScripts(WebView wv) {
        // Both features are required together: the script without the listener could not talk
        // back, and the listener without the script would have nothing talking to it.
        if (navScript == null
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        if (scriptOrigins == null) {
            // The origin scheme comes from appUrl, so an http app allows only http origins and an
            // https app only https origins.
            String scheme = Uri.parse(cfg.appUrl).getScheme();
            if (scheme == null) scheme = "https";
            // Exact hosts and their subdomains.
            Set<String> origins = new HashSet<>();
            for (String h : cfg.hosts) {
                origins.add(scheme + "://" + h);
                origins.add(scheme + "://*." + h);
            }
            scriptOrigins = origins;
        }
        try {
            WebViewCompat.addWebMessageListener(wv, "WebifyNative", scriptOrigins,
                    (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                        // Subframe messages and non-string payloads are dropped. For main-frame
                        // messages the reply proxy is recorded first, so any reply sent while
                        // handling reaches this view.
                        if (!isMainFrame || message.getData() == null) return;
                        replies.put(view, replyProxy);
                        onScriptMessage(view, message.getData());
                    });
            // The script gets the same origin rules as the listener, so the pages that run the
            // script are exactly the ones the shell can hear.
            WebViewCompat.addDocumentStartJavaScript(wv, navScript, scriptOrigins);
        } catch (Exception e) {
            Log.w("Webify", "navigation script not installed", e);
        }
    }

    private void onScriptMessage(WebView view, String data) {
        try {
            JSONObject msg = new JSONObject(data);
            // An unknown or missing type matches no case and is ignored.
            String t = msg.optString("t");
            // Only the visible page may drive transitions, prerenders, prefetches or back; "ready"
            // and "call" are accepted from any page.
            boolean isActive = isActive(view);
            switch (t) {
                case "nav":
                    if (isActive) {
                        // Only an in-app URL enters the transition path.
                        String url = msg.optString("url");
                        // A URL that isInternalUrl rejects leaves the transition untouched.
                        if (!cfg.isInternalUrl(Uri.parse(url))) break;
                        String dir = msg.optString("dir");
                        if ("reload".equals(dir)) {
                            // A reload must reach the network.
                            if (cache != null) cache.bypassNextPage();
                            // A null action means the page performs the navigation itself, and the
                            // transition only animates around it.
                            transitions.begin(PageTransitions.Kind.FADE, null, url);
                        } else {
                            transitions.begin("back".equals(dir)
                                    ? PageTransitions.Kind.BACK : PageTransitions.Kind.FORWARD,
                                    null, url);
                        }
                    }
                    break;
                case "prerender":
                    // The live page hints at its next navigation: start
                    // loading it off-screen. Active page only.
                    if (isActive && stack != null) {
                        stack.prerender(PageTransitions.stripFragment(msg.optString("url")));
                    }
                    break;
                case "prefetch":
                    // Navigation-intent hints from the injected script.
                    // Active page only, like every other page-scoped signal.
                    if (isActive && cache != null) {
                        cache.prefetch(msg.optString("url"), msg.optBoolean("high"));
                    }
                    break;
                case "back":
                    // With force the page always goes back; without it, only when the page has no
                    // history of its own and a stacked page exists to pop, so ordinary history
                    // back stays with the page.
                    if (isActive
                            && (msg.optBoolean("force")
                            || (stack != null && stack.depth() > 1 && !view.canGoBack()))) {
                        goBack();
                    }
                    break;
                case "ready":
                    // The ready signal carries the page's text direction, which is passed on to
                    // both the stack and the transition.
                    boolean rtl = msg.optBoolean("rtl");
                    // The stack hears every layer's readiness, including pages loading in the
                    // background.
                    if (stack != null) stack.onLayerReady(view, rtl);
                    // Background pages report to the stack only; the
                    // transition belongs to the visible page.
                    if (isActive) transitions.onContentReady(rtl);
                    break;
                case "call":
                    // A missing id becomes 0 and a missing method an empty string, which falls
                    // through to the unknown-method reply.
                    onCall(view, msg.optInt("id"), msg.optString("m"),
                            msg.optJSONObject("a"));
                    break;
            }
        } catch (Exception ignored) {
            // A malformed message cannot be what breaks navigation.
        }
    }

    private void onCall(WebView view, int id, String method, JSONObject args) {
        // Every method reads optional arguments, so a missing args object behaves as an empty one.
        if (args == null) args = new JSONObject();
        switch (method) {
            case "notifications.permission":
                reply(view, id, true, WebifyPush.permissionState(this, cfg));
                break;
            case "notifications.requestPermission":
                // Answers without a dialog wherever it can: feature off, already granted, or below
                // API 33, where a missing grant cannot be requested.
                if (!cfg.notificationsEnabled) {
                    reply(view, id, true, "unsupported");
                } else if (WebifyPush.hasPermission(this)) {
                    reply(view, id, true, "granted");
                } else if (Build.VERSION.SDK_INT < 33) {
                    reply(view, id, true, "denied");
                } else {
                    // The reply waits for the permission launcher's callback, which answers this
                    // id and view.
                    pendingPermissionCall = id;
                    pendingPermissionView = view;
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
                break;
            case "notifications.show":
                if (!cfg.notificationsEnabled) {
                    reply(view, id, false, "notifications are disabled");
                    break;
                }
                try {
                    // A caller-supplied id is kept; otherwise a millisecond-timestamp id is
                    // generated and returned so the page can refer to the notification.
                    if (!args.has("id")) args.put("id", "local-" + System.currentTimeMillis());
                } catch (Exception ignored) {}
                // delayMs defaults to 0, which shows the notification now.
                WebifyPush.showLocal(this, cfg, args, args.optLong("delayMs", 0));
                reply(view, id, true, args.optString("id"));
                break;
            case "notifications.getToken":
                if (!cfg.notificationsEnabled) {
                    reply(view, id, false, "notifications are disabled");
                } else {
                    reply(view, id, true, WebifyPush.tokenInfo(this, cfg));
                }
                break;
            case "permissions.query":
                reply(view, id, true, perms.state(args.optString("name")));
                break;
            case "permissions.request":
                String pname = args.optString("name");
                if (!perms.enabled(pname)) {
                    // Disabled in the config.
                    reply(view, id, true, "unavailable");
                } else {
                    perms.request(pname, granted -> reply(view, id, true,
                            granted ? "granted" : "denied"));
                }
                break;
            case "sms.receiveOtp":
                // The reply is sent when the SMS helper hands a code to the callback.
                sms.start(code -> reply(view, id, true, code));
                break;
            case "sms.cancel":
                sms.cancel();
                // Answers ok with null after cancelling.
                reply(view, id, true, null);
                break;
            case "files.save":
                // args is reassigned above, so the lambda needs a final copy.
                final JSONObject fargs = args;
                // Saving runs on its own thread because it works on the base64 payload; replies
                // are posted back to the main thread.
                new Thread(() -> {
                    try {
                        String msg = WebifyFiles.save(this,
                                fargs.optString("name", "download"),
                                fargs.optString("mime"),
                                fargs.optString("base64"),
                                fargs.optString("toast", "Saved to Downloads"),
                                fargs.optBoolean("open", true));
                        mainHandler.post(() -> reply(view, id, true, msg));
                    } catch (Exception e) {
                        Log.w("Webify", "file save failed", e);
                        // A failure answers ok=false with the exception message, which reply turns
                        // into the string "null" when there is none.
                        mainHandler.post(() -> reply(view, id, false, e.getMessage()));
                    }
                }, "webify-save").start();
                break;
            case "open":
                // The URL goes through the same pipeline the notification tap does.
                String target = router.resolveIncoming(Uri.parse(args.optString("url")), false);
                // A null target causes no navigation here and is reported to the page as
                // "external".
                if (target != null) openUrl(target);
                reply(view, id, true, target != null ? "app" : "external");
                break;
            default:
                // Unknown methods still get an answer, so the page's pending call settles.
                reply(view, id, false, "unknown method " + method);
        }
    }

    /** Answer one request on the port it arrived on. */
    private void reply(WebView view, int id, boolean ok, Object value) {
        // Looked up by view, so replies for a destroyed view, or one that never sent a message,
        // are silently dropped.
        JavaScriptReplyProxy port = replies.get(view);
        if (port == null) return; // only instances that spoke can be answered
        try {
            JSONObject r = new JSONObject();
            r.put("t", "reply");
            r.put("id", id);
            r.put("ok", ok);
            // Success carries the value as v, with JSON null for null, and a JSONObject value is
            // nested as an object; failure carries the value's string as e.
            if (ok) r.put("v", value == null ? JSONObject.NULL : value);
            else r.put("e", String.valueOf(value));
            port.postMessage(r.toString());
        } catch (Exception ignored) {}
    }

    /** Push an event to the ACTIVE page. */
    private void emit(String name, Object detail) {
        // Events go only to the active page and are dropped until it has sent a message, because
        // its proxy is learned from its first message.
        JavaScriptReplyProxy port = replies.get(activePage());
        if (port == null) return;
        try {
            JSONObject r = new JSONObject();
            r.put("t", "event");
            r.put("name", name);
            r.put("v", detail == null ? JSONObject.NULL : detail);
            port.postMessage(r.toString());
        } catch (Exception ignored) {}
    }

    // --- Connectivity ---------------------------------------------------------

    /** Registered once, for the activity's lifetime — not per page load. */
    private void watchNetwork() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        // The callbacks arrive on a ConnectivityManager thread; setOnline moves the work onto the
        // UI thread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) { MainActivity.this.setOnline(true); }
            // onLost briefly outraces a replacement network during a
            // Wi-Fi/cell handover; re-read the truth after settling.
            @Override public void onLost(Network n) {
                // Example: Wi-Fi drops and cellular connects 200 ms later. onAvailable fires for
                // cellular, and the 400 ms recheck then finds an active network, so the app stays
                // online instead of flashing offline.
                mainHandler.postDelayed(
                        () -> MainActivity.this.setOnline(cm.getActiveNetwork() != null), 400);
            }
        };
        try {
            // The initial state is set before registering; if either step throws, networkCallback
            // is cleared so onDestroy does not try to unregister it.
            setOnline(cm.getActiveNetwork() != null);
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            networkCallback = null;
        }
    }

    private void setOnline(boolean isOnline) {
        runOnUiThread(() -> {
            // Read before online is overwritten, so the reconnect branch fires only on a real
            // offline-to-online change.
            boolean wasOffline = !online;
            online = isOnline;
            // Offline, pages use any cached copy before trying the network; online, normal HTTP
            // caching applies.
            final int mode = isOnline ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK;
            root.getSettings().setCacheMode(mode);
            // Every layer in the stack's container (root, pages below the top, spare, prerender),
            // so none keeps the offline mode after a reconnect.
            if (stack != null) {
                ViewGroup layers = (ViewGroup) stack.top().getParent();
                for (int i = 0; i < layers.getChildCount(); i++) {
                    ((WebView) layers.getChildAt(i)).getSettings().setCacheMode(mode);
                }
            }
            if (cache != null) cache.setOnline(isOnline);
            overlays.setOnline(isOnline);
            // The auto-reload needs all four conditions: back online, previously offline, the
            // option on, and a recorded failure. The URL is cleared first so a later reconnect
            // does not reload it again.
            if (isOnline && wasOffline && cfg.autoReloadOnReconnect && failedUrl != null) {
                final String url = failedUrl;
                failedUrl = null;
                overlays.onReconnecting();
                // The page active at reconnect time is the one reloaded.
                WebView page = activePage();
                transitions.begin(PageTransitions.Kind.FADE, () -> page.loadUrl(url), url);
            }
        });
    }

    private String readAsset(String path) throws Exception {
        // Reads in 4 KB chunks until end of stream and decodes the whole buffer once as UTF-8, so
        // a multi-byte character split across chunks stays intact; the stream closes even on
        // error.
        try (InputStream in = getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Two URLs are the SAME document when they differ only by fragment — an
     * in-page anchor ("#section"). That is not a navigation.
     */
    private static boolean isSameDocument(String url, String currentUrl) {
        // Requires a fragment on the new URL, so a link back to the same URL without '#' counts as
        // a navigation. Example: "/a#top" against "/a" is the same document, but "/a" against
        // "/a#top" is not.
        return url != null && currentUrl != null
                && url.indexOf('#') >= 0
                && PageTransitions.stripFragment(url).equals(PageTransitions.stripFragment(currentUrl));
    }

    // --- The intercept layer -----------------------------------------------------

    private WebResourceResponse intercept(WebResourceRequest req) {
        // With caching off, every request takes the WebView's normal network path.
        return cache != null ? cache.intercept(req) : null;
    }

    /**
     * The single interception point for in-app web navigation: hand the
     * target to the stack layer, or start a transition for a navigation
     * that takes the WebView's own path.
     *
     * A bare same-document fragment is not a navigation at all — no
     * transition (returns false so the WebView treats it normally).
     */
    private boolean onInternalNavigation(WebView view, WebResourceRequest req) {
        // Subframes, non-web schemes, anchor jumps and background pages fall through with false,
        // so the WebView loads them normally.
        if (!req.isForMainFrame()) return false;
        String url = req.getUrl().toString();
        String scheme = req.getUrl().getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        if (isSameDocument(url, view.getUrl())) return false; // same document: not our business
        // Only the visible page's navigation drives a transition.
        if (!isActive(view)) return false;
        // Bypassed URLs are never pushed, but they still animate as forward loads in the same page
        // below.
        if (stack != null && !isBypassed(req.getUrl())
                && stack.shouldPush(view, url, req.isRedirect())) {
            transitions.begin(PageTransitions.Kind.FORWARD, () -> stack.push(url), url);
            // true cancels this WebView's own load; the stack's new page loads the URL instead.
            return true;
        }
        transitions.begin(PageTransitions.Kind.FORWARD, null, url);
        // false lets this WebView load the URL itself, with the transition already begun.
        return false;
    }

    /** A URL carrying any configured bypass query parameter is never pushed
     *  onto the stack. */
    private boolean isBypassed(Uri url) {
        try {
            for (String name : url.getQueryParameterNames()) {
                // Names are lowercased with the default locale and compared to bypassQuery as
                // stored; an opaque URI throws here and counts as not bypassed.
                if (cfg.bypassQuery.contains(name.toLowerCase())) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // --- The WebViewClient behavior, shared by root and stacked layers ------------

    private void onStarted(WebView view, String url) {
        // The stack hears every layer's commit, visible or not, before the active-page filter.
        if (stack != null) stack.onLayerCommitted(view, url);
        if (!isActive(view)) return; // a background page's load must not touch the visible page
        // Marks a page load in progress for the cache; onFinished clears it.
        if (cache != null) cache.setPageLoading(true);
        // No UI here: the transition is shown once the page is on screen,
        // not when its load happens to start.
        transitions.onCommitted(url);
        updateBackCallback();
    }

    private void onCommitVisible(WebView view) {
        if (isActive(view)) transitions.onCommitVisible();
    }

    private void onFinished(WebView view, String url) {
        // As in onStarted, the stack hears all layers, while the UI steps below apply to the
        // visible page only.
        if (stack != null) stack.onLayerFinished(view);
        if (!isActive(view)) return; // background page
        if (swipe != null) swipe.setRefreshing(false);
        transitions.onLoadFinished();
        if (cache != null) cache.setPageLoading(false);
        overlays.onPageFinished();
        // Local pages (the offline page) do not count as a loaded app page.
        if (url != null && !url.startsWith("file:")) overlays.onPageLoaded();
        updateBackCallback();
    }

    private void onError(WebView view, WebResourceRequest req) {
        // A subresource failure, or one on a background page, leaves the UI and failedUrl
        // untouched.
        if (!req.isForMainFrame() || !isActive(view)) return; // subresources + background pages stay quiet
        if (swipe != null) swipe.setRefreshing(false);
        failedUrl = req.getUrl().toString(); // retried on reconnect (see setOnline)
        transitions.onMainFrameError();
        if (cfg.offlinePage) {
            // The failed URL travels encoded in the fragment so the offline page can read it; as a
            // file: URL it does not count as a loaded app page in onFinished.
            view.loadUrl(OFFLINE_URL + "#u=" + Uri.encode(failedUrl));
        }
    }

    private boolean onRenderGone(WebView view) {
        // A crashed stacked page is handled by the stack layer.
        if (stack != null && stack.onRenderGone(view)) return true;
        // A non-root view that the stack did not claim returns false, leaving the decision to the
        // caller.
        if (view != root) return false;
        // Re-creating the activity rebuilds the root page; returning false
        // would crash the app.
        Log.w("Webify", "renderer gone; restarting the app page");
        // After recreate, savedInstanceState is non-null, so onCreate does not replay the launch
        // intent.
        recreate();
        return true;
    }

    // --- Clients --------------------------------------------------------------------

    private final class RootClient extends BridgeWebViewClient {
        RootClient(Bridge bridge) { super(bridge); }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // The bridge serves its own requests first; only what it leaves unhandled reaches the
            // cache.
            WebResourceResponse resp = super.shouldInterceptRequest(view, req);
            return resp != null ? resp : intercept(req);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Special schemes are handled before the bridge sees them; internal navigation runs
            // last, and only for URLs the bridge lets through.
            if (router.handleSpecialScheme(req.getUrl())) return true;
            boolean handledByBridge = super.shouldOverrideUrlLoading(view, req);
            if (handledByBridge) return true;
            return onInternalNavigation(view, req);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // super runs first in each callback so the bridge's own handling precedes the shell's.
            super.onPageStarted(view, url, favicon);
            onStarted(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            onCommitVisible(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onFinished(view, url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            updateBackCallback();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            super.onReceivedError(view, req, err);
            onError(view, req);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Ours first; otherwise the bridge gets the decision.
            return onRenderGone(view) || super.onRenderProcessGone(view, detail);
        }
    }

    private final class RootChrome extends BridgeWebChromeClient {
        RootChrome(Bridge bridge) { super(bridge); }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // The photo picker is tried first; otherwise the bridge's chooser handles the request.
            if (pickMedia(callback, params)) return true;
            return super.onShowFileChooser(view, callback, params);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The root and the layers defer permission decisions to the same WebifyPermissions
            // instance.
            perms.geolocation(origin, callback);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            perms.media(request);
        }
    }

    private final class LayerClient extends WebViewClient {
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // Layers have no bridge, so every request goes straight to the cache.
            return intercept(req);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri uri = req.getUrl();
            if (router.handleSpecialScheme(uri)) return true;
            String scheme = uri.getScheme();
            // Web URLs on hosts that isOwnHost rejects never load inside a layer.
            if (("http".equals(scheme) || "https".equals(scheme))
                    && !cfg.isOwnHost(uri.getHost())) {
                // Prerenders never open anything outside the app.
                if (!stack.isPrerendering(view)) router.openInBrowser(uri);
                return true;
            }
            // A prerendering page navigating internally is allowed to
            // proceed — it is not shown yet.
            if (stack.isPrerendering(view)) return false;
            // Only visible, non-prerendering layers reach the shared navigation path.
            return onInternalNavigation(view, req);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Layers call the same shared handlers as the root, so both follow one navigation
            // path.
            onStarted(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            onCommitVisible(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onFinished(view, url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            updateBackCallback();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            onError(view, req);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Unlike the root, there is no bridge fallback: an unclaimed layer returns false.
            return onRenderGone(view);
        }
    }

    private final class LayerChrome extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Layers have no bridge chooser, so the legacy chooser is launched directly through
            // filePicker.
            if (pickMedia(callback, params)) return true;
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            try {
                filePicker.launch(params.createIntent());
            } catch (Exception e) {
                fileCallback = null;
                // If the intent cannot launch, the page is answered with null at once; true is
                // still returned because the request has been answered.
                callback.onReceiveValue(null);
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            perms.geolocation(origin, callback);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            perms.media(request);
        }
    }

    /** The window background that stands behind every page: two solid bars
     *  (top = status bar, bottom = navigation bar) plus the flat app color
     *  for the safe area between them. Fully opaque. */
    private static final class BarsBackground extends android.graphics.drawable.Drawable {
        /**
         * top, bottom and fill are colors; the four inset fields are pixel sizes set by the insets
         * listener.
         */
        private final int top, bottom, fill;
        private int topH, navLeft, navRight, bottomH;
        private final android.graphics.Paint paint = new android.graphics.Paint();

        BarsBackground(int top, int bottom, int fill) {
            this.top = top;
            this.bottom = bottom;
            this.fill = fill;
        }

        void setInsets(int topH, int navLeft, int navRight, int bottomH) {
            this.topH = topH;
            this.navLeft = navLeft;
            this.navRight = navRight;
            this.bottomH = bottomH;
            invalidateSelf();
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect b = getBounds();
            // Painted back to front: fill everywhere, then the top and bottom stripes, then side
            // stripes that start below the top stripe.
            paint.setColor(fill);
            canvas.drawRect(b, paint);
            paint.setColor(top);
            // Example: with bounds 1080x2400, topH 80 and bottomH 48, rows 0 to 80 take the top
            // color, rows 2352 to 2400 the bottom color, and the rest the fill.
            canvas.drawRect(b.left, b.top, b.right, b.top + topH, paint);
            paint.setColor(bottom);
            canvas.drawRect(b.left, b.bottom - bottomH, b.right, b.bottom, paint);
            // Landscape: a side navigation bar takes the space beside the content.
            if (navLeft > 0) canvas.drawRect(b.left, b.top + topH, b.left + navLeft, b.bottom, paint);
            if (navRight > 0) canvas.drawRect(b.right - navRight, b.top + topH, b.right, b.bottom, paint);
        }

        /**
         * Alpha and color filters are ignored; the drawable always reports itself opaque, which
         * matches its fully painted bounds.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(@Nullable android.graphics.ColorFilter f) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }

    /** Back handling, including the predictive back swipe over the page stack. */
    private final class BackCallback extends OnBackPressedCallback {
        BackCallback() {
            // Enabled from the start; updateBackCallback toggles it afterwards.
            super(true);
        }

        @Override
        public void handleOnBackStarted(BackEventCompat event) {
            // Drag only when the stack has a page to pop and nothing else is running.
            if (stack != null && cfg.swipeBack && transitions.isIdle()
                    && stack.canPop()) {
                stack.startDrag();
            }
        }

        @Override
        public void handleOnBackProgressed(BackEventCompat event) {
            // Progress runs from 0 to 1, so 0.5 drags to 0.45 and a full swipe stops at 0.9.
            if (stack != null && stack.isDragging()) {
                // Damped so the drag never reaches the full width.
                stack.dragTo(event.getProgress() * 0.9f);
            }
        }

        @Override
        public void handleOnBackCancelled() {
            if (stack != null && stack.isDragging()) {
                stack.endDrag(false, 0f); // the page springs back
            }
        }

        @Override
        public void handleOnBackPressed() {
            // A swipe that started a drag completes the pop. A plain press, or a swipe that never
            // began a drag, takes the normal goBack path.
            if (stack != null && stack.isDragging()) {
                stack.endDrag(true, 0f); // the drag completes the pop
                return;
            }
            goBack();
        }
    }
}
