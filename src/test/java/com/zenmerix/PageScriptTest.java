/*
 * Checks the script installed in the root WebView and the message protocol between page and app.
 * The script opens with a config assignment whose JSON runs up to the first ";\n", and the Webify
 * object is defined after it. A "call" is answered with a "reply" carrying the same id, ok, and v
 * or e. A "nav" starts a transition only for an own host and only from the active page, and
 * malformed JSON changes nothing.
 */
package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageScriptTest {

    @Test
    public void theInstalledScriptCarriesTheConfigAndNavJs() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // The scripts recorded for each WebView are looked up by the root view.
        String script = EngineShadows.Scripts.scripts.get(AppHost.root(activity));
        String head = "var __WEBIFY_CFG = ";
        assertTrue(script.startsWith(head));
        // The config object is cut out between the prefix and the first ";\n" and parsed as JSON.
        JSONObject cfg = new JSONObject(script.substring(head.length(), script.indexOf(";\n")));
        assertEquals("1.0", cfg.getString("version"));
        assertTrue(cfg.getBoolean("stack"));
        assertTrue(cfg.getBoolean("prerender"));
        assertEquals("app.example.com", cfg.getJSONArray("hosts").getString(0));
        assertEquals(6, cfg.getJSONObject("prefetch").getInt("maxPerPage"));
        assertTrue(script.contains("window.Webify = {"));
    }

    @Test
    public void callsAreAnsweredOnTheirIdAndBadMessagesChangeNothing() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        PageTransitions transitions = AppHost.field(activity, "transitions");
        AppHost.Page page = AppHost.appPage(activity);

        // sms.cancel has no "a" argument and is still answered ok, with v present but null.
        page.post("{\"t\":\"call\",\"id\":7,\"m\":\"sms.cancel\"}");
        JSONObject reply = page.last();
        assertEquals("reply", reply.getString("t"));
        assertEquals(7, reply.getInt("id"));
        assertTrue(reply.getBoolean("ok"));
        assertTrue(reply.isNull("v"));

        // An unknown method gets ok false and an error text naming the method.
        page.post("{\"t\":\"call\",\"id\":8,\"m\":\"no.such\"}");
        assertFalse(page.last().getBoolean("ok"));
        assertEquals("unknown method no.such", page.last().getString("e"));

        // Neither a nav to a foreign host nor unparseable text starts a transition.
        page.post("{\"t\":\"nav\",\"url\":\"https://elsewhere.org/x\",\"dir\":\"forward\"}");
        page.post("{not json");
        assertTrue(transitions.isIdle());

        page.post("{\"t\":\"nav\",\"url\":\"https://app.example.com/next\",\"dir\":\"forward\"}");
        assertTrue(transitions.isWaiting());
    }

    @Test
    public void aPageThatIsNotActiveDrivesNoTransition() {
        MainActivity activity = AppHost.launch(null).get();
        WebView root = AppHost.root(activity);
        AppHost.show(root, "https://app.example.com/");
        AppHost.Page rootPage = new AppHost.Page(root);
        // The root page reports ready before the push.
        rootPage.post("{\"t\":\"ready\",\"rtl\":false}");

        // A link pushes a layer; the root is no longer the active page.
        assertTrue(AppHost.click(root, "https://app.example.com/next"));
        WebView top = AppHost.active(activity);
        AppHost.show(top, "https://app.example.com/next");
        PageTransitions transitions = AppHost.field(activity, "transitions");
        assertTrue(transitions.isIdle());

        // A nav from the root, which is no longer active, is ignored, while the same message from
        // the top page starts a transition.
        rootPage.post("{\"t\":\"nav\",\"url\":\"https://app.example.com/other\",\"dir\":\"forward\"}");
        assertTrue(transitions.isIdle());
        new AppHost.Page(top).post("{\"t\":\"nav\",\"url\":\"https://app.example.com/other\",\"dir\":\"forward\"}");
        assertTrue(transitions.isWaiting());
    }
}
