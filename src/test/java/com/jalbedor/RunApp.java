/*
 * Boots the app under Robolectric from its launcher intent, or from the activity named by
 * run.activity. It then follows the chain of activities that finish themselves and start another.
 * The local backend server is started first, and its URL is published in backend.url before any
 * activity starts. The last activity left open is dumped as an indented view tree and drawn to
 * screen-1.png. With run.click, one view is clicked and the showing dialog, or else the activity,
 * is written as screen-2.
 */
package com.jalbedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * Starts the app as its host would: the launcher activity of the merged manifest, then each activity it
 * starts, with the backend stand-in on 127.0.0.1. Prints the view tree and writes a PNG to target/run/.
 *
 *   mvn -q test -Dtest=RunApp                        (excluded from a plain 'mvn test')
 *   mvn -q test -Dtest=RunApp -Drun.click=rb_my      (also clicks a view by its id name)
 *   mvn -q test -Dtest=RunApp -Drun.activity=com.syritec.qianyi.activity.WiFiDirectActivity   (a named activity)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        BackendServer server = BackendServer.start();
        System.setProperty("backend.url", server.url());
        // Sends WiFi-direct broadcasts to a loopback broadcast address, so they stay on this
        // machine.
        System.setProperty("wifidirect.broadcast.address", "127.255.255.255");
        // a device has an Android id; Robolectric's has none until one is set
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Resolves the MAIN/LAUNCHER activity of the merged manifest.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        String named = System.getProperty("run.activity");
        if (named != null && !named.isEmpty()) {
            // the host starts a named activity by intent
            intent = new Intent().setClassName(pkg, named);
        }
        Activity activity = null;
        // Each activity is set up and its looper work drained. If it finished, the activity it
        // started is launched next. If it stays open, or finished without starting one, the chain
        // ends there.
        while (intent != null) {
            System.out.println("== starting " + intent.getComponent().flattenToShortString());
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        show(activity.getWindow().getDecorView(), "screen-1");

        String click = System.getProperty("run.click");
        if (click != null && !click.isEmpty()) {
            System.out.println("== click @id/" + click);
            // getIdentifier returns 0 for an unknown id name; findViewById then gives null and
            // performClick throws.
            activity.findViewById(activity.getResources().getIdentifier(click, "id", pkg)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A dialog that the click opened and that is still showing is captured instead of the
            // activity.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            show(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : activity.getWindow().getDecorView(), "screen-2");
        }
        server.stop();
    }

    private static void show(View view, String name) throws Exception {
        dump(view, "", view.getResources());
        // The bitmap uses the laid-out size; at 360x640 dp and xhdpi (2x), the screen is 720x1280
        // px. NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // run.dir can override target/run; mkdirs creates any missing parent folders.
        File dir = new File(System.getProperty("run.dir", "target/run"));
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== screenshot " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent, Resources res) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        // Ids whose top byte is zero, such as those from View.generateViewId, are not resource
        // ids, so no name lookup is tried for them.
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) {
            try {
                line.append(" @id/").append(res.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
                // generated id
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        // Sizes are printed in pixels as laid out.
        line.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ", res);
            }
        }
    }
}
