/*
 * Keeps a stack of WebView layers, with the root at index 0 and the visible page at the end, and
 * animates pops with a parallax slide. A push reveals either the prerendered layer (when its URL
 * matches) or a pooled spare, loads it if needed, and pauses the old top. Back taps and edge
 * swipes go through startDrag, dragTo/endDrag and settle, which ends in finishPop and revealUnder.
 * Per-layer load state arrives through the onLayer* beacons and is kept in a map keyed by view.
 * Delayed handler tasks on the main looper pre-build the spare and expire the prerender, and
 * destroyAll cancels them.
 */
package com.zenmerix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the live WebView layer stack and drives the pop animation.
 *
 * Layers are stacked edge-to-edge in the {@link Container}; the top layer is page
 * N and the layer below it is page N-1. A pop slides the top layer off toward the
 * trailing edge while the layer below follows with a parallax lead.
 *
 * Layer views are recycled through a single pre-warmed spare. Layers more than
 * one step below the top are INVISIBLE.
 */
final class PageStack {

    /** Source page moves at this fraction of the top page's speed during a pop. */
    private static final float PARALLAX = 0.30f;
    /** How long a prerendered layer stays warm before it is recycled. */
    private static final long PRERENDER_TTL_MS = 2500;
    /** Idle settle before creating the spare layer. */
    private static final long SPARE_DELAY_MS = 1200;

    /** Per-layer load state captured from WebViewClient callbacks, replayed into
     *  the transitions when a prerendered layer becomes the top. */
    private static final class Layer {
        /**
         * Stays null until the layer's first document commits, which is how shouldPush and
         * discardPendingTop recognise a layer that is still pending.
         */
        String committedUrl;
        /**
         * Reset to false by each commit and set again by onLayerReady, so it always refers to the
         * current document.
         */
        boolean ready;
        boolean finished;
        /**
         * The direction reported with readiness, replayed into onContentReady when a prerendered
         * layer is pushed.
         */
        boolean rtl;
        /** clearHistory() deferred until the page finishes loading. */
        boolean clearHistory;
    }

    /** Callbacks the stack needs from the owning activity. */
    interface Factory {
        /** Build and configure a fresh layer. */
        WebView createLayer();
        /** A layer is leaving the tree for good - release its resources. */
        void destroyLayer(WebView webView);
        /** The top-of-stack view changed. */
        void onTopChanged(WebView newTop);
    }

