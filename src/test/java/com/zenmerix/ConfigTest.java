/*
 * Checks WebifyConfig.load three ways: against the config shipped in the test assets, against a
 * hand-written config.json that exercises each normalising rule, and against a broken file and a
 * missing file. The hand-written files are packed into a temporary APK whose AssetManager backs a
 * context wrapper, so load reads them exactly as it reads shipped assets.
 */
package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /** A context whose assets hold the given config.json, or none when it is null. */
    private static Context withConfig(String json) throws Exception {
        // The temporary zip is laid out like an APK, with assets under the assets/ folder.
        File apk = File.createTempFile("config", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            if (json != null) {
                zip.putNextEntry(new ZipEntry("assets/webify/config.json"));
                zip.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // This entry is always written, so the archive is never empty; ZipOutputStream refuses
            // to finish a zip with no entries, which would happen when json is null.
            zip.putNextEntry(new ZipEntry("assets/other.txt"));
        }
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        // addAssetPath is hidden API, reached by reflection, and points the new AssetManager at
        // the temporary APK.
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        // Only getAssets is replaced; everything else comes from the test application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
        };
    }

    @Test
    public void theShippedConfigSetsEverySection() {
        WebifyConfig c = WebifyConfig.load(RuntimeEnvironment.getApplication());
        assertEquals("app.example.com", c.appHost);
        // Colours are stored as ARGB ints; 0xFF is the fully opaque alpha.
        assertEquals(0xFF1565C0, c.themeColor);
        assertEquals("Loading", c.splashText);
        assertEquals(0xFF1565C0, (int) c.statusBarColor);
        assertEquals("confirm", c.backAtRoot);
        assertEquals(Arrays.asList("session"), c.bypassCookies);
        assertTrue(c.prerender);
        assertTrue(c.stackEnabled);
        assertEquals("zenmerix", c.deepLinkScheme);
        assertEquals("General", c.channels.get(0)[1]);
        assertEquals("You are offline", c.bannerOfflineText);
        assertEquals(10_000, c.slowThresholdMs);
        assertEquals("Permission needed", c.permDeniedTitle);
    }

    @Test
    public void rulesAndDefaults() throws Exception {
        WebifyConfig c = WebifyConfig.load(withConfig("{\"appUrl\":\"https://Shop.Example.org/x\","
                + "\"hosts\":[\" CDN.example.org \",\"\"],\"themeColor\":\"#f0a\",\"backgroundColor\":\"bad\","
                + "\"appearance\":{\"transitionSpeed\":\"fast\",\"statusBarColor\":\"nope\"},"
                + "\"pageStack\":{\"maxDepth\":1},\"notifications\":{\"pollIntervalMinutes\":5,"
                + "\"channels\":[{\"id\":\"news\"},{\"name\":\"no id\"},3]},"
                + "\"deepLinks\":{\"scheme\":\" MyApp \"},\"connection\":{\"banner\":{\"position\":\"TOP\"}}}"));
        assertEquals(Arrays.asList("cdn.example.org", "shop.example.org"), c.hosts);
        // Subdomains of a listed host match whatever their case, but a parent domain does not.
        assertTrue(c.isOwnHost("img.CDN.example.org"));
        assertFalse(c.isOwnHost("example.org"));
        // A mailto URL is not internal even though its address names an app host.
        assertFalse(c.isInternalUrl(Uri.parse("mailto:a@shop.example.org")));
        // The three-digit form "#f0a" doubles each digit (f to FF, 0 to 00, a to AA) and adds
        // opaque alpha, giving 0xFFFF00AA.
        assertEquals(0xFFFF00AA, c.themeColor);
        // An unparsable "bad" falls back to white, and the unset loading colour follows the theme
        // colour.
        assertEquals(0xFFFFFFFF, c.backgroundColor);
        assertEquals(0xFFFF00AA, c.loadingColor);
        assertEquals(0.7f, c.transitionScale, 0f);
        // An unparsable status bar colour gives null rather than a default colour.
        assertNull(c.statusBarColor);
        // A maxDepth of 1 is raised to 2, and a poll interval of 5 minutes is raised to 15.
        assertEquals(2, c.stackMaxDepth);
        assertEquals(15, c.pollIntervalMinutes);
        assertEquals(1, c.channels.size());
        // Of the three channel entries, only the one with an id is kept; its name falls back to
        // the id and its third slot to "default".
        assertEquals(Arrays.asList("news", "news", "default"), Arrays.asList(c.channels.get(0)));
        assertEquals("myapp", c.deepLinkScheme);
        // The uppercase "TOP" is not taken as top, and the offline banner text is empty when the
        // file gives none.
        assertFalse(c.bannerTop);
        assertEquals("", c.bannerOfflineText);

        // A broken or missing file leaves every default.
        for (String broken : new String[] {"{\"appUrl\": ", null}) {
            WebifyConfig d = WebifyConfig.load(withConfig(broken));
            assertEquals("", d.appUrl);
            assertEquals("minimize", d.backAtRoot);
            assertFalse(d.stackEnabled);
        }
    }
}
