/*
 * Lets a test edit the shipped webify/config.json as a user would before the app reads it:
 * WebifyConfig.load still parses the shipped file, then applies the test's edit.
 */
package com.zenmerix;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(className = "com.zenmerix.WebifyConfig", isInAndroidSdk = false)
public class TestConfig {

    private static Consumer<WebifyConfig> edit;
    /** The test's application: an edit left by an earlier test is not applied. */
    private static Object app;

    /** Adds an edit for the running test. */
    static void edit(Consumer<WebifyConfig> change) {
        boolean same = app == RuntimeEnvironment.getApplication() && edit != null;
        edit = same ? edit.andThen(change) : change;
        app = RuntimeEnvironment.getApplication();
    }

    @Implementation
    protected static WebifyConfig load(Context context) {
        WebifyConfig config = reflector(Loader.class).load(context);
        if (edit != null && app == RuntimeEnvironment.getApplication()) edit.accept(config);
        return config;
    }

    @ForType(className = "com.zenmerix.WebifyConfig")
    interface Loader {
        @Static
        @Direct
        WebifyConfig load(Context context);
    }
}