    private final Context ctx;
    private final WebifyConfig cfg;
    private final Container container;
    private final PageTransitions transitions;
    private final Factory factory;
    /**
     * Uses the main looper, so spare creation and prerender expiry run on the UI thread, the same
     * thread that touches the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read from FLAG_DEBUGGABLE, and only gates log().
     */
    private final boolean debug;
    /**
     * Full pop duration in ms: with transitionScale 1.0 it is round(280) = 280.
     */
    private final long popMs;
    private final PathInterpolator popCurve =
            new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);

    /**
     * Index 0 is the root and is never removed here: pop and discard require depth > 1,
     * onRenderGone refuses idx <= 0, and destroyAll stops at i > 0.
     */
    private final List<WebView> layers = new ArrayList<>();          // bottom..top
    /**
     * Holds an entry for every view built by newLayer, including the spare and the prerender, and
     * destroy removes it, so lookups for a dropped view return null and the beacons ignore it.
     */
    private final Map<WebView, Layer> states = new HashMap<>();

    /**
     * Non-null only while a settle animation runs, and together with dragging it makes isBusy()
     * true.
     */
    private ValueAnimator anim;
    private boolean dragging;
    private float dragProgress;

    /**
     * Neither the spare nor the prerender is in layers: both sit INVISIBLE at child index 0 until
     * push adopts them.
     */
    private WebView spare;                 // pre-built reusable layer
    private WebView prerendering;         // layer warming the predicted next page
    private String prerenderUrl;
    /**
     * Kept as fields so removeCallbacks can cancel the exact instances that were posted.
     */
    private final Runnable expirePrerender = this::discardPrerender;
    private final Runnable makeSpare = this::makeSpareNow;

    PageStack(Context ctx, WebifyConfig cfg, Container container, WebView root,
              PageTransitions transitions, Factory factory) {
        this.ctx = ctx;
        this.cfg = cfg;
        this.container = container;
        this.transitions = transitions;
        this.factory = factory;
        this.debug = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.popMs = Math.round(cfg.transitionScale * 280);
        layers.add(root);
        states.put(root, new Layer());
        // The Container's touch handling stays inert until this back-reference is set.
        container.stack = this;
        // The root alone gets a spare scheduled after the idle delay.
        scheduleSpare();
    }

    WebView top() { return layers.get(layers.size() - 1); }

    int depth() { return layers.size(); }

    boolean isTop(WebView w) { return w == top(); }

    boolean isPrerendering(WebView w) { return w != null && w == prerendering; }

    boolean isBusy() { return anim != null || dragging; }

    /** True when a forward navigation should animate as a new layer. */
    boolean shouldPush(WebView sender, String url, boolean redirect) {
        // Only the visible top may push, and never for redirects or while a drag or settle
        // animation is in progress.
        if (sender != top() || redirect || isBusy()) return false;
        if (depth() >= cfg.stackMaxDepth) return false;
        // A non-root layer whose first document has not committed yet does not push.
        Layer ls = states.get(sender);
        // The root is exempt, so its first navigation can still open a layer.
        if (ls != null && ls.committedUrl == null && sender != layers.get(0)) return false;
        // Same document (a #fragment change) -> let it navigate in place.
        String curr = sender.getUrl();
        // Both URLs go through stripFragment before comparing, so only a change of document
        // pushes; a null current URL always pushes.
        return curr == null || !PageTransitions.stripFragment(curr).equals(PageTransitions.stripFragment(url));
    }

    /** True when back gesture may pop a layer (top layer has no in-layer history). */
    boolean canPop() {
        // In-layer history wins: while the top can go back, back navigates inside the WebView
        // instead of popping.
        return depth() > 1 && !top().canGoBack() && !isBusy();
    }

    /** A navigation goes into a new top layer: reveal it and pause the old top. */
    void push(String url) {
        WebView oldTop = top();
        String referrer = oldTop.getUrl();

        WebView next;
        // Reuses the warm layer only when the fragment-stripped target equals the stored
        // prerenderUrl.
        boolean usedPrerender = prerendering != null && PageTransitions.stripFragment(url).equals(prerenderUrl);
        if (usedPrerender) {
            next = prerendering;
            prerendering = null;
            prerenderUrl = null;
            // The TTL task must not fire once the prerender has been adopted as the top, or it
            // would destroy the visible page.
            handler.removeCallbacks(expirePrerender);
            log("push (prerendered) " + url);
        } else {
            next = takeSpare();
            load(next, url, referrer);
            log("push " + url);
        }
        // Pooled layers are added at child index 0, behind everything, so the new top must be
        // raised.
        container.bringChildToFront(next);
        next.setTranslationX(0);
        next.setVisibility(View.VISIBLE);
        next.onResume();
        layers.add(next);
        // Hide every layer below the previous top.
        for (int i = 0; i < layers.size() - 2; i++) layers.get(i).setVisibility(View.INVISIBLE);
        oldTop.onPause();

        transitions.setWebView(next);
        factory.onTopChanged(next);
        // Replay a prerendered page's recorded load state into the transitions.
        Layer ls = states.get(next);
        if (usedPrerender && ls != null) {
            if (ls.committedUrl != null) transitions.onCommitted(ls.committedUrl);
            if (ls.ready) transitions.onContentReady(ls.rtl);
            if (ls.finished) {
                transitions.onLoadFinished();
                // Clearing history makes canGoBack() false, so back pops this layer instead of
                // walking the prerender's own history.
                next.clearHistory();
            } else {
                ls.clearHistory = true;   // defer until the page finishes loading
            }
        }
        scheduleSpare();
    }

    /**
     * Warms a hidden layer on the predicted next page so the forward tap can skip
     * navigation latency. Replaces any older prerender, never touches the visible
     * top layer, and expires itself if unused.
     */
    void prerender(String url) {
        // Prerendering is skipped when the config disables it, while the stack is busy, or when
        // one more layer would exceed stackMaxDepth.
        if (!cfg.prerender || isBusy() || depth() >= cfg.stackMaxDepth) return;
        if (url.equals(prerenderUrl)) return;          // already warming this one
        WebView curr = top();
        String currUrl = curr.getUrl();
        // The visible page itself, ignoring fragments, is never prerendered.
        if (currUrl != null && PageTransitions.stripFragment(currUrl).equals(PageTransitions.stripFragment(url))) return;

        discardPrerender();                            // dispose any older predictor
        // This consumes the spare, and a new one is scheduled only after this prerender is
        // discarded or a push or pop happens.
        WebView w = takeSpare();
        // Send the current page as Referer, as a visible navigation would.
        load(w, url, currUrl);
        prerendering = w;
        prerenderUrl = url;
        // If no push adopts it within 2500 ms, expirePrerender destroys it.
        handler.postDelayed(expirePrerender, PRERENDER_TTL_MS);
        log("prerender " + url);
    }

    private void discardPrerender() {
        // Cancelled first so a manual discard leaves no expiry task behind.
        handler.removeCallbacks(expirePrerender);
        WebView w = prerendering;
        if (w == null) return;
        prerendering = null;
        prerenderUrl = null;
        w.stopLoading();
        destroy(w);
        // Refills the pool that prerender() drained.
        scheduleSpare();
    }

    /**
     * Abandons a top layer whose first document never committed. The layer
     * below is revealed without animation.
     *
     * @return true if a stranded layer was discarded.
     */
    boolean discardPendingTop() {
        if (depth() <= 1) return false;
        WebView top = top();
        Layer ls = states.get(top);
        // A layer that has committed anything is left alone; only a never-committed top is
        // abandoned.
        if (ls == null || ls.committedUrl != null) return false;
        top.stopLoading();
        layers.remove(layers.size() - 1);
        destroy(top);
        // No animation runs; the layer below becomes top at translation 0.
        revealUnder();
        return true;
    }

    /** Pops the top page with the full parallax animation (back tap / gesture). */
    void pop() {
        if (!canPop()) return;
        // startDrag rechecks canPop and positions the under-layer, then settle(true, 0) animates
        // progress 0→1 over the full popMs.
        startDrag();
        settle(true, 0f);
    }

    // --- Interactive swipe-back -------------------------------------------

    boolean startDrag() {
        if (!canPop()) return false;
        dragging = true;
        dragProgress = 0f;
        // Reveal the under-layer one receding step, ready to track the finger.
        WebView under = layers.get(layers.size() - 2);
        under.setVisibility(View.VISIBLE);
        // Matches apply(0): with width 1080 in LTR the under-layer starts at -324 px.
        under.setTranslationX(-sign() * container.getWidth() * PARALLAX);
        // 8 dp, e.g. 16 px at density 2, gives the sliding top a shadow over the layer beneath.
        top().setElevation(dp(8));
        return true;
    }

    void dragTo(float progress) {
        if (!dragging) return;
        // Clamped to 0..1, so overshooting fingers stop at the edge (1.3 becomes 1).
        dragProgress = Math.max(0f, Math.min(1f, progress));
        apply(dragProgress);
    }

    void endDrag(boolean commit, float velocityDp) {
        if (!dragging) return;
        settle(commit, velocityDp);
    }

    boolean isDragging() { return dragging; }

    private void settle(boolean commit, float velocityDp) {
        float from = dragProgress;
        float to = commit ? 1f : 0f;
        // Remaining travel sets the duration.
        float remaining = Math.abs(to - from);
        // Duration scales with the remaining travel and has a 90 ms floor: from 0.6 committing
        // gives 0.4*280 = 112 ms, while from 0.9 gives 28, raised to 90.
        long dur = Math.max(90, (long) (popMs * remaining));
        anim = ValueAnimator.ofFloat(from, to);
        anim.setDuration(dur);
        anim.setInterpolator(popCurve);
        anim.addUpdateListener(a -> apply((float) a.getAnimatedValue()));
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                anim = null;
                // Cleared before finishPop so isBusy() is already false when the new top is
                // revealed.
                dragging = false;
                if (commit) {
                    finishPop();
                } else {
                    // On cancel both layers return to their resting positions and the top loses
                    // its shadow.
                    top().setTranslationX(0);
                    top().setElevation(0);
                    if (depth() > 1) layers.get(layers.size() - 2).setTranslationX(0);
                }
            }
        });
        anim.start();
    }

    private void apply(float progress) {
        int width = container.getWidth();
        float s = sign();
        // At width 1080 in LTR, progress 0.5 moves the top to 540 px and the under-layer to
        // -1080*0.3*0.5 = -162 px.
        top().setTranslationX(s * width * progress);
        if (depth() > 1)
            layers.get(layers.size() - 2).setTranslationX(-s * width * PARALLAX * (1f - progress));
    }

    private void finishPop() {
        // Removes the top only after the animation ends, so apply() kept addressing the same two
        // layers throughout.
        WebView gone = layers.remove(layers.size() - 1);
        destroy(gone);
        revealUnder();
        log("pop -> " + top().getUrl());
    }

    /** Settle the terminal state after the top layer has left: top selectable. */
    private void revealUnder() {
        WebView newTop = top();
        newTop.setTranslationX(0);
        newTop.setVisibility(View.VISIBLE);
        newTop.onResume();
        // The next layer down stays visible so a later drag can reveal it.
        if (depth() > 1) layers.get(layers.size() - 2).setVisibility(View.VISIBLE);
        transitions.setWebView(newTop);
        factory.onTopChanged(newTop);
        // Pops and discards free depth, so the spare may now be creatable again.
        scheduleSpare();
    }

    /** +1 where the exiting page slides toward the trailing edge. */
    private float sign() { return transitions.isRtl() ? -1f : 1f; }

    // --- Native readiness beacons -----------------------------------------

    void onLayerCommitted(WebView w, String url) {
        Layer ls = states.get(w);
        if (ls == null) return;
        ls.committedUrl = url;
        // A new commit invalidates the readiness and finish flags of the previous document.
        ls.ready = false;
        ls.finished = false;
    }

    void onLayerReady(WebView w, boolean rtl) {
        Layer ls = states.get(w);
        if (ls == null) return;
        ls.ready = true;
        ls.rtl = rtl;
    }

    void onLayerFinished(WebView w) {
        Layer ls = states.get(w);
        if (ls != null) {
            ls.finished = true;
            if (ls.clearHistory) {          // deferred from push() for a prerendered page
                ls.clearHistory = false;
                w.clearHistory();
            }
        }
    }

    // --- Lifecycle --------------------------------------------------------

    /** The web content process backing this layer is gone. Drop and recycle it.
     *  @return true if we owned the layer (the process death was recovered). */
    boolean onRenderGone(WebView w) {
        if (w == prerendering) {
            prerendering = null;
            prerenderUrl = null;
            destroy(w);
            return true;
        }
        if (w == spare) {
            spare = null;
            destroy(w);
            return true;
        }
        int idx = layers.indexOf(w);
        // The root is never dropped here, so a dead root is left for the caller to handle.
        if (idx <= 0) return false;          // root layer or unknown view: not handled here
        boolean wasTop = (idx == layers.size() - 1);
        layers.remove(idx);
        destroy(w);
        // Removing a hidden middle layer needs no reveal; only losing the top changes which page
        // is shown.
        if (wasTop) revealUnder();
        return true;
    }

    /** Drop idle resources under memory pressure. */
    void trimMemory() {
        discardPrerender();
        if (spare != null) {
            destroy(spare);
            spare = null;
        }
    }

    void destroyAll() {
        // A cancelled settle still ends and may finish its pop, which schedules a spare; so it is
        // cancelled before every pending task is, including spare creation and prerender expiry.
        if (anim != null) anim.cancel();
        handler.removeCallbacksAndMessages(null);
        if (prerendering != null) destroy(prerendering);
        if (spare != null) destroy(spare);
        spare = prerendering = null;
        // Destroys from the top down to index 1, so the root stays attached for its owner.
        for (int i = layers.size() - 1; i > 0; i--) destroy(layers.remove(i));
    }

    // --- Layer pool -------------------------------------------------------

    private WebView takeSpare() {
        WebView s = spare;
        spare = null;
        // Falls back to building a layer on demand when no spare has been warmed yet.
        return s != null ? s : newLayer();
    }

    private WebView newLayer() {
        WebView w = factory.createLayer();
        w.setVisibility(View.INVISIBLE);     // not selectable until it is the top
        // Index 0 puts the layer behind all visible layers.
        container.addView(w, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        states.put(w, new Layer());
        return w;
    }

    private void scheduleSpare() {
        handler.removeCallbacks(makeSpare);
        handler.postDelayed(makeSpare, SPARE_DELAY_MS);
    }

    private void makeSpareNow() {
        // No spare is built once depth reaches stackMaxDepth, since it could not be pushed.
        if (spare != null || depth() >= cfg.stackMaxDepth) return;
        spare = newLayer();
    }

    private void load(WebView w, String url, String referrer) {
        // The Referer header is added only when a referrer URL exists.
        Map<String, String> headers = referrer == null
                ? Collections.<String, String>emptyMap()
                : Collections.singletonMap("Referer", referrer);
        w.loadUrl(url, headers);
    }

    /**
     * Removes state and the view before the factory releases the WebView.
     */
    private void destroy(WebView w) {
        states.remove(w);
        container.removeView(w);
        factory.destroyLayer(w);
    }

    private float dp(float v) { return v * ctx.getResources().getDisplayMetrics().density; }

    private void log(String msg) {
        if (debug) Log.d("Webify", "stack[" + depth() + "]: " + msg);
    }

    // --- Edge-swipe gesture container -------------------------------------

    /**
     * Wraps the stack and steals horizontal drags that begin at the leading edge,
     * handing them to {@link PageStack} for interactive back. Vertical drags
     * pass through untouched.
     */
    static final class Container extends FrameLayout {
        /**
         * Set by the PageStack constructor; touch handling does nothing while it is null.
         */
        PageStack stack;
        private final int edge;
        private final int slop;
        private float downX, downY;
        private boolean tracking;
        private VelocityTracker velocity;

        Container(Context context) {
            super(context);
            // The grab zone is 24 dp wide, e.g. 66 px at density 2.75.
            edge = Math.round(24 * context.getResources().getDisplayMetrics().density);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        private boolean fromStartEdge(float x) {
            // In RTL the leading edge is the right side, so the zone is the last edge pixels of
            // the width.
            return stack.transitions.isRtl() ? x >= getWidth() - edge : x <= edge;
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (stack == null || !stack.cfg.swipeBack) return false;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Arms tracking only on a poppable stack when the touch lands in the edge
                    // zone; the DOWN itself still goes to the WebView.
                    tracking = stack.canPop() && fromStartEdge(ev.getX());
                    downX = ev.getX();
                    downY = ev.getY();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!tracking) return false;
                    // Multiplying by sign() makes dx positive for motion toward the trailing edge
                    // in both directions.
                    float dx = (ev.getX() - downX) * stack.sign();
                    float dy = Math.abs(ev.getY() - downY);
                    // Steals only a clearly horizontal drag past the slop: dx 30 and dy 15 qualify
                    // because 30 > 22.5.
                    if (dx > slop && dx > dy * 1.5f && stack.startDrag()) {
                        velocity = VelocityTracker.obtain();
                        velocity.addMovement(ev);
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;       // steal the stream from the WebView
                    }
                    // A vertical move beyond twice the slop disarms tracking for the rest of the
                    // gesture.
                    if (dy > slop * 2) tracking = false;
                    return false;
                default:
                    tracking = false;
                    return false;
            }
        }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            // Events are handled here only for a drag this container started.
            if (stack == null || !stack.isDragging() || velocity == null)
                return super.onTouchEvent(ev);
            velocity.addMovement(ev);
            float dx = (ev.getX() - downX) * stack.sign();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Progress is the fraction of the width moved; max(1) avoids dividing by zero
                    // before layout.
                    stack.dragTo(dx / Math.max(1, getWidth()));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    velocity.computeCurrentVelocity(1000);
                    // Converts px/s into dp/s in the trailing direction, so thresholds are
                    // independent of density.
                    float vDp = velocity.getXVelocity() * stack.sign()
                            / getResources().getDisplayMetrics().density;
                    // Commits only on UP, after a third of the width (356 px at width 1080) or
                    // faster than 800 dp/s, while CANCEL always springs back.
                    boolean commit = ev.getActionMasked() == MotionEvent.ACTION_UP &&
                            (dx > getWidth() * 0.33f || vDp > 800);
                    velocity.recycle();
                    velocity = null;
                    tracking = false;
                    stack.endDrag(commit, vDp);
                    return true;
            }
            return true;
        }
    }
}
