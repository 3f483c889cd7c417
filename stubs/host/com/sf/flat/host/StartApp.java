// Stand-in for the Android device that runs the app: Robolectric hosts MainActivity through its real
// lifecycle, the way Android starts a launcher activity. It creates no project class of its own.
package com.sf.flat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ga.flat.LoadingView;
import com.sf.flat.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static final int DA_PORT = 9500;
    public static final String DA_DATA = "stubs/das-data.json";

    /**
     * Creates, starts and resumes MainActivity, answers its permission request as a user tapping
     * "allow" would, and lets the main looper run for the given time.
     */
    public static ActivityController<MainActivity> start(Duration run) {
        newProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Every requested permission is granted here; on a device the user may refuse, and the
            // result array would then hold PERMISSION_DENIED entries.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // the permission dialog is answered
            shadowOf(activity).clearNextStartedActivities();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        idle(run);
        return controller;
    }

    public static MainActivity launch(Duration run) {
        return start(run).get();
    }

    /**
     * A start is a new app process: FileProvider's per-process cache of folder roots begins empty
     * (Robolectric keeps class statics from one run to the next, with another data folder).
     */
    private static void newProcess() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle(Duration run) {
        shadowOf(Looper.getMainLooper()).idleFor(run);
    }

    /**
     * Runs the main looper's due work while other threads (network, downloads) get on, until done
     * holds or 15 seconds have passed; answers done.
     */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Looks up the first view of the given class in the activity's window.
     */
    public static <T extends View> T find(Activity activity, Class<T> cls) {
        return find(activity.getWindow().getDecorView(), cls);
    }

    public static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(Duration.ofSeconds(3));
        LoadingView loading = find(activity, LoadingView.class);
        WebView web = find(activity, WebView.class);
        System.out.println("loading view: " + (loading == null ? "gone" : loading.appPercent + "%"));
        System.out.println("web view: " + (web == null ? "none" : web.getClass().getName()
                + " loaded " + shadowOf(web).getLastLoadedUrl()));
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    public static void main(String[] args) throws Exception {
        DaServer server = DaServer.start(DA_PORT, DA_DATA);
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
