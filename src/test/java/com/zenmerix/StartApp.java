/*
 * The start: runs the app in its host, Robolectric (Android SDK 35), as a device would, and prints
 * what it did. Not part of the test command (its name is outside Surefire's test patterns):
 *
 *   mvn -q -B test -Dtest=StartApp [-Durl=https://app.example.com/some/page]
 *
 * Without a URL MainActivity starts from the launcher intent, with one from a VIEW intent. The
 * engine stand-ins are those of EngineShadows (AppHost); Robolectric's WebView loads nothing, so
 * the page stays as the app shows it before the page answers.
 */
package com.zenmerix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        MainActivity activity = AppHost.launch(url.isEmpty() ? null
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
        AppHost.idle(3000);

        System.out.println("Active page asked to load: " + AppHost.lastUrl(AppHost.active(activity)));
        PageTransitions transitions = AppHost.field(activity, "transitions");
        System.out.println("Showing in the page stage:");
        print(transitions.stage(), "  ");
        Window window = activity.getWindow();
        System.out.printf("Window: status bar #%08X, navigation bar #%08X, root WebView background #%08X%n",
                window.getStatusBarColor(), window.getNavigationBarColor(),
                org.robolectric.Shadows.shadowOf(AppHost.root(activity)).getBackgroundColor());

        View decor = window.getDecorView();
        Object bars = decor.getBackground();
        System.out.printf("Window background: status stripe #%08X, navigation stripe #%08X, fill #%08X%n",
                AppHost.<Integer>field(bars, "top"), AppHost.<Integer>field(bars, "bottom"),
                AppHost.<Integer>field(bars, "fill"));
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
