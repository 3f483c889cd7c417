/*
 * Runs the app under Robolectric against a local HTTP server and checks three update requests
 * passed to JavaScriptSupport.update. In the first, a home zip is downloaded with progress and
 * then loaded. In the second, a missing zip leads to a retry dialog whose button downloads it
 * again. In the third, an apk download opens the installer and, after a pause and resume, runs
 * again. The server is built before each test and stopped after it, and its hits map counts
 * requests per path so a test can wait for a repeat download.
 */
package com.sf.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.ga.flat.LoadingView;
import com.sf.flat.host.StartApp;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeUpdateTest {
    private HttpServer server;
    /**
     * Request count per URL path. It is written on the server's handler thread and read by the
     * test thread, hence the concurrent map.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Server root with a trailing slash, so tests append file names such as home.zip.
     */
    private String base;

    @Before
    public void serve() throws Exception {
        // A one-entry zip holding index.html, built in memory. Leaving the try closes the
        // ZipOutputStream, which finishes the archive before any request reads it.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            zos.putNextEntry(new ZipEntry("index.html"));
            zos.write("<html>new home</html>".getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 lets the OS choose a free port; the chosen one is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            // Only /home.zip and /app.apk have bodies, the apk being 64 zero bytes. Any other
            // path, such as /gone.zip, gets a 404 with no body, which is how the retry test makes
            // its download fail.
            byte[] body = path.equals("/home.zip") ? zip.toByteArray() : path.equals("/app.apk") ? new byte[64] : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails the test if StartApp.idleUntil gives up before the condition holds.
        assertTrue("timed out", StartApp.idleUntil(done));
    }

    @Test
    public void homeUpdateDownloadsWithProgressThenLoadsTheNewHome() throws Exception {
        // long enough for the loading view's own progress to finish, so that only the download moves it
        MainActivity activity = StartApp.launch(Duration.ofSeconds(10));
        JavaScriptSupport.get().update("[1,\"" + base + "home.zip\",\"2.0.1\",0,0]");
        XWebView web = StartApp.find(activity, XWebView.class);
        // Waits on the URL suffix only; the next assertion checks the full file URL under
        // XGPathHelper.getHomeDir().
        waitFor(() -> shadowOf(web).getLastLoadedUrl().endsWith("/home/index.html"));

        assertEquals("file://" + XGPathHelper.getHomeDir() + "/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("2.0.1", JavaScriptSupport.get().getProperty("gc_ver"));
        TextView percent = StartApp.find(StartApp.find(activity, LoadingView.class), TextView.class);
        assertEquals("正在下载更新 100%", percent.getText().toString());
    }

    @Test
    public void failedMandatoryUpdateAsksToRetryAndDownloadsAgain() throws Exception {
        StartApp.launch(Duration.ofSeconds(1));
        JavaScriptSupport.get().update("[1,\"" + base + "gone.zip\",\"3\",1,0]");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second request for /gone.zip shows that the positive button started the download
        // again.
        waitFor(() -> hits.getOrDefault("/gone.zip", 0) == 2);
    }

    @Test
    public void forcedApkUpdateStartsTheInstallerAndAsksAgainWhileNotInstalled() throws Exception {
        ActivityController<MainActivity> controller = StartApp.start(Duration.ofSeconds(1));
        MainActivity activity = controller.get();
        JavaScriptSupport.get().update("[2,\"" + base + "app.apk\",\"\",1,0,99]");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent, so the later peek succeeds only if another
        // activity start follows.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(install.getData());

        // After pause and resume, the test expects the apk to be requested a second time and the
        // installer to be started again.
        controller.pause().resume();
        waitFor(() -> hits.getOrDefault("/app.apk", 0) == 2 && shadowOf(activity).peekNextStartedActivity() != null);
    }
}
