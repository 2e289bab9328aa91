package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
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
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        Object bars = activity.getWindow().getDecorView().getBackground();
        assertEquals(0xFF1565C0, (int) AppHost.<Integer>field(bars, "top"));
        assertEquals(Color.WHITE, (int) AppHost.<Integer>field(bars, "bottom"));
        assertTrue(root.getSettings().getUserAgentString().endsWith(" ZenmerixApp/1.0"));
    }
}
