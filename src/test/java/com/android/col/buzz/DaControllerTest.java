/*
 * Robolectric tests of DaController, the controller behind the page's ad calls. The end-to-end
 * test starts the local DA server on the shared data file and launches the activity. It then
 * drives init, preload, play, a banner, an express ad, a second init and idl through
 * JavaScriptSupport, checking the page callbacks and the requests the server recorded. The other
 * tests build a controller directly from the same file and check candidate order and picking,
 * config replacement, preload queues, and config persistence. page and waitFor pump the main
 * looper until a callback or condition shows up.
 */
package com.android.col.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.col.buzz.DaController.Candidate;
import com.android.col.buzz.DaController.PreloadEntry;
import com.sf.flat.JavaScriptSupport;
import com.sf.flat.MainActivity;
import com.sf.flat.da.DAManager;
import com.sf.flat.host.DaServer;
import com.sf.flat.host.StartApp;
import com.sf.flat.support.utils.XFramework;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaControllerTest {
    /**
     * Set only by the end-to-end test; sent and page read them, so those two helpers work only
     * inside that test.
     */
    private DaServer das;
    private WebView web;

    // ---- the page's job, against the DA server stand-in and the ad network stand-ins

    @Test
    public void pageDrivesInitPreloadPlayBidAndIdl() throws Exception {
        // The server answers from StartApp.DA_DATA, the same file the rule tests parse; the
        // finally block stops it even when an assertion fails.
        das = DaServer.start(StartApp.DA_PORT, StartApp.DA_DATA);
        try {
            DaController.instance = new DaController(); // the page's controller, fresh for this test
            MainActivity act = StartApp.launch(Duration.ofSeconds(1));
            DAManager.getInstance().onRestartFinish();
            web = (WebView) act.mWebView;
            DaController dc = DaController.instance;
            JavaScriptSupport js = JavaScriptSupport.get();

            js.setProperty("game.fps", "60");
            // A play before daInit is answered at once with s = -1.
            js.daPlay(1, 1, 0, "{}", "cb0");
            assertEquals(-1, page("cb0", "s", -1).getInt("s"));

            js.daInit(1, "cbInit");
            assertEquals("ok", page("cbInit", "r", "ok").getString("r"));
            assertTrue(dc.initOk);
            // Init sends exactly one a/i/ request. It stores the config under prop.da.config.v2
            // with version t1 and the session under prop.da.session as sid1, and it starts curBid
            // at 100.
            assertEquals(1, sent("a/i/").size());
            assertTrue(XFramework.getJSData("prop.da.config.v2", "").contains("\"ver\":\"t1\""));
            assertEquals("sid1", XFramework.getJSData("prop.da.session", null));
            assertEquals(100.0, dc.config.curBid, 0); // c0's base

            js.daPreload(1, 0);
            // Preloading position 1 loads one ad and sends one a/l/ request, whose T names c101,
            // the position's first code.
            waitFor(() -> dc.countValidPreload(1) == 1 && sent("a/l/").size() == 1);
            assertTrue(sent("a/l/").get(0).contains("\"T\":\"c101\""));

            // cb1 shows the preloaded ad; a second play while it is on screen is refused at once
            // with s = 8 and v = busy, and cb1 stays pending.
            js.daPlay(1, 1, 0, "{}", "cb1");
            waitFor(() -> ad(act.getWindow().getDecorView()) != null);
            js.daPlay(1, 1, 0, "{}", "cb2");
            JSONObject busy = page("cb2", "s", 8);
            assertEquals("busy", busy.getString("v"));
            // substring(5) cuts the five characters "a/b/ " that sent keeps in front of the JSON.
            // The begin request names c101 with f = 1.
            JSONObject begin = new JSONObject(sent("a/b/").get(0).substring(5));
            assertEquals("c101", begin.getString("pak"));
            assertEquals(1, begin.getInt("f")); // the loaded ad is played, not loaded again
            // Clicking the placeholder closes the ad: cb1 gets s = 2, a show id p and c = 1, and
            // the a/e/ end request repeats that p with s = 2.
            assertTrue(ad(act.getWindow().getDecorView()).performClick());
            JSONObject played = page("cb1", "s", 2);
            assertNull(ad(act.getWindow().getDecorView()));
            long showId = played.getLong("p");
            assertTrue(showId > 1000);
            assertEquals(1, played.getInt("c"));
            JSONObject end = new JSONObject(sent("a/e/").get(0).substring(5));
            assertEquals(showId, end.getLong("p"));
            assertEquals(2, end.getInt("s"));

            // pos 6: banner by playBa; the sigm server-bid code 602 wins at the request's floor
            js.daPlay(1, 6, 0, "{}", "cb6");
            waitFor(() -> ad(act.getBannerContainer()) != null);
            // substring(10) cuts "a/sigm/b/ ", which is ten characters. The bid names code 602,
            // and the s12 price record for position 6 then holds 80 as prevE.
            JSONObject bid = new JSONObject(sent("a/sigm/b/").get(0).substring(10));
            assertEquals("c602", bid.getString("ak"));
            assertEquals(80.0, dc.bidConfig.s12.prices.get(6).prevE, 0);
            // The a/sigm/w/ notice arrives later than the bid, so it is waited for rather than
            // read at once; it must carry r = 0.
            waitFor(() -> sent("a/sigm/w/").size() >= 1);
            assertTrue(sent("a/sigm/w/").get(0).contains("\"r\":0"));
            ad(act.getBannerContainer()).performClick();
            page("cb6", "s", 2);

            // pos 8: express at the page's x/y; the tenc server-bid code 801 gets the table's price
            js.daPreload(8, 1.0); // sets the scale and preloads the position's bid code
            waitFor(() -> dc.countValidPreload(8) == 1);
            // The x and y from the play's JSON end up as code 801's params, 10 and 20. The express
            // ad answers cb8 twice: first s = 9 for the show, then s = 2 with at = 10 after the
            // click.
            js.daPlay(1, 8, 0, "{\"x\":10,\"y\":20}", "cb8");
            page("cb8", "s", 9); // an express ad reports its show
            assertNotNull(ad(act.getExpressContainer()));
            // The s4 price record for position 8 holds 300 as prevE, while the tenc bid request
            // itself carried a floor of 10.
            assertEquals(300.0, dc.bidConfig.s4.prices.get(8).prevE, 0);
            assertTrue(sent("a/tenc/b/").get(0).contains("\"bidfloor\":10")); // the request carries its floor
            assertEquals(10, dc.getCodeInfo(801).params.getInt("x"));
            assertEquals(20, dc.getCodeInfo(801).params.getInt("y"));
            waitFor(() -> sent("a/tenc/w/").size() >= 1);
            assertTrue(sent("a/tenc/w/").get(0).contains("\"r\":0"));
            ad(act.getExpressContainer()).performClick();
            assertEquals(10, page("cb8", "s", 2).getInt("at"));

            js.daInit(1, "cbInit2"); // a second init reply brings the same config again
            page("cbInit2", "r", "ok");
            // With the same version t1 applied again, position 1 still lists exactly 101, 102,
            // 103.
            assertEquals("[101, 102, 103]", dc.posConfigs.get(1).codeIds.toString());

            // daIdl forwards the page's JSON as l on an idl/ request and answers with r = ok and a
            // config c whose gap is 60.
            js.daIdl("{\"k\":1}", "cbIdl");
            JSONObject idl = page("cbIdl", "r", "ok");
            assertEquals(60, idl.getJSONObject("c").getInt("gap"));
            assertTrue(sent("idl/").get(0).contains("\"l\":{\"k\":1}"));
        } finally {
            das.stop();
        }
    }

    // ---- rules, on a controller of its own holding the data file's config

    @Test
    public void candidateOrderAndWeights() throws Exception {
        DaController c = controller();
        ArrayList<Candidate> list = c.getCandidates(0, 1, 0, 0.0);
        // Position 1 yields its codes in config order. Code 101 keeps order 1; the codes after it
        // with order 0 become 999999, so the unweighted pick returns 101.
        assertEquals("[101, 102, 103]", cids(list));
        assertEquals(1, list.get(0).order);
        assertEquals(999999, list.get(1).order); // after an ordered code, order 0 means "by weight"
        assertEquals(999999, list.get(2).order);
        assertEquals(101, c.pickCandidate(list, false).code.cid);
        c.config.policyMap.get(13).weight = 0; // aid 4 has all the weight
        // Each of 20 picks must return 103 once policy 13's weight is 0, so a single lucky draw
        // cannot pass the test.
        for (int i = 0; i < 20; i++) {
            assertEquals(103, c.pickCandidate(new ArrayList<>(list), false).code.cid);
        }
        c.config.policyMap.get(13).mode = 3; // under its cap, a "1" policy is taken first when picking
        // With mode 3 on policy 13, the pick changes only when the second argument is true (102);
        // with false it is still 103.
        assertEquals(102, c.pickCandidate(new ArrayList<>(list), true).code.cid);
        assertEquals(103, c.pickCandidate(new ArrayList<>(list), false).code.cid);

        // a bid position orders by price: the c0 base admits e <= 100, bid codes come in at 500
        assertEquals("[302, 301]", cids(c.collectCandidates(0, 3, 0)));
        assertEquals(500.0, c.collectCandidates(0, 3, 0).get(0).price, 0);
    }

    @Test
    public void skipGroupAtTheEndOfTheOrderedCodes() throws Exception {
        DaController c = controller();
        c.posConfigs.get(1).codeOrders.set(1, 2); // all three codes ordered
        c.posConfigs.get(1).codeOrders.set(2, 3);
        c.skipGroupSize = 3; // pick one of each three, whatever is left of them at the end
        // Twenty rounds, each of which must return at least one candidate, even when the last
        // group of three is cut short.
        for (int i = 0; i < 20; i++) {
            assertFalse(c.collectCandidates(0, 1, 0).isEmpty());
        }
    }

    @Test
    public void newConfigVersionReplacesPositionsAndCodes() throws Exception {
        JSONObject cfg = data().getJSONObject("cfg");
        DaController c = controller();
        cfg.put("v", "t2");
        cfg.getJSONArray("pl").remove(5); // pos 8 and its code 801 are gone
        cfg.getJSONArray("cl").remove(9);
        // The config goes from 6 positions and 10 codes to 5 and 9. The new version replaces the
        // lists, so 801 disappears while position 1 keeps 101, 102, 103.
        c.applyConfig(cfg);
        assertEquals(5, c.config.posList.size());
        assertEquals(9, c.config.codes.size());
        assertNull(c.getCodeInfo(801));
        assertEquals("[101, 102, 103]", c.posConfigs.get(1).codeIds.toString());
    }

    @Test
    public void policyWithoutItsLimitBlockLimitsNothing() throws Exception {
        JSONObject data = data();
        data.getJSONObject("cfg").getJSONArray("pyl").getJSONObject(0).remove("sc"); // aid 1
        DaController c = controller(data);
        // Without sc, aid 1's code 101 is still picked first. After a save and a load, the policy
        // still has a limit object, with gapSec 0.
        assertEquals(101, c.pickCandidate(c.getCandidates(0, 1, 0, 0.0), false).code.cid);
        c.saveConfig();
        assertEquals(0, c.loadConfig().policyMap.get(1).limit.gapSec);
    }

    @Test
    public void preloadQueueLimitsAndExpiry() throws Exception {
        DaController c = controller();
        Candidate a = candidate(c, 101, 0);
        assertTrue(c.canPreload(1));
        // A running load counts against the limit of 1 even though no ad is ready yet.
        // markPreloadOk adds the ready ad, and decreasePreloadCount ends the running count.
        c.recordPreloadStart(1, a, 7);
        assertFalse(c.canPreload(1)); // one load running
        assertEquals(0, c.countValidPreload(1));
        c.markPreloadOk(1, a, System.currentTimeMillis(), 7);
        c.decreasePreloadCount(1);
        assertEquals(1, c.countValidPreload(1));
        assertFalse(c.canPreload(1)); // the queue is full at its limit of 1
        c.preloadLimits.put(1, 2);
        assertTrue(c.canPreload(1));

        // The two readyTime values sit one second either side of the expiry: 3599 s old stays,
        // 3601 s old is dropped.
        c.preloadQueues.get(1).get(0).readyTime = System.currentTimeMillis() - 3599 * 1000L;
        c.dropExpiredPreload(1);
        assertEquals(1, c.countValidPreload(1));
        c.preloadQueues.get(1).get(0).readyTime = System.currentTimeMillis() - 3601 * 1000L;
        c.dropExpiredPreload(1); // aid 1's sc.b: 3600 s
        assertEquals(0, c.countValidPreload(1));

        // over the limit at a bid position the cheapest loaded ad goes
        c.markPreloadOk(4, candidate(c, 401, 100), System.currentTimeMillis(), 1);
        c.markPreloadOk(4, candidate(c, 301, 300), System.currentTimeMillis(), 2);
        c.dropExpiredPreload(4); // an ad put in the queue when loaded keeps its load time
        assertEquals(2, c.countValidPreload(4));
        assertEquals(100.0, c.priceOf(4, 0), 0);
        PreloadEntry drop = c.dropExcessPreload(4);
        assertEquals(401, drop.candidate.code.cid);
        assertNull(c.dropExcessPreload(4));
        assertEquals(301, c.peekPreload(4).candidate.code.cid);
    }

    @Test
    public void configSaveLoadRoundTrip() throws Exception {
        DaController c = controller();
        // A per-position curBid of 110 and policy 4's count of 5 must survive saveConfig and
        // loadConfig, together with the version, codes, positions, weight and expiry.
        c.config.curBids.put(6, 110.0);
        c.config.policyMap.get(4).count = 5;
        c.saveConfig();
        DaController.DaConfig back = c.loadConfig();
        assertEquals("t1", back.version);
        assertEquals(c.config.codes.size(), back.codes.size());
        assertEquals(c.config.codes.get(8).toString(), back.codes.get(8).toString());
        assertEquals(6, back.posList.size());
        assertEquals("[101, 102, 103]", back.posList.get(0).codeIds.toString());
        assertEquals(5, back.policyMap.get(4).count);
        assertEquals(3, back.policyMap.get(4).weight);
        assertEquals(3600, back.policyMap.get(4).limit.expireSec);
        assertEquals(110.0, back.curBids.get(6), 0);
        assertEquals(c.config.curBid, back.curBid, 0);
    }

    // ---- helpers

    private static JSONObject data() throws Exception {
        // Parsed afresh on each call, so a test can edit its copy without touching another test's.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(StartApp.DA_DATA)), StandardCharsets.UTF_8));
    }

    private static DaController controller() throws Exception {
        return controller(data());
    }

    /**
     * Builds a controller without the activity. It gets the SDK manager, empty config objects, bid
     * and threshold configs from c4.bid and c0, and a minimum of 1, a limit of 1 and a count of 0
     * for positions 0 to 13; cfg is applied last.
     */
    private static DaController controller(JSONObject data) throws Exception {
        DaController c = new DaController();
        c.sdkManager = DAManager.getInstance();
        c.config = new DaController.DaConfig();
        c.cdsConfig = new DaController.CdsConfig();
        c.bidConfig = DaController.BidConfig.parse(data.getJSONObject("c4").getJSONObject("bid"));
        c.thresholdConfig = DaController.ThresholdConfig.parse(data.getJSONObject("c0"));
        for (int i = 0; i < 14; i++) {
            c.preloadMinCounts.put(i, 1);
            c.preloadLimits.put(i, 1);
            c.preloadCounts.put(i, 0);
        }
        c.applyConfig(data.getJSONObject("cfg"));
        return c;
    }

    /**
     * A candidate for a code id at a given price, used to fill preload queues directly.
     */
    private static Candidate candidate(DaController c, int cid, double price) {
        Candidate can = new Candidate();
        can.code = c.getCodeInfo(cid);
        can.price = price;
        return can;
    }

    /**
     * Code ids in list order, as text such as [101, 102, 103].
     */
    private static String cids(ArrayList<Candidate> list) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Candidate can : list) {
            ids.add(can.code.cid);
        }
        return ids.toString();
    }

    // the requests that reached the server on a path, as their JSON text after "path "
    private ArrayList<String> sent(String path) {
        ArrayList<String> list = new ArrayList<>();
        // Reads the list under its own lock, so it does not read in the middle of any change made
        // while that lock is held.
        synchronized (das.requests) {
            for (String r : das.requests) {
                // The trailing space makes the path match exactly: "a/ " cannot match "a/b/ …",
                // which a bare "a/" would.
                if (r.startsWith(path + " ")) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    // the placeholder ad ("AD") under a view, or null
    private static TextView ad(View v) {
        // Depth-first search, so when several ads are present, the first in child order is
        // returned.
        if (v instanceof TextView && "AD".contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = ad(((ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    // waits for the page callback cb to be run with key = value, and answers its argument
    private JSONObject page(String cb, String key, Object value) throws Exception {
        // The callback arrives as a javascript: URL load. The JSON argument is the text between
        // the opening parenthesis and the final character.
        String prefix = "javascript:" + cb + "(";
        JSONObject[] got = {null};
        waitFor(() -> {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url == null || !url.startsWith(prefix)) {
                return false;
            }
            try {
                JSONObject json = new JSONObject(url.substring(prefix.length(), url.length() - 1));
                got[0] = json;
                // A call whose key has another value keeps the wait going; got holds the last JSON
                // parsed, which on success is the matching one.
                return String.valueOf(value).equals(json.optString(key));
            } catch (Exception e) {
                return false;
            }
        });
        return got[0];
    }

    // runs the main looper (network replies arrive on it) until the condition holds
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // idleUntil returning false means the wait ran out, so a hang becomes a failed assertion.
        assertTrue("timed out", StartApp.idleUntil(done));
    }
}
