/*
 * Tests UserLoginActivity against the BackendRule server: a good sign-in stores the user, posts
 * one login event and returns RESULT_OK. A refused or empty sign-in shows an error and stores
 * nothing, and a sign-in whose user-info call fails is not treated as logged in. signIn only fills
 * the fields and clicks, so each test waits in its own way.
 */
package com.jalbedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.jalbedor.BackendRule;
import com.jalbedor.R;
import com.jalbedor.login.ui.receiver.MessageEvent;
import com.jalbedor.login.ui.utils.SharedPUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Collects the text of every MessageEvent posted while it is registered.
     */
    public static class Events {
        public final List<String> messages = new ArrayList<>();

        @Subscribe
        public void onEvent(MessageEvent event) {
            messages.add(event.getMessage());
        }
    }

    /**
     * Returns right after the click without waiting; the login request runs asynchronously.
     */
    private UserLoginActivity signIn(String phone, String password) {
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class, new Intent()).setup().get();
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void signInStoresUserPostsEventAndReturnsResult() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            UserLoginActivity activity = signIn("13800000000", "123456");
            // The page finishes only on success, so this waits for the whole sign-in.
            BackendRule.await(activity::isFinishing);

            Context context = RuntimeEnvironment.getApplication();
            assertTrue(SharedPUtils.getUserSuccess(context));
            assertFalse(SharedPUtils.getUserLogin(context).getToken().isEmpty());
            assertFalse(SharedPUtils.getIsVip(context));
            // Exactly one event, 登录成功, is posted per sign-in.
            assertEquals("[登录成功]", events.messages.toString());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The default is true, so a missing vipAlreadyOpened extra fails too.
            assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("vipAlreadyOpened", true));
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void refusedOrEmptySignInShowsErrorAndStoresNothing() throws Exception {
        UserLoginActivity refused = signIn("13800000000", "wrong");
        // A wrong password gets the server's refusal as a toast, and the page stays open.
        BackendRule.await(() -> "账号或密码错误".equals(BackendRule.toastText()));
        assertFalse(refused.isFinishing());

        UserLoginActivity empty = signIn("", "");
        // Empty fields are refused at once with no await, before any request is made.
        assertEquals("请输入手机号和密码", BackendRule.toastText());
        assertFalse(empty.isFinishing());

        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SharedPUtils.getUserSuccess(context));
        // Neither attempt left a login flag or a token behind.
        assertEquals("", SharedPUtils.getUserLogin(context).getToken());

        // /User/Login answers, then /user/GetUserInfo can't be reached: not logged in
        UserLoginActivity cut = signIn("13800000000", "123456");
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 10 s (10_000_000_000 ns), checking every 10 ms, for the main looper to get
        // new work, the sign of the /User/Login answer arriving; only then is the server stopped.
        for (long end = System.nanoTime() + 10_000_000_000L; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue("timed out", System.nanoTime() < end);
        }
        backend.server.stop();
        // With the server gone the user-info call fails, so the page shows the failure toast,
        // stays open and stores no login.
        BackendRule.await(() -> "登录失败,请重新登录".equals(BackendRule.toastText()));
        assertFalse(cut.isFinishing());
        assertFalse(SharedPUtils.getUserSuccess(context));
    }
}
