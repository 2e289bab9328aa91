/*
 * Drives the visual side of navigations in one WebView through a three-state machine (idle,
 * active, revealing) guarded by a generation counter that voids callbacks of superseded
 * transitions. The host calls begin before navigating, then reports commit, commit-visible,
 * content-ready, load-finished and error events. These set committed and finally call reveal,
 * which fades the cover away and returns to idle. While active, a self-reposting main-thread tick
 * drives the top progress bar and reveals or cancels transitions that stall. Slides use PixelCopy
 * snapshots of the page being left, and a few are kept per history index so a back navigation can
 * slide onto the previous page instead of a blank cover.
 */
package com.zenmerix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.PathInterpolator;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

// Animates page navigations inside a single WebView. The WebView is wrapped in a stage that
// also holds two bitmap layers (the page being left and a remembered previous page) and a
// shell that covers the WebView until the new page is ready. The shell doubles as the splash
// screen on the first load. A loading spinner or top progress bar floats above everything.
final class PageTransitions {

    /**
     * FORWARD slides the cover in over a snapshot of the old page, BACK slides that snapshot away
     * to uncover the remembered previous page, and FADE fades the cover in place.
     */
    enum Kind { FORWARD, BACK, FADE }

    /**
     * Base durations in milliseconds; the constructor multiplies each by cfg.transitionScale and
     * rounds, so a scale of 1.5 turns the 320 ms push into 480 ms.
     */
    private static final long PUSH_MS = 320;
    private static final long POP_MS = 280;
    private static final long FADE_IN_MS = 150;
    private static final long REVEAL_MS = 180;
    /**
     * The layer behind a sliding page moves only this fraction of the stage width, e.g. 0.30 ×
     * 1080 px = 324 px, and is darkened up to DIM, which dim() turns into an overlay alpha of
     * (int)(0.25 × 255) = 63.
     */
    private static final float PARALLAX = 0.30f;
    private static final float DIM = 0.25f;
    // Time constant of the simulated progress before the page commits.
    private static final long PROGRESS_TAU_MS = 2500;
    /**
     * Upper bound on remembered history snapshots; remember() evicts the lowest history indices
     * first.
     */
    private static final int MAX_SNAPSHOTS = 3;
    private static final long TICK_MS = 200;
    // An uncommitted navigation older than this is cancelled once the WebView reports a finished load.
    private static final long CANCEL_AFTER_MS = 800;
    /**
     * Fallback reveal deadlines measured from the commit and from the commit becoming visible;
     * whichever passes first makes the tick reveal even though the page never reported readiness.
     */
    private static final long SAFETY_AFTER_COMMIT_MS = 6000;
    private static final long SAFETY_AFTER_VISIBLE_MS = 3000;

    /**
     * ACTIVE means a cover waits for the new page; REVEALING means a fade-out or cancel animation
     * is running and will end in IDLE.
     */
    private enum State { IDLE, ACTIVE, REVEALING }

    private final Activity activity;
    private final WebifyConfig cfg;
    /**
     * Not final because setWebView can swap it.
     */
    private WebView webView;
    private final FrameLayout stage;
    private final ImageView underView;
    private final ImageView snapshotView;
    private final FrameLayout shell;
    private final ImageView splashIcon;
    private final View splashIndicator;
    private final TextView splashText;
    private final ProgressBar pageSpinner;
    private final ProgressBar topBar;
    private final float dp;
    private final boolean debug;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long pushMs, popMs, fadeInMs, revealMs;
    private final PathInterpolator pushCurve = new PathInterpolator(0.05f, 0.70f, 0.10f, 1.00f);
    private final PathInterpolator popCurve = new PathInterpolator(0.40f, 0.00f, 0.20f, 1.00f);

    /**
     * Keyed by back/forward history index; each entry also stores its URL without fragment so
     * recall() can reject a snapshot whose index now holds a different page.
     */
    private final SparseArray<Snap> snapshots = new SparseArray<>();
    private State state = State.IDLE;
    /**
     * True while an enter animation runs; reveal() then only sets revealWhenEntered and the enter
     * listener reveals when the animation ends.
     */
    private boolean entering;
    private boolean revealWhenEntered;
    private boolean committed;
    private boolean commitVisible;
    /**
     * Set by suppressNextLoad and cleared by the next onLoadFinished; while set, begin only
     * navigates and commits only record the URL.
     */
    private boolean suppressed;
    /**
     * Set when a main-frame error occurs with the offline page enabled; blocks reveals and ignores
     * commits until a bundled asset URL commits.
     */
    private boolean awaitingErrorPage;
    private boolean rtl;
    private Kind kind = Kind.FADE;
    /**
     * Bumped by enterState and cancel; animators and asynchronous callbacks capture it and do
     * nothing if it changed meanwhile.
     */
    private int generation;
    private ValueAnimator enterAnim, revealAnim;
    private String lastCommittedUrl;

