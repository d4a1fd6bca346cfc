/*
 * Starts the real MainActivity under Robolectric and runs its AisBridge against a local
 * AisStreamStub, which serves the lines of feed.jsonl. It checks the scripts that the bridge sends
 * to the page. A shadow WebView records every evaluateJavascript call in one static list, which
 * open() clears before each test. Each test calls start, update or stop on the bridge directly. It
 * then uses await to pump the main looper until an expected script appears, passing list indexes
 * along so that each later check only looks past an earlier match.
 */
package com.telromex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import aisstream.AisStreamStub;

/** The four jobs, from MainActivity's page bridge to the AISStream stand-in and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AisBridgeTest.RecordingWebView.class)
public class AisBridgeTest {
    /**
     * This is the only key the stub accepts, because serve() passes it in;
     * wrongKeyShowsErrorThenReconnects sends any other key to get the key error.
     */
    static final String KEY = "chave-teste";
    /**
     * One bounding box of two [lat, lon] corners; the tests expect MMSI 710000001 and 710000002
     * inside it and 710000003 outside it.
     */
    static final String SANTOS = "[[[-24.1,-46.5],[-23.8,-46.1]]]";
    /**
     * A second box, used only through update; the update test expects 710000003 to be pushed once
     * this box is sent.
     */
    static final String RIO = "[[[-23.1,-43.3],[-22.7,-43.0]]]";

    /** Keeps every script the page gets, and prints it. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static so the test can read it without reaching the shadow instance, and
         * copy-on-write so that await and toString can read it while scripts are being added.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println(script);
            scripts.add(script);
        }
    }

    final List<String> scripts = RecordingWebView.scripts;
    AisStreamStub stub;
    AisBridge bridge;

    @Before
    public void open() {
        scripts.clear();
        // setup() drives the activity through create, start and resume, so onCreate has already
        // built and loaded the WebView when the next line runs.
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is the content frame's only child because onCreate passes it straight to
        // setContentView.
        WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // This is the same object onCreate registered, so the tests call its Java methods directly
        // instead of going through page script.
        bridge = (AisBridge) shadowOf(web).getJavascriptInterface("AisBridge");
    }

    @After
    public void close() throws Exception {
        // The bridge is stopped before the server closes; stub is still null if a test failed
        // before creating it, as refusedConnectionIsTriedAgain can.
        bridge.stop();
        if (stub != null) stub.close();
    }

    AisStreamStub serve() throws Exception {
        return new AisStreamStub(KEY, Paths.get("src/test/resources/feed.jsonl"));
    }

    /** Runs the page's side until a script from index from on holds text; returns its index. */
    int await(String text, int from) throws Exception {
        // At most 200 rounds of 50 ms, about 10 s, before failing. Idling runs the tasks posted to
        // the main looper, so scripts posted there are recorded before the scan.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The scan starts at from, so a match seen earlier is skipped; for example, await(x,
            // 5) ignores scripts 0 to 4.
            for (int j = from; j < scripts.size(); j++) if (scripts.get(j).contains(text)) return j;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + text + " in " + scripts);
    }

    static JSONObject target(String push, String mmsi) throws Exception {
        // The slice runs from the first '[' up to, but not including, the last ')'; for
        // window.aisPush([{...}]) that gives [{...}].
        JSONArray a = new JSONArray(push.substring(push.indexOf('['), push.lastIndexOf(')')));
        // The field m is matched as a string, and null means the push does not contain that MMSI.
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("m").equals(mmsi)) return a.getJSONObject(i);
        return null;
    }

    @Test
    public void startPushesMergedTargetsOfTheArea() throws Exception {
        stub = serve();
        bridge.start(KEY, SANTOS);
        // The inner await finds conectando, and the outer await searches only from that index, so
        // conectado must come after it.
        await("window.aisStatus(\"conectado\")", await("window.aisStatus(\"conectando\")", 0));
        String push = scripts.get(await("window.aisPush([", 0));
        // A single object for 710000001 carries every key below, with n, t, d, cs and len sitting
        // next to la, lo, s, c, h and ns.
        JSONObject a = target(push, "710000001");
        assertEquals("NAVIO A", a.getString("n"));
        assertEquals(70, a.getInt("t"));
        assertEquals("SANTOS", a.getString("d"));
        assertEquals("PP1234", a.getString("cs"));
        assertEquals(120, a.getInt("len"));
        assertEquals(-23.98, a.getDouble("la"), 1e-9);
        assertEquals(-46.30, a.getDouble("lo"), 1e-9);
        assertEquals(12.5, a.getDouble("s"), 1e-9);
        assertEquals(90.5, a.getDouble("c"), 1e-9);
        assertEquals(88, a.getInt("h"));
        assertEquals(0, a.getInt("ns"));
        // A target can be pushed without h; in that case the key is absent rather than holding
        // null.
        assertFalse(target(push, "710000002").has("h"));
        // 710000003 lies outside SANTOS, so it must not appear in this push at all.
        assertEquals(null, target(push, "710000003"));
    }

    @Test
    public void updateBringsTargetsOfTheNewArea() throws Exception {
        stub = serve();
        bridge.start(KEY, SANTOS);
        int c = await("\"conectado\"", 0);
        bridge.update(RIO);
        // The search starts at c, so only scripts sent after conectado can satisfy this check.
        assertEquals(270, target(scripts.get(await("710000003", c)), "710000003").getInt("h"));
    }

    @Test
    public void stopEndsStatusAndPushes() throws Exception {
        stub = serve();
        bridge.start(KEY, SANTOS);
        await("\"conectado\"", 0);
        bridge.stop();
        // The looper is idled once before counting, so that anything already posted counts toward
        // n and is not mistaken for later output.
        shadowOf(Looper.getMainLooper()).idle();
        int n = scripts.size();
        // This wait is long enough for a task that is still scheduled to run and add a script.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(scripts.toString(), n, scripts.size());
        // The check covers the whole list from index 0, so no push may ever reach the page in this
        // test.
        assertFalse(scripts.toString().contains("aisPush"));
    }

    @Test
    public void wrongKeyShowsErrorThenReconnects() throws Exception {
        stub = serve();
        bridge.start("chave-errada", SANTOS);
        // The key error must be followed by a reconectando status.
        int r = await("\"reconectando: ", await("\"erro: Api Key Is Not Valid\"", 0));
        // The cycle must repeat after r: a second error, then another reconectando.
        await("\"reconectando: ", await("\"erro: ", r));
        // Each closed attempt closes its socket before the next one.
        for (int i = 0; i < 40 && stub.open() > 0; i++) Thread.sleep(50);
        assertEquals(0, stub.open());
    }

    @Test
    public void refusedConnectionIsTriedAgain() throws Exception {
        // No server is running yet, so the first attempt is refused; once the stub starts, a later
        // attempt must reach conectado.
        bridge.start(KEY, SANTOS);
        int r = await("\"reconectando: ", 0);
        stub = serve();
        await("\"conectado\"", r);
    }
}
