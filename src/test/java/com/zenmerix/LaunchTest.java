/*
 * Launches MainActivity with no intent and checks what the first screen carries: the root
 * WebView's URL, the colours and user-agent suffix from the config, and the window bars. The
 * second test replaces the PageTransitions first-reveal hook with one that still runs the original
 * and then begins a FADE navigation at once. It then checks that showing the first page keeps the
 * shell covered while the splash icon and text are gone.
 */
package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchLoadsTheConfiguredAppInTheRootWithTheConfigColours() {
        MainActivity activity = AppHost.launch(null).get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        WebView root = AppHost.root(activity);
        assertEquals("https://app.example.com/", AppHost.lastUrl(root));
        assertEquals(Color.WHITE, shadowOf(root).getBackgroundColor());
        // The status bar is transparent, so the top colour painted by the decor background shows
        // through it.
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        // The decor background keeps separate colours in its "top" and "bottom" fields, read here
        // by reflection: 0xFF1565C0 above and white below.
        Object bars = activity.getWindow().getDecorView().getBackground();
        assertEquals(0xFF1565C0, (int) AppHost.<Integer>field(bars, "top"));
        assertEquals(Color.WHITE, (int) AppHost.<Integer>field(bars, "bottom"));
        // The app marker is appended to the WebView's default user agent, so only the suffix is
        // checked.
        assertTrue(root.getSettings().getUserAgentString().endsWith(" ZenmerixApp/1.0"));
    }

    @Test
    public void aNavigationBegunAtTheFirstRevealKeepsItsCoverAndEndsTheSplash() {
        MainActivity activity = AppHost.launch(null).get();
        WebView root = AppHost.root(activity);
        PageTransitions transitions = AppHost.field(activity, "transitions");
        // Keeps the original reveal action so the replacement can still run it before starting its
        // own transition.
        Runnable overlays = AppHost.field(transitions, "onFirstReveal");
        transitions.setOnFirstReveal(() -> {
            overlays.run();
            transitions.begin(PageTransitions.Kind.FADE, () -> root.loadUrl("https://app.example.com/home"));
        });
        // Showing the root page triggers the first reveal, which now begins a navigation at the
        // same moment.
        AppHost.show(root, "https://app.example.com/");
        // Full alpha means the new transition's cover stayed up instead of being faded out by the
        // reveal.
        assertEquals(1f, AppHost.<View>field(transitions, "shell").getAlpha(), 0f);
        assertEquals(View.GONE, AppHost.<View>field(transitions, "splashIcon").getVisibility());
        assertEquals(View.GONE, AppHost.<View>field(transitions, "splashText").getVisibility());
    }
}