    /**
     * True until the first reveal; the constructor starts in ACTIVE with the shell up, so the
     * first page goes through the same reveal path as later ones.
     */
    private boolean firstLoad = true;
    private Runnable onFirstReveal;
    /**
     * All three come from SystemClock.uptimeMillis, the same clock the tick reads.
     */
    private long beganAt, committedAt, visibleAt;
    /**
     * Highest value the top bar has shown during the current load; showIndicators resets it to 0.
     */
    private int shownProgress;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state == State.ACTIVE) {
                long now = SystemClock.uptimeMillis();
                if (!committed) {
                    // Creeps from 10 towards 30 while waiting for the commit.
                    double estimate = 10 + 20 * (1 - Math.exp(-(now - beganAt) / (double) PROGRESS_TAU_MS));
                    // E.g. 1250 ms after beganAt the estimate is 10 + 20 × (1 − e^−0.5) ≈ 17.9,
                    // shown as 17; it approaches but never reaches 30 before the commit.
                    setBarProgress((int) estimate);
                    // Not on the first load or while an error page is expected: a WebView already
                    // at 100% with no commit after 800 ms is taken as a navigation that produced
                    // no page.
                    if (!firstLoad && !awaitingErrorPage && now - beganAt > CANCEL_AFTER_MS
                            && webView.getProgress() >= 100) {
                        cancel();
                    }
                } else {
                    // After the commit the bar follows the WebView's real progress.
                    setBarProgress(Math.max(30, webView.getProgress()));
                    // Reveals 3 s after the commit became visible or 6 s after the commit,
                    // whichever comes first, unless an error page is still expected.
                    if (((commitVisible && now - visibleAt > SAFETY_AFTER_VISIBLE_MS)
                            || now - committedAt > SAFETY_AFTER_COMMIT_MS) && !awaitingErrorPage) {
                        reveal(); // the page never signalled that it is ready
                    }
                }
            }
            // Reposts unconditionally, so the tick runs from construction until destroy() removes
            // all handler callbacks; outside ACTIVE it does nothing.
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Builds the layer stack and leaves the object ACTIVE with a FADE kind and the shell fully
     * visible, so the first load shows the splash until reveal().
     */
    PageTransitions(Activity activity, WebifyConfig cfg, WebView webView, View content) {
        this.activity = activity;
        this.cfg = cfg;
        this.webView = webView;
        dp = activity.getResources().getDisplayMetrics().density;
        debug = (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        pushMs = Math.round(PUSH_MS * cfg.transitionScale);
        popMs = Math.round(POP_MS * cfg.transitionScale);
        fadeInMs = Math.round(FADE_IN_MS * cfg.transitionScale);
        revealMs = Math.round(REVEAL_MS * cfg.transitionScale);

        // The content view is moved into the stage, which takes its place in the parent.
        stage = new FrameLayout(activity);
        stage.setBackgroundColor(cfg.backgroundColor);
        // With no parent the stage is left unattached and the content simply becomes its first
        // child.
        ViewGroup parent = (ViewGroup) content.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(content);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            parent.removeView(content);
            parent.addView(stage, index, lp);
        }
        // Children are added bottom to top: content, underView, snapshotView, shell; the Z values
        // set later decide the real stacking during transitions.
        stage.addView(content, match());
        underView = layerImage();
        snapshotView = layerImage();
        stage.addView(underView, match());
        stage.addView(snapshotView, match());

        // The shell covers the WebView during loads and shows the splash on the first one.
        shell = new FrameLayout(activity);
        shell.setBackground(new ColorDrawable(cfg.splashBackgroundColor));
        shell.setClickable(true);
        stage.addView(shell, match());
        splashIcon = new ImageView(activity);
        splashIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // getIdentifier returns 0 when the drawable does not exist; the icon then stays empty and
        // is hidden below.
        int iconId = activity.getResources().getIdentifier(
                "webify_splash_icon", "drawable", activity.getPackageName());
        if (iconId != 0) {
            splashIcon.setImageResource(iconId);
        }
        shell.addView(splashIcon, new FrameLayout.LayoutParams(px(288), px(288), Gravity.CENTER));

        // Indicator below the splash icon
        splashIndicator = makeSplashIndicator();
        // A horizontal splash bar gets a fixed 160 dp width; round spinners wrap their content.
        int spinnerWidth = splashIndicator instanceof ProgressBar
                && "horizontal".equals(cfg.splashSpinnerStyle) ? px(160) : ViewGroup.LayoutParams.WRAP_CONTENT;
        shell.addView(splashIndicator, new FrameLayout.LayoutParams(spinnerWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        splashText = new TextView(activity);
        splashText.setText(cfg.splashText);
        splashText.setTextColor(cfg.splashTextColor);
        splashText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        splashText.setGravity(Gravity.CENTER);
        splashText.setPadding(px(24), 0, px(24), 0);
        shell.addView(splashText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Page loading indicators, above every layer.
        pageSpinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        pageSpinner.setIndeterminate(true);
        pageSpinner.setIndeterminateTintList(ColorStateList.valueOf(cfg.loadingColor));
        pageSpinner.setVisibility(View.GONE);
        stage.addView(pageSpinner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        topBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        topBar.setIndeterminate(false);
        topBar.setMax(100);
        topBar.setProgressTintList(ColorStateList.valueOf(cfg.loadingColor));
        topBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        topBar.setVisibility(View.GONE);
        stage.addView(topBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(Math.max(1, cfg.loadingBarHeightDp)), Gravity.TOP));
        // The spinner at 19 dp and bar at 20 dp sit above the shell and snapshot layers (at most 8
        // dp), so they stay visible throughout slides.
        pageSpinner.setZ(px(19));
        topBar.setZ(px(20));

        // Set directly rather than through enterState, so generation stays 0 and the clickable
        // flags keep the values set above.
        state = State.ACTIVE;
        kind = Kind.FADE;
        beganAt = SystemClock.uptimeMillis();
        shell.setZ(px(8));
        shell.setVisibility(View.VISIBLE);
        if (cfg.splashEnabled && iconId != 0) {
            splashIcon.setVisibility(View.VISIBLE);
            // Realigns on every layout change, so the icon stays centred on the window after
            // insets or rotation change the stage's position.
            stage.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    alignSplashIcon());
        } else {
            splashIcon.setVisibility(View.GONE);
            splashIndicator.setTranslationY(0);
        }
        splashText.setTranslationY(splashTextOffset());
        splashText.setVisibility(cfg.splashEnabled && !cfg.splashText.isEmpty() ? View.VISIBLE : View.GONE);
        if ("none".equals(cfg.splashSpinnerStyle)) {
            splashIndicator.setVisibility(View.GONE);
        } else {
            // Fades in after a delay so quick loads don't flash a spinner.
            splashIndicator.setAlpha(0f);
            // The start delay comes from the config, so a load that reveals sooner never shows the
            // indicator at full strength.
            splashIndicator.animate().alpha(1f).setStartDelay(cfg.splashIndicatorDelayMs).setDuration(200).start();
        }
        startTicking();
    }

    /**
     * With a null url the ACTIVE branch of begin always clears the commit.
     */
    void begin(Kind requested, Runnable navigate) {
        begin(requested, navigate, null);
    }

    // Starts a transition and runs the navigation. If a transition is already active it is reused;
    // if one is being revealed it is torn down and restarted as a fade.
    void begin(Kind requested, Runnable navigate, String url) {
        if (suppressed) {
            if (navigate != null) {
                navigate.run();
            }
            return;
        }
        if (state == State.ACTIVE) {
            // A navigation to the page that already committed keeps the current state.
            String asked = stripFragment(url);
            // E.g. committed with lastCommittedUrl "page.html" and url "page.html#top": both strip
            // to "page.html", so the commit is kept and a reveal is not blocked.
            if (!(committed && asked != null && asked.equals(lastCommittedUrl))) {
                committed = false;
                commitVisible = false;
            }
            if (navigate != null) {
                navigate.run();
            }
            return;
        }
        if (state == State.REVEALING) {
            cancelAnimators(); // curtain is going up, tear it down
            // cancelAnimators ran before enterState, so the cancelled reveal's end listener still
            // matched the generation and already set IDLE; the layers are cleared and the cover is
            // raised at full alpha with no enter animation.
            resetLayers();
            enterState(Kind.FADE);
            shell.setVisibility(View.VISIBLE);
            shell.setAlpha(1f);
            shell.setZ(px(8));
            showIndicators();
            if (navigate != null) {
                navigate.run();
            }
            return;
        }
        // enterState bumps the generation, so gen below identifies this transition in the snapshot
        // callback.
        enterState("none".equals(cfg.pageAnimationStyle) ? Kind.FADE : requested);
        log("begin " + requested);
        final int gen = generation;

        if ("none".equals(cfg.pageAnimationStyle)) {
            entering = false; // instant jump: the commit may reveal
            showIndicators();
            if (navigate != null) {
                navigate.run();
            }
            return;
        }
        // A "fade" style forces FADE even for requested slides.
        if ("fade".equals(cfg.pageAnimationStyle) || kind == Kind.FADE) {
            kind = Kind.FADE;
            runFadeIn(fadeInMs);
            if (navigate != null) {
                navigate.run();
            }
            return;
        }

        // History is read before capture and before navigate runs, so index and currentUrl
        // describe the page being left.
        WebBackForwardList list = webView.copyBackForwardList();
        final int index = list.getCurrentIndex();
        WebHistoryItem current = list.getCurrentItem();
        final String currentUrl = current == null ? null : stripFragment(current.getUrl());
        capture(live -> {
            // The capture may complete later on the handler; if another transition started
            // meanwhile only the navigation runs, so it is never lost.
            if (gen != generation || state != State.ACTIVE) {
                if (navigate != null) {
                    navigate.run();
                }
                return;
            }
            if (kind == Kind.FORWARD) {
                if (live != null && currentUrl != null) {
                    // Stored at the current index so a later back navigation onto this page can
                    // slide it in.
                    remember(index, currentUrl, live);
                }
                runPush(live);
            } else {
                // BACK assumes the target is the previous history entry; recall gives null when
                // nothing matching is stored and runPop then uses the blank shell as the layer
                // beneath.
                WebHistoryItem back = index > 0 ? list.getItemAtIndex(index - 1) : null;
                Snap hit = back == null ? null : recall(index - 1, stripFragment(back.getUrl()));
                if (live == null) {
                    // Without a snapshot of the current page there is nothing to slide away.
                    kind = Kind.FADE;
                    runFadeIn(fadeInMs);
                } else {
                    runPop(live, hit == null ? null : hit.bitmap);
                }
            }
            // In every branch the navigation starts only after the animation has been set up.
            if (navigate != null) {
                navigate.run();
            }
        });
    }

    // Records a main-frame commit. A commit while idle (e.g. a redirect or a navigation started
    // by the page) starts a short fade; a commit while revealing restarts the transition.
    void onCommitted(String url) {
        // Computed first because even a suppressed commit records its URL.
        String stripped = stripFragment(url);
        if (suppressed) {
            lastCommittedUrl = stripped;
            return;
        }
        // While an error page is expected, only a commit of a bundled asset URL counts; it clears
        // the flag and is then handled like any commit.
        if (awaitingErrorPage) {
            if (url != null && url.startsWith("file:///android_asset/")) {
                awaitingErrorPage = false;
            } else {
                return;
            }
        }
        if (state == State.IDLE) {
            // A fragment change on the current URL is not a new page.
            if (stripped != null && stripped.equals(lastCommittedUrl)) {
                return;
            }
            // A commit without a begin starts a fixed 120 ms fade that is not scaled by
            // transitionScale.
            enterState(Kind.FADE);
            runFadeIn(120);
        } else if (state == State.REVEALING) {
            // Raises the cover again as an ACTIVE fade; the commit is recorded on the new
            // transition below.
            begin(Kind.FADE, null);
        }
        lastCommittedUrl = stripped;
        committed = true;
        commitVisible = false;
        // Baseline for the tick's 6 s fallback.
        committedAt = SystemClock.uptimeMillis();
        log("commit " + url);
    }

    void onCommitVisible() {
        // Ignored before a commit, so only the current page's visibility starts the 3 s fallback.
        if (state == State.ACTIVE && committed) {
            commitVisible = true;
            visibleAt = SystemClock.uptimeMillis();
        }
    }

    // The page reports it is ready; reveal on the next animation frame.
    void onContentReady(boolean rtl) {
        // Stored even when no reveal follows; the next slide reads it for its direction.
        this.rtl = rtl;
        if (state == State.ACTIVE && committed && !awaitingErrorPage) {
            // Posted to the next frame; reveal re-checks the state, so a transition cancelled in
            // between is left alone.
            stage.postOnAnimation(this::reveal);
        }
    }

    void onLoadFinished() {
        // The suppressed load's finish only clears the flag.
        if (suppressed) {
            suppressed = false;
            return;
        }
        if (state == State.ACTIVE && committed && !awaitingErrorPage) {
            reveal();
        }
    }

    void onMainFrameError() {
        // With an offline page the cover stays until the error page commits; without one, the
        // failure counts as a commit and the WebView is revealed as it is.
        if (cfg.offlinePage) {
            awaitingErrorPage = true;
            committed = false;
            if (state == State.IDLE) {
                enterState(Kind.FADE);
                runFadeIn(120);
            }
        } else if (state == State.ACTIVE) {
            committed = true;
            reveal();
        }
    }

    boolean isWaiting() {
        // True only for a later navigation still waiting for its commit.
        return state == State.ACTIVE && !committed && !firstLoad;
    }

    void cancelPending() {
        // cancel then does nothing unless a transition is ACTIVE.
        webView.stopLoading();
        cancel();
    }

    // The navigation that started the transition never happened; back out of it.
    void onNavigationDropped() {
        if (state == State.ACTIVE && !committed && !firstLoad) {
            cancel();
        }
    }

    // The next load runs without any transition.
    void suppressNextLoad() {
        suppressed = true;
    }

    void trimMemory() {
        // Layers currently showing a bitmap keep it until resetLayers.
        snapshots.clear();
    }

    // Switches to another WebView; snapshots of the old one's history no longer apply.
    void setWebView(WebView newView) {
        if (newView == webView) {
            return;
        }
        webView = newView;
        snapshots.clear();
    }

    WebView webView() {
        return webView;
    }

    FrameLayout stage() {
        return stage;
    }

    boolean isRtl() {
        return rtl;
    }

    boolean isIdle() {
        return state == State.IDLE;
    }

    boolean isFirstLoad() {
        return firstLoad;
    }

    // Start time of a navigation that has not committed yet, otherwise -1.
    long pendingSince() {
        // E.g. a transition begun at 5000 and not yet committed returns 5000; after the commit, or
        // while an error page is expected, it returns -1.
        return state == State.ACTIVE && !committed && !awaitingErrorPage ? beganAt : -1;
    }

    // Runs once, when the first page is revealed.
    void setOnFirstReveal(Runnable callback) {
        // reveal clears it before running it, so it runs at most once.
        onFirstReveal = callback;
    }

    void hideLaunchIcon() {
        // Hides only the splash contents; the shell itself stays as a cover.
        splashIcon.setVisibility(View.GONE);
        splashIndicator.setVisibility(View.GONE);
        splashText.setVisibility(View.GONE);
    }

    void destroy() {
        // Stops the tick and any delayed reveal; views stay attached.
        handler.removeCallbacksAndMessages(null);
        cancelAnimators();
    }

    // ----- transitions -----

    private void runPush(final Bitmap live) {
        // Width is read once, so a stage resized mid-animation is not followed.
        final int width = stage.getWidth();
        final float dir = rtl ? -1f : 1f; // where the new page flies in from
        shell.setVisibility(View.VISIBLE);
        shell.setAlpha(1f);
        shell.setZ(px(8));
        // The cover starts a full width off-screen: to the right in LTR, to the left in RTL.
        shell.setTranslationX(dir * width);
        if (live != null) {
            snapshotView.setImageBitmap(live);
            snapshotView.setZ(px(1));
            snapshotView.setVisibility(View.VISIBLE);
        }
        showIndicators();
        entering = true;

        enterAnim = ValueAnimator.ofFloat(0f, 1f);
        enterAnim.setDuration(pushMs);
        enterAnim.setInterpolator(pushCurve);
        enterAnim.addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            // E.g. width 1080 at p 0.5: the cover sits at 540 px, the old page at −162 px dimmed
            // by 0.125.
            shell.setTranslationX(dir * width * (1f - p));
            if (live != null) {
                snapshotView.setTranslationX(-dir * width * PARALLAX * p);
                dim(snapshotView, DIM * p);
            }
        });
        enterAnim.addListener(enterEnd());
        enterAnim.start();
    }

    private void runPop(final Bitmap live, final Bitmap under) {
        final int width = stage.getWidth();
        final float dir = rtl ? -1f : 1f; // the leaving page slides out this way
        // The parallax layer is the remembered previous page if any, else the blank shell placed
        // at Z 2 beneath the leaving snapshot at Z 8.
        final View parLayer = under != null ? underView : shell;
        if (under != null) {
            underView.setImageBitmap(under);
            underView.setVisibility(View.VISIBLE);
            underView.setZ(px(2));
            // The under layer stands in for the cover; reveal fades its alpha together with the
            // shell's.
            shell.setVisibility(View.GONE);
        } else {
            shell.setVisibility(View.VISIBLE);
            shell.setAlpha(1f);
            shell.setZ(px(2));
        }
        snapshotView.setImageBitmap(live);
        snapshotView.setVisibility(View.VISIBLE);
        snapshotView.setZ(px(8));
        showIndicators();
        entering = true;

        enterAnim = ValueAnimator.ofFloat(0f, 1f);
        enterAnim.setDuration(popMs);
        enterAnim.setInterpolator(popCurve);
        enterAnim.addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            snapshotView.setTranslationX(dir * width * p);
            // Starts 30% of the width off to the opposite side and settles at 0 as p reaches 1,
            // undimming on the way.
            parLayer.setTranslationX(-dir * width * PARALLAX * (1f - p));
            if (parLayer == underView) {
                dim(underView, DIM * (1f - p));
            }
        });
        // Clears the leaving page whenever the animation ends, including by cancel, leaving only
        // the under layer or shell.
        enterAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                snapshotView.setVisibility(View.GONE);
                snapshotView.setImageDrawable(null);
                snapshotView.setTranslationX(0);
            }
        });
        enterAnim.addListener(enterEnd());
        enterAnim.start();
    }

    /**
     * Fades the cover up over the current page in place, with no snapshot needed.
     */
    private void runFadeIn(long ms) {
        shell.setVisibility(View.VISIBLE);
        shell.setTranslationX(0);
        shell.setZ(px(8));
        shell.setAlpha(0f);
        showIndicators();
        entering = true;

        enterAnim = ValueAnimator.ofFloat(0f, 1f);
        enterAnim.setDuration(ms);
        enterAnim.addUpdateListener(a -> shell.setAlpha((float) a.getAnimatedValue()));
        enterAnim.addListener(enterEnd());
        enterAnim.start();
    }

    /**
     * Captures the generation at creation, so an enter animation from an older transition never
     * reveals the current one.
     */
    private AnimatorListenerAdapter enterEnd() {
        final int gen = generation;
        return new AnimatorListenerAdapter() {
            // Needed because Android calls onAnimationEnd after onAnimationCancel as well.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator a) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (canceled || gen != generation) {
                    return;
                }
                entering = false;
                if (kind == Kind.FORWARD) {
                    // After a forward slide the cover fully hides the old page's snapshot, so it
                    // is released.
                    snapshotView.setVisibility(View.GONE);
                    snapshotView.setImageDrawable(null);
                }
                if (revealWhenEntered) {
                    reveal();
                }
            }
        };
    }

    private void reveal() {
        // Re-checked here because a delayed or deferred reveal may outlive the commit, e.g. a
        // begin cleared it or an error page is now awaited.
        if (state != State.ACTIVE || !committed || awaitingErrorPage) {
            return;
        }
        // reveal waits for the enter animation; enterEnd calls it again when the slide finishes.
        if (entering) {
            revealWhenEntered = true;
            return;
        }
        // E.g. beganAt 1000, minimum 1500, now 1800: wait is 700 ms and reveal reposts itself.
        if (firstLoad && cfg.splashMinDurationMs > 0) {
            long earliest = beganAt + cfg.splashMinDurationMs;
            long wait = earliest - SystemClock.uptimeMillis();
            if (wait > 0) {
                handler.postDelayed(this::reveal, wait); // keep the splash up for its minimum duration
                return;
            }
        }
        log("reveal after " + (SystemClock.uptimeMillis() - beganAt) + "ms");
        // Set before the first-reveal callback runs, so a begin from inside it takes the REVEALING
        // branch.
        state = State.REVEALING;
        final int gen = generation;
        final boolean first = firstLoad;
        firstLoad = false;
        if (first && onFirstReveal != null) {
            Runnable run = onFirstReveal;
            onFirstReveal = null;
            run.run();
        }
        if (gen != generation) {
            // The callback began a new transition, whose cover stays up; the splash is over all
            // the same, so the cover turns plain as at the end of a first reveal.
            hideLaunchIcon();
            shell.setBackground(new ColorDrawable(cfg.backgroundColor));
            return;
        }
        shell.setClickable(false); // let touches reach the page while it fades in
        underView.setClickable(false);
        pageSpinner.setVisibility(View.GONE);
        finishTopBar();

        revealAnim = ValueAnimator.ofFloat(1f, 0f);
        revealAnim.setDuration(first ? cfg.splashFadeOutMs : revealMs);
        revealAnim.addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            // Takes the smaller value, so the cover's alpha only ever falls during the reveal.
            shell.setAlpha(Math.min(shell.getAlpha(), p));
            underView.setAlpha(p);
        });
        revealAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (gen != generation) {
                    return; // a new transition started during the reveal
                }
                if (first) {
                    splashIcon.setVisibility(View.GONE);
                    splashIndicator.setVisibility(View.GONE);
                    splashText.setVisibility(View.GONE);
                    // From now on the shell is a plain cover in the page background colour.
                    shell.setBackground(new ColorDrawable(cfg.backgroundColor));
                }
                // Layers are cleared only after the fade, so the page is not exposed before it has
                // faded in.
                resetLayers();
                state = State.IDLE;
            }
        });
        revealAnim.start();
    }

    /**
     * Backs out of an uncommitted transition by animating the cover away instead of revealing a
     * new page.
     */
    private void cancel() {
        if (state != State.ACTIVE) {
            return;
        }
        log("cancel");
        // Bumped before cancelAnimators, so the cancelled animators' listeners see a newer
        // generation and skip their work.
        final int gen = ++generation; // stops callbacks of the cancelled transition
        cancelAnimators();
        pageSpinner.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);

        final int width = stage.getWidth();
        final float dir = rtl ? -1f : 1f;
        final boolean fwd = kind == Kind.FORWARD;
        final float shellX = shell.getTranslationX(), shellA = shell.getAlpha();
        final float snapX = snapshotView.getTranslationX();
        // Recovers how far the forward parallax had got, e.g. snapX −162 px at width 1080: 0.25 ×
        // 162 / 324 = 0.125.
        final float parDim = fwd ? DIM * Math.abs(snapX) / Math.max(1, width * PARALLAX) : 0f;

        ValueAnimator out = ValueAnimator.ofFloat(0f, 1f);
        out.setDuration(220);
        out.setInterpolator(popCurve);
        out.addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            // A forward cancel slides the cover back out to its starting edge and returns the old
            // page to place; other kinds fade every layer out.
            if (fwd) {
                shell.setTranslationX(shellX + (dir * width - shellX) * p);
                snapshotView.setTranslationX(snapX * (1f - p));
                dim(snapshotView, parDim * (1f - p));
            } else {
                shell.setAlpha(shellA * (1f - p));
                underView.setAlpha(1f - p);
                snapshotView.setAlpha(1f - p);
            }
        });
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (gen != generation) {
                    return;
                }
                resetLayers();
                state = State.IDLE;
            }
        });
        // While the 220 ms cancel runs the state is REVEALING, so a begin in that window tears it
        // down and restarts as a fade.
        state = State.REVEALING;
        // Stored as revealAnim so cancelAnimators can stop it.
        revealAnim = out;
        out.start();
    }

    // ----- loading indicators -----

    private void showIndicators() {
        // Any other style shows no page indicator.
        if ("spinner".equals(cfg.loadingIndicatorStyle)) {
            pageSpinner.setVisibility(View.VISIBLE);
        } else if ("horizontal".equals(cfg.loadingIndicatorStyle)) {
            shownProgress = 0;
            topBar.animate().cancel();
            topBar.setAlpha(1f);
            // Starts at 10, the floor of the tick's pre-commit estimate.
            topBar.setProgress(10);
            topBar.setVisibility(View.VISIBLE);
        }
    }

    // Fills the bar and fades it out.
    private void finishTopBar() {
        // Only the horizontal style ever makes the bar visible.
        if (topBar.getVisibility() != View.VISIBLE) {
            return;
        }
        setBarProgress(100);
        // The start delay lets the jump to 100 show before the fade.
        topBar.animate().alpha(0f).setStartDelay(120).setDuration(200)
                .withEndAction(() -> topBar.setVisibility(View.GONE)).start();
    }

    // The bar only moves forward.
    private void setBarProgress(int value) {
        // E.g. shown 17 and a later call with 12 is ignored; after the commit the tick passes
        // max(30, progress), so the bar jumps to at least 30.
        if (value <= shownProgress) {
            return;
        }
        shownProgress = value;
        topBar.setProgress(value, true);
    }

    private void startTicking() {
        // Removing first means repeated calls never stack two ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    /**
     * Every new transition passes here; beganAt restarts the progress estimate, the cancel timer
     * and the splash minimum.
     */
    private void enterState(Kind next) {
        generation++;
        state = State.ACTIVE;
        kind = next;
        committed = false;
        commitVisible = false;
        revealWhenEntered = false;
        beganAt = SystemClock.uptimeMillis();
        shell.setClickable(true); // block touches while the transition runs
        underView.setClickable(true);
    }

    private void cancelAnimators() {
        if (enterAnim != null) {
            enterAnim.cancel();
        }
        if (revealAnim != null) {
            revealAnim.cancel();
        }
        // Nulled so a later call does not cancel them again; entering is cleared so reveal does
        // not wait on a cancelled slide.
        enterAnim = revealAnim = null;
        entering = false;
    }

    /**
     * Drops bitmap references and dim filters and restores positions; the top bar is left to its
     * own fade.
     */
    private void resetLayers() {
        shell.setVisibility(View.GONE);
        shell.setAlpha(1f);
        shell.setTranslationX(0);
        for (ImageView layer : new ImageView[]{snapshotView, underView}) {
            layer.setVisibility(View.GONE);
            layer.setImageDrawable(null);
            layer.setAlpha(1f);
            layer.setTranslationX(0);
            layer.clearColorFilter();
        }
        pageSpinner.setVisibility(View.GONE);
    }

    // ----- snapshots -----

    private interface SnapshotCallback {
        void done(Bitmap bitmap);
    }

    // Copies the WebView's on-screen pixels; delivers null when that is not possible.
    private void capture(SnapshotCallback callback) {
        int width = webView.getWidth();
        int height = webView.getHeight();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || width == 0 || height == 0 || !webView.isShown()) {
            callback.done(null);
            return;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] location = new int[2];
            webView.getLocationInWindow(location);
            // PixelCopy reads from the window, so the rectangle is the WebView's bounds in window
            // coordinates.
            Rect rect = new Rect(location[0], location[1], location[0] + width, location[1] + height);
            PixelCopy.request(activity.getWindow(), rect, bitmap, result ->
                    callback.done(result == PixelCopy.SUCCESS ? bitmap : null), handler);
        } catch (Throwable th) {
            callback.done(null);
        }
    }

    // Removes the fragment part of a URL.
    static String stripFragment(String url) {
        if (url == null) {
            return null;
        }
        int hash = url.indexOf('#');
        return hash >= 0 ? url.substring(0, hash) : url;
    }

    /**
     * E.g. keys {2,3,4} and remember(3): 3 and 4 are dropped, then 3 is added, giving {2,3}. With
     * {1,2,3} and remember(4), key 1 is evicted because SparseArray keeps keys sorted, so index 0
     * is the smallest.
     */
    private void remember(int index, String url, Bitmap bitmap) {
        // Snapshots at or after this history index belong to entries that are being replaced.
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            if (snapshots.keyAt(i) >= index) {
                snapshots.removeAt(i);
            }
        }
        snapshots.put(index, new Snap(bitmap, url));
        while (snapshots.size() > MAX_SNAPSHOTS) {
            snapshots.removeAt(0);
        }
    }

    private Snap recall(int index, String url) {
        Snap snap = snapshots.get(index);
        // Stored URLs are never null because remember is only called with a non-null currentUrl.
        return snap != null && snap.url.equals(url) ? snap : null;
    }

    private static final class Snap {
        final Bitmap bitmap;
        final String url;

        Snap(Bitmap bitmap, String url) {
            this.bitmap = bitmap;
            this.url = url;
        }
    }

    // ----- view plumbing -----

    // Centres the splash icon on the window rather than on the stage.
    private void alignSplashIcon() {
        View root = activity.getWindow().getDecorView();
        int[] location = new int[2];
        stage.getLocationInWindow(location);
        float dy = root.getHeight() / 2f -
                (location[1] + stage.getHeight() / 2f);
        float dx = root.getWidth() / 2f - (location[0] + stage.getWidth() / 2f);
        splashIcon.setTranslationX(dx);
        splashIcon.setTranslationY(dy);
        splashIndicator.setTranslationX(dx);
        // The indicator keeps its 132 dp offset below the icon centre on top of the window
        // correction.
        splashIndicator.setTranslationY(px(132) + dy);
        splashText.setTranslationY(dy + splashTextOffset());
    }

    private float splashTextOffset() {
        // The text sits 180 dp below centre under the indicator, or takes the indicator's 132 dp
        // slot when there is none.
        return px("none".equals(cfg.splashSpinnerStyle) ? 132 : 180);
    }

    private View makeSplashIndicator() {
        ProgressBar result;
        if ("horizontal".equals(cfg.splashSpinnerStyle)) {
            result = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            result.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        } else if ("small".equals(cfg.splashSpinnerStyle)) {
            result = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        } else {
            result = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
        }
        // All three styles are indeterminate, since no splash progress value is ever set.
        result.setIndeterminate(true);
        result.setIndeterminateTintList(ColorStateList.valueOf(cfg.splashSpinnerColor));
        result.setTranslationY(px(132));
        return result;
    }

    private ImageView layerImage() {
        ImageView view = new ImageView(activity);
        // FIT_XY stretches the snapshot to the layer; the background colour shows when it holds no
        // bitmap.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setBackgroundColor(cfg.backgroundColor);
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        // Catches touches so they don't reach the WebView underneath.
        view.setClickable(true);
        view.setVisibility(View.GONE);
        return view;
    }

    private static void dim(ImageView view, float amount) {
        // SRC_ATOP draws the black overlay only over the image's opaque pixels; amount 0.25 gives
        // alpha 63.
        view.setColorFilter(Color.argb((int) (amount * 255), 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private int px(float v) {
        // Rounds to whole pixels, e.g. 288 dp at density 2.75 gives 792 px.
        return Math.round(v * dp);
    }

    private void log(String msg) {
        // Only debuggable builds log.
        if (debug) {
            Log.d("Webify", "nav: " + msg);
        }
    }
}
