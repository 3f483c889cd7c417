/*
 * Exercises the DAManager singleton on a fully set-up MainActivity for the four aids in AIDS. The
 * tests cover init, preload and its reply data, bid values, play, tap and the two close calls,
 * turning networks on and off, pre-initialising several aids at once, and a saved splash list
 * played at the next start. Rec logs each callback as a short string so tests compare exact order,
 * such as start, click, close2. find walks the view tree depth first, and a TextView only matches
 * if its text is AD, which is how a playing ad is located.
 */
package com.sf.flat.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ga.flat.LoadingView;
import com.sf.flat.MainActivity;
import com.sf.flat.support.utils.XFramework;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DAManagerTest {
    /**
     * Used by every test. fourNetworksInitLoadPlayClose pairs these by index with types 2, 4, 10
     * and 6.
     */
    private static final int[] AIDS = {1, 4, 12, 13};
    private MainActivity act;

    /**
     * Appends events in order. onClose adds its result code, so in these tests close2 marks a tap,
     * close3 a forced close, and close4 a play with nothing loaded.
     */
    private static class Rec extends DABaseData.DaBaseCallback {
        final List<String> ev = new ArrayList<>();
        JSONObject msg;

        @Override
        public void onLoadSuccess(JSONObject daMsg, JSONObject backParam) {
            msg = daMsg;
            ev.add("ok");
        }

        @Override
        public void onLoadFail(String errMsg, JSONObject backParam) {
            ev.add("fail");
        }

        @Override
        public void onStartPlay() {
            ev.add("start");
        }

        @Override
        public void onClick() {
            ev.add("click");
        }

        @Override
        public void onClose(int result, String retMsg, JSONObject backParam) {
            ev.add("close" + result);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DAManager start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS_STORAGE);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        DAManager m = DAManager.getInstance();
        m.onRestartFinish(); // the manager is a singleton; no restart left over from another test
        return m;
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // Views of other classes match on type alone, while a TextView must also read exactly AD,
        // so other labels in the layout are skipped.
        if (cls.isInstance(v) && (!(v instanceof TextView) || "AD".contentEquals(((TextView) v).getText()))) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Types 2, 4 and 10 map to the banner, splash and express containers; any other type, such as
     * 6, gives null.
     */
    private ViewGroup containerOf(int type) {
        return type == 2 ? act.getBannerContainer() : type == 4 ? act.getSplashContainer()
                : type == 10 ? act.getExpressContainer() : null;
    }

    /**
     * Preloads with a throwaway Rec, then plays with a fresh one so its log holds only play-time
     * events. After play, the slot no longer counts as preloaded.
     */
    private Rec playLoaded(DAManager m, int aid, int type, String code) {
        m.preload(aid, type, code, new Rec(), null, 1, null, null);
        Rec r = new Rec();
        m.play(aid, type, code, r, null, 0, 0, false, 0);
        idle();
        assertEquals(Arrays.asList("start"), r.ev);
        assertFalse(m.isPreload(aid, type, code));
        return r;
    }

    @Test
    public void fourNetworksInitLoadPlayClose() throws Exception {
        DAManager m = start();
        int[] types = {2, 4, 10, 6};
        for (int i = 0; i < AIDS.length; i++) {
            int aid = AIDS[i];
            int type = types[i];
            String code = "code" + aid;
            boolean[] ok = {false};
            // ok is an array so the lambda can set it; the flag is checked only after the looper
            // has idled.
            m.doInit(act, aid, () -> ok[0] = true);
            idle();
            assertTrue(ok[0]);
            assertTrue(m.hasInited(aid));
            assertNotNull(m.getVer(aid));

            Rec pre = new Rec();
            // 70 + aid and bt + aid come back as S and bt inside the Si object of the success
            // message.
            m.preload(aid, type, code, pre, null, 70 + aid, null, "bt" + aid);
            idle();
            assertEquals(Arrays.asList("ok"), pre.ev);
            assertTrue(m.isPreload(aid, type, code));
            JSONObject si = pre.msg.getJSONObject("Si");
            assertEquals(70 + aid, si.getLong("S"));
            assertEquals("bt" + aid, si.getString("bt"));
            m.setBidEcpm(aid, type, code, 100 + aid);
            assertEquals(100 + aid, m.getBidEcpm(aid, type, code));
            // dropPreload empties the slot, so each later play first preloads again through
            // playLoaded.
            m.dropPreload(aid, type, code);
            assertFalse(m.isPreload(aid, type, code));

            // play, tap: onClick then onClose(2)
            Rec r = playLoaded(m, aid, type, code);
            TextView ad = find(act.getWindow().getDecorView(), TextView.class);
            assertNotNull(ad);
            ViewGroup box = containerOf(type);
            // For typed ads the view is expected directly inside its container, which is itself
            // attached. For type 6 the view only has to be outside the splash and banner
            // containers.
            if (box != null) {
                assertSame(box, ad.getParent());
                assertNotNull(box.getParent());
            } else {
                assertTrue(ad.getParent() != act.getSplashContainer() && ad.getParent() != act.getBannerContainer());
            }
            assertTrue(ad.performClick());
            idle();
            assertEquals(Arrays.asList("start", "click", "close2"), r.ev);
            assertNull(ad.getParent());

            r = playLoaded(m, aid, type, code);
            // closePlay2 with the slot's key and the argument-free closePlay both end the play
            // with result 3.
            m.closePlay2(aid, type, code);
            idle();
            assertEquals(Arrays.asList("start", "close3"), r.ev);
            r = playLoaded(m, aid, type, code);
            m.closePlay();
            idle();
            assertEquals(Arrays.asList("start", "close3"), r.ev);
            assertNull(find(act.getWindow().getDecorView(), TextView.class));

            // not loaded
            r = new Rec();
            // The slot was consumed and not preloaded again, so play reports close4 alone, without
            // start.
            m.play(aid, type, code, r, null, 0, 0, false, 0);
            idle();
            assertEquals(Arrays.asList("close4"), r.ev);
            // empty code fails to load
            Rec bad = new Rec();
            m.preload(aid, type, "", bad, null, 0, null, null);
            idle();
            assertEquals(Arrays.asList("fail"), bad.ev);
        }
        Rec r = new Rec();
        // aid 99 is not among the four, and play on it also answers close4.
        m.play(99, 2, "x", r, null, 0, 0, false, 0);
        idle();
        assertEquals(Arrays.asList("close4"), r.ev);
    }

    @Test
    public void enSwitchesChangeList() throws Exception {
        DAManager m = start();
        // Turning off the first two switches leaves aids 4 and 13, and turning off the other two
        // leaves an empty list. Turning all back on restores all four aids.
        m.enCSJ(false);
        m.enSigmob(false);
        assertEquals("[4,13]", sorted(m.getList()));
        m.enKuaiShou(false);
        m.enTencent(false);
        assertEquals("[]", m.getList());
        m.enCSJ(true);
        m.enSigmob(true);
        m.enKuaiShou(true);
        m.enTencent(true);
        assertEquals("[1,4,12,13]", sorted(m.getList()));
        // Only checks that bindActivity runs after the switches were toggled without throwing.
        m.bindActivity(act, act);
    }

    /**
     * Parses the JSON array, sorts its ints and prints them without spaces, so [13,4] becomes
     * [4,13] and comparisons ignore the order getList uses.
     */
    private static String sorted(String list) throws Exception {
        JSONArray a = new JSONArray(list);
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getInt(i));
        }
        l.sort(null);
        return l.toString().replace(" ", "");
    }

    @Test
    public void preInitRunsOnOkOnceAllInited() throws Exception {
        DAManager m = start();
        m.enCSJ(true); // fresh, not inited delegates
        m.enSigmob(true);
        m.enKuaiShou(true);
        m.enTencent(true);
        m.bindActivity(act, act);
        // The list includes aid 99, which is not one of the four; the callback is still expected
        // once the four have inited.
        JSONArray data = new JSONArray("[{\"aid\":1},{\"aid\":4},{\"aid\":99},{\"aid\":12},{\"aid\":13}]");
        int[] n = {0};
        // The first call does not run the callback synchronously; it runs once after idle. A
        // second call, with everything inited, runs it at once, taking n to 2.
        m.preInitSDK(act, data, () -> n[0]++);
        assertEquals(0, n[0]);
        idle();
        assertEquals(1, n[0]);
        for (int aid : AIDS) {
            assertTrue(m.hasInited(aid));
        }
        m.preInitSDK(act, data, () -> n[0]++);
        assertEquals(2, n[0]);
    }

    @Test
    public void savedSplashListPlaysAtNextStart() throws Exception {
        // Written before start so MainActivity reads the list at launch; start is then expected to
        // clear the key.
        XFramework.setJSData("cmd.da.nextSplash2",
                "[{\"aid\":99,\"cid\":4,\"code\":\"sp0\"},{\"aid\":1,\"cid\":5,\"code\":\"\"},"
                        + "{\"aid\":12,\"cid\":6,\"code\":\"sp1\"}]");
        start();
        assertNull(XFramework.getJSData("cmd.da.nextSplash2", null));
        LoadingView loading = find(act.getWindow().getDecorView(), LoadingView.class);
        assertNotNull(loading);
        TextView ad = find(act.getSplashContainer(), TextView.class);
        assertNotNull(ad);
        assertEquals("Sigmob AD", ad.getContentDescription()); // the unknown network and the empty code were skipped
        assertNotNull(act.getSplashContainer().getParent());
        // While the splash ad shows, the LoadingView is hidden; tapping the ad detaches it and
        // shows the LoadingView again.
        assertEquals(View.INVISIBLE, loading.getVisibility());
        ad.performClick();
        idle();
        assertNull(ad.getParent());
        assertEquals(View.VISIBLE, loading.getVisibility());
    }
}
