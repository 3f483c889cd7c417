/*
 * Starts DaServer on StartApp.DA_PORT with StartApp.DA_DATA, launches the app, and checks the
 * requests DAManager sends and what it takes from the replies. The server is stopped in finally,
 * so a failed assertion does not leave the port bound.
 */
package com.sf.flat.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sf.flat.host.DaServer;
import com.sf.flat.host.StartApp;
import com.sf.flat.sj.SystemJSDelegate;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaWireTest {
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", StartApp.idleUntil(done));
    }

    /**
     * Entries are stored as path, a space, then JSON, so the prefix includes the space and a
     * longer path that starts with the same text does not match.
     */
    private static JSONObject request(DaServer das, String path) throws Exception {
        for (String r : das.requests) {
            if (r.startsWith(path + " ")) {
                return new JSONObject(r.substring(path.length() + 1));
            }
        }
        return null;
    }

    @Test
    public void reportsReachTheDaServerInTheFb1WireFormatAndItsAnswerComesBack() throws Exception {
        DaServer das = DaServer.start(StartApp.DA_PORT, StartApp.DA_DATA);
        try {
            StartApp.launch(Duration.ofSeconds(1));
            // Set before preInit so the init request carries s-1 as sid.
            SystemJSDelegate.setProperty("game.fps", "60");
            SystemJSDelegate.setProperty("prop.da.session", "s-1");
            DAManager da = DAManager.getInstance();

            da.preInit();
            // preInit is expected to send a single request, to a/i0/.
            waitFor(() -> das.requests.size() == 1);
            JSONObject init = request(das, "a/i0/");
            assertEquals("s-1", init.getString("sid"));
            assertEquals("com.sf.flat", init.getString("pg"));
            assertEquals(da.getList(), init.getJSONArray("al").toString());
            String pt = null;
            // Polls getPrePT up to 100 times, 20 ms apart, about two seconds, because the token
            // from the reply arrives asynchronously rather than through the idle loop.
            for (int i = 0; i < 100 && pt == null; i++) {
                Thread.sleep(20);
                pt = da.getPrePT();
            }
            assertNotNull(pt);

            da.onEvent(77, 3, "x");
            da.onSplash(1, 11, "c11", 4, "no fill", 0, 0, 120);
            // onEvent and onSplash each add one request, bringing the count to three.
            waitFor(() -> das.requests.size() == 3);
            assertEquals("x", request(das, "a/ue/").getJSONArray("e").getJSONObject(0).getString("d"));
            JSONObject splash = request(das, "a/b/");
            assertEquals("c11", splash.getString("pak"));
            // The third argument of onSplash, c11, comes back as pak, and the fourth, 4, as s
            // inside ed.
            assertEquals(4, splash.getJSONObject("ed").getInt("s"));
        } finally {
            das.stop();
        }
    }
}
