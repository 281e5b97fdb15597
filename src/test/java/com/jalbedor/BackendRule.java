package com.jalbedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbedor.ui.WebViewActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the backend stand-in (stubs/backend) on 127.0.0.1 for one test and points the app's
 * requests at it (backend.url); await() runs the main looper until the app has handled the replies.
 */
public class BackendRule extends ExternalResource {
    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start();
        System.setProperty("backend.url", server.url());
        // a device has an Android id; Robolectric's has none until one is set
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @Override
    protected void after() {
        System.clearProperty("backend.url");
        server.stop();
    }

    /** Text of the latest toast; utilcode's ToastUtils puts it in the toast's own view. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        TextView text = toast.getView().findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the pay page and closes it: it queries the order and returns its result. */
    public static Intent closePayPage(Intent pay) {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, pay).setup().get();
        page.finish();
        BackendRule.await(page::isFinishing);
        return shadowOf(page).getResultIntent();
    }
}
