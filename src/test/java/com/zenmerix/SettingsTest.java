/*
 * Checks that the settings in the app's config reach the WebView and the window. The test edits
 * the config through TestConfig before launching MainActivity through AppHost. It then reads back
 * the root WebView's settings and those of a layer created after launch, followed by the
 * orientation, the keep-screen-on flag and the status bar's appearance. Last, it draws the decor
 * background into a bitmap and reads pixel colours from it, which needs Robolectric's native
 * graphics mode.
 */
package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void windowAndWebViewFollowTheConfig() {
        // The edit has to be registered before launch, so that the config load at startup applies
        // it on top of the shipped file.
        TestConfig.edit(c -> {
            c.zoomLevel = 120;
            c.pinchZoom = true;
            c.orientation = "portrait";
            c.keepScreenOn = true;
            c.statusBarColor = 0xFF112233;
            c.navigationBarColor = 0xFF445566;
            c.statusBarStyle = "dark";
        });
        MainActivity activity = AppHost.launch(null).get();
        WebSettings root = AppHost.root(activity).getSettings();
        assertEquals(120, root.getTextZoom());
        assertTrue(root.supportZoom() && root.getBuiltInZoomControls());
        assertFalse(root.getDisplayZoomControls());
        // The app keeps the WebView's default user agent and appends its own token at the end.
        assertTrue(root.getUserAgentString().endsWith(" ZenmerixApp/1.0"));
        // A layer created later has to pick up the same zoom and user agent as the root WebView.
        WebSettings layer = activity.createLayer().getSettings();
        assertEquals(120, layer.getTextZoom());
        assertEquals(root.getUserAgentString(), layer.getUserAgentString());

        // The config value "portrait" is expected to map to USER_PORTRAIT, which still follows the
        // user's rotation lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        Window window = activity.getWindow();
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Style "dark" is expected to set light-status-bar appearance, which Android draws with
        // dark icons.
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());

        // The window background paints the bars: status colour on top, navigation colour below.
        Drawable bars = window.getDecorView().getBackground();
        bars.setBounds(0, 0, 100, 200);
        try {
            // getDeclaredMethod finds setInsets only when the drawable's own class declares it.
            // Any reflection failure becomes an AssertionError, so the test fails instead of
            // passing silently.
            bars.getClass().getDeclaredMethod("setInsets", int.class, int.class, int.class, int.class)
                    .invoke(bars, 10, 0, 0, 20);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        bars.draw(new Canvas(bitmap));
        // With a 10px top inset and a 20px bottom inset on a 200px height, y=5 falls in the status
        // stripe, y=100 in the white fill and y=190 in the navigation stripe (180 to 200).
        assertEquals(0xFF112233, bitmap.getPixel(50, 5));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(50, 100));
        assertEquals(0xFF445566, bitmap.getPixel(50, 190));
    }
}
