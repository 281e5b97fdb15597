/*
 * Opens the suggestion screen with a support number and the name of a class for its result
 * callback, then submits text through the screen's button. The backend rule's server records each
 * suggestion it receives. One test uses that record to check that the text arrived, and the other
 * to check that blank input made no request. Closer finishes the screen on either result, which
 * gives the first test a point to wait for.
 */
package com.jalbedor.snmi_sugg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbedor.BackendRule;
import com.jalbedor.R;
import com.jalbedor.snmi_sugg.Interface.SuggestionInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuggestionActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /** Closes the screen on either result, as MainFragment does. */
    public static class Closer implements SuggestionInterface {
        @Override
        public void doReqSuccessed(Activity activity) {
            activity.finish();
        }

        @Override
        public void doReqFailed(Activity activity) {
            activity.finish();
        }
    }

    private SuggestionActivity open(String clzName) {
        // kfNumber appears on screen after the 客服号： prefix; clzName names the callback class and
        // is null when a test passes none.
        Intent intent = new Intent().putExtra("kfNumber", "客服号").putExtra("clzName", clzName);
        return Robolectric.buildActivity(SuggestionActivity.class, intent).setup().get();
    }

    @Test
    public void messageReachesServerReportsSuccessAndTellsClzName() {
        SuggestionActivity activity = open(Closer.class.getName());
        assertEquals("客服号：客服号", ((TextView) activity.findViewById(R.id.tv_kf_number)).getText().toString());
        ((EditText) activity.findViewById(R.id.et_content)).setText("传输很快，希望支持文件夹");
        activity.findViewById(R.id.btn_submit).performClick();

        // The request runs off the main thread, so the test polls until Closer has finished the
        // screen.
        BackendRule.await(activity::isFinishing);
        assertEquals("提交成功，感谢您的反馈", BackendRule.toastText());
        assertEquals("[传输很快，希望支持文件夹]", backend.server.suggestions().toString());
    }

    @Test
    public void emptyMessageIsRefusedWithoutRequest() {
        SuggestionActivity activity = open(null);
        ((EditText) activity.findViewById(R.id.et_content)).setText("   ");
        activity.findViewById(R.id.btn_submit).performClick();
        // Runs the posted toast so its text can be read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("请输入您的意见或建议", BackendRule.toastText());
        assertTrue(backend.server.suggestions().isEmpty());
        // Blank input keeps the screen open.
        assertFalse(activity.isFinishing());
    }
}
