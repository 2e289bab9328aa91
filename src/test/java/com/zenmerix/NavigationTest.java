/*
 * Covers navigation between WebView layers. PageTransitions begin for own links only. PageStack
 * pushes layers up to a depth of 4, and back first steps page history, then pops with an animation
 * or through a predictive swipe. A prerendered layer is adopted on push, a crashed layer is
 * dropped, and the spare is released under memory pressure. Back at the root follows the config,
 * and pull-to-refresh reloads the page and bypasses the cache once. Every scenario starts from
 * started(), so the home page has been shown and revealed first.
 */
package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static final String HOME = "https://app.example.com/";

    private static MainActivity started() {
        MainActivity activity = AppHost.launch(null).get();
        AppHost.show(AppHost.root(activity), HOME);
        return activity;
    }

    /**
     * Only the progress varies; the touch point and the left edge stay fixed, so translations
     * depend on progress alone.
     */
    private static BackEventCompat swipe(float progress) {
        return new BackEventCompat(10f, 500f, progress, BackEventCompat.EDGE_LEFT);
    }

    @Test
    public void ownLinksBeginATransitionAnchorsAndForeignHostsDoNot() {
        // With the stack off, own links stay in the root, so a transition can be observed
        // directly.
        TestConfig.edit(c -> c.stackEnabled = false);
        MainActivity activity = started();
        WebView root = AppHost.root(activity);
        PageTransitions transitions = AppHost.field(activity, "transitions");

        // A same-page anchor is left to the WebView with no transition, and a foreign host is
        // handed off while transitions stay idle. An own path also returns false, but it starts a
        // transition that waits for the load.
        assertFalse(AppHost.click(root, HOME + "#section"));
        assertTrue(AppHost.click(root, "https://elsewhere.org/"));
        assertTrue(transitions.isIdle());
        assertFalse(AppHost.click(root, HOME + "about"));
        assertTrue(transitions.isWaiting());
    }

    @Test
    public void theStackPushesPopsDragsPrerendersAndDropsCrashedLayers() {
        MainActivity activity = started();
        PageStack stack = AppHost.field(activity, "stack");
        OnBackPressedDispatcher back = activity.getOnBackPressedDispatcher();

        // A bypassed URL is loaded in place; other links push up to maxDepth (4).
        assertFalse(AppHost.click(AppHost.root(activity), HOME + "list?nocache=1"));
        AppHost.show(AppHost.root(activity), HOME + "list?nocache=1");
        assertEquals(1, stack.depth());
        // Each of p1, p2 and p3 pushes one layer, taking the depth from 1 to 4.
        for (int i = 1; i <= 3; i++) {
            assertTrue(AppHost.click(stack.top(), HOME + "p" + i));
            AppHost.show(stack.top(), HOME + "p" + i);
        }
        assertEquals(4, stack.depth());
        // At depth 4 the click returns false, so p4 loads into the top layer and the depth stays
        // at 4.
        assertFalse(AppHost.click(stack.top(), HOME + "p4"));
        AppHost.show(stack.top(), HOME + "p4");
        assertEquals(4, stack.depth());

        // Back steps the page's own history first, then pops the layer with the animation.
        back.onBackPressed();
        assertEquals(1, shadowOf(stack.top()).getGoBackInvocations());
        assertEquals(4, stack.depth());
        // With no history left, the next back pops the layer. The stack reports busy until the 500
        // ms animation finishes.
        shadowOf(stack.top()).setCanGoBack(false);
        AppHost.show(stack.top(), HOME + "p3");
        back.onBackPressed();
        assertTrue(stack.isBusy());
        AppHost.idle(500);
        assertEquals(3, stack.depth());

        // A swipe that is cancelled springs back; one that completes pops.
        back.dispatchOnBackStarted(swipe(0f));
        back.dispatchOnBackProgressed(swipe(0.5f));
        // The top layer's parent must have been laid out; otherwise a zero width would make the
        // translation check meaningless.
        int width = ((android.view.View) stack.top().getParent()).getWidth();
        assertTrue(width > 0);
        // At progress 0.5 the layer sits at 0.45 of the width; a 1000 px parent would give 450 px.
        assertEquals(0.45f * width, stack.top().getTranslationX(), 0.01f);
        // A cancelled swipe animates back to a translation of 0 and keeps the layer.
        back.dispatchOnBackCancelled();
        AppHost.idle(500);
        assertEquals(3, stack.depth());
        assertEquals(0f, stack.top().getTranslationX(), 0f);
        // A swipe that reaches 0.8 and is then completed by onBackPressed pops, taking the depth
        // from 3 to 2.
        back.dispatchOnBackStarted(swipe(0f));
        back.dispatchOnBackProgressed(swipe(0.8f));
        back.onBackPressed();
        AppHost.idle(500);
        assertEquals(2, stack.depth());

        // The page hints its next page; the push adopts the warmed layer.
        new AppHost.Page(stack.top()).post("{\"t\":\"prerender\",\"url\":\"" + HOME + "next\"}");
        WebView warm = AppHost.field(stack, "prerendering");
        assertEquals(HOME + "next", AppHost.lastUrl(warm));
        AppHost.click(stack.top(), HOME + "next");
        assertSame(warm, stack.top());
        assertEquals(3, stack.depth());

        // A crashed top layer is dropped; memory pressure drops the spare.
        WebView crashed = stack.top();
        // onRenderProcessGone returns true to report the crash handled, and the crashed top layer
        // is removed, taking the depth to 2.
        assertTrue(shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals(2, stack.depth());
        // A spare layer is prepared after about 1500 ms, and TRIM_MEMORY_RUNNING_LOW releases it.
        AppHost.idle(1500);
        assertNotNull(AppHost.field(stack, "spare"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertNull(AppHost.field(stack, "spare"));
    }

    @Test
    public void backAtTheRootExitsConfirmsOrMinimizes() {
        MainActivity confirm = started();
        OnBackPressedDispatcher back = confirm.getOnBackPressedDispatcher();
        // Under the default setting, the first back at the root only shows the exit toast.
        back.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());
        // The second press comes 1000 ms later and still finishes the activity, so the confirm
        // window lasts longer than that.
        AppHost.idle(1000);
        back.onBackPressed();
        assertTrue(confirm.isFinishing());

        TestConfig.edit(c -> c.backAtRoot = "exit");
        MainActivity exit = started();
        exit.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(exit.isFinishing());

        TestConfig.edit(c -> c.backAtRoot = "minimize");
        MainActivity minimize = started();
        // In minimize mode the app's back callback is disabled, so back at the root falls to the
        // system's default handling.
        OnBackPressedCallback callback = AppHost.field(minimize, "backCallback");
        assertFalse(callback.isEnabled());
    }

    @Test
    public void pullToRefreshReloadsTheActivePageAndBypassesTheCacheOnce() {
        MainActivity activity = started();
        SwipeRefreshLayout swipe = AppHost.field(activity, "swipe");
        // The private listener is read by reflection so the refresh runs just as a pull would run
        // it.
        SwipeRefreshLayout.OnRefreshListener listener = AppHost.field(swipe, "mListener");
        listener.onRefresh();
        assertEquals(1, shadowOf(AppHost.root(activity)).getReloadInvocations());
        WebifyCache cache = AppHost.field(activity, "cache");
        assertTrue(AppHost.<Boolean>field(cache, "bypassNextPage"));
        // The next intercepted request consumes the one-shot bypass flag.
        cache.intercept(AppHost.request(HOME + "account", true, "GET", null));
        assertFalse(AppHost.<Boolean>field(cache, "bypassNextPage"));
    }
}
