/*
 * Drives the VIP shop against the backend rule's server. The tests open the shop for a user who is
 * not logged in, choose plans and coupons, pay by WeChat or Alipay through the pay page, and then
 * read the stored VIP state. openShop, nextStarted and the pay helper are shared across tests;
 * nextStarted consumes one started-for-result intent, so each call matches one tap. Results from
 * the coupon, exchange and pay screens are fed back with receiveResult, the same path the system
 * uses. Two tests restart the server on edited copies of its data, and one answers orders from a
 * separate server to check failed order replies.
 */
package com.jalbedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalbedor.BackendRule;
import com.jalbedor.R;
import com.jalbedor.login.ui.activity.DtCouponActivity;
import com.jalbedor.login.ui.activity.ExChangeMemberActivity;
import com.jalbedor.login.ui.utils.AppUtilsDevices;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MemberVipActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /** Opens the shop for a user who is not logged in and waits until plans and coupons are shown. */
    private MemberVipActivity openShop() {
        // Registers WeChat's package as installed before the shop opens.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberVipActivity.class).putExtra("kfNumber", "kefusj0");
        MemberVipActivity shop = Robolectric.buildActivity(MemberVipActivity.class, intent).setup().get();
        // Plans, coupons and perks arrive over the network; the shop counts as ready only when the
        // default coupon text and both adapters are set.
        BackendRule.await(() -> "满10.0元减2.0元".equals(text(shop, R.id.meber_number_text))
                && ((RecyclerView) shop.findViewById(R.id.recycler_view)).getAdapter() != null
                && ((RecyclerView) shop.findViewById(R.id.recycler_prerogativeview)).getAdapter() != null);
        // Lets the lists lay out their rows, so tests can read the child views.
        shadowOf(Looper.getMainLooper()).idle();
        return shop;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the activity has started a screen for a result, checks that screen's class, and
     * returns the intent used to build or answer it.
     */
    private static Intent nextStarted(Activity activity, Class<?> cls) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        BackendRule.await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(cls.getName(), started[0].intent.getComponent().getClassName());
        return started[0].intent;
    }

    @Test
    public void wechatPayStaysUnpaidUntilTheOrderIsPaid() {
        MemberVipActivity shop = openShop();
        // Even without a login, the shop holds an offline token.
        assertFalse(SharedPUtils.getString(shop, "userOfflinetoken").isEmpty());
        RecyclerView plans = shop.findViewById(R.id.recycler_view);
        assertEquals(3, plans.getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) shop.findViewById(R.id.recycler_prerogativeview)).getAdapter().getItemCount());
        // the annual plan is sorted first and selected: 68 - 2 (coupon)
        assertEquals("年度VIP会员", ((TextView) plans.getChildAt(0).findViewById(R.id.tv_goods_name)).getText().toString());
        assertTrue(plans.getChildAt(0).isSelected());
        assertEquals("立即支付66.0元", text(shop, R.id.buy_vip_btn));

        shop.findViewById(R.id.buy_vip_btn).performClick();
        Intent pay = nextStarted(shop, WebViewActivity.class);
        String orderId = pay.getStringExtra("orderId");
        assertEquals("wx", pay.getStringExtra("payType"));
        // The pay link ends with a redirect that carries the same order id the pay page gets as an
        // extra.
        assertTrue(pay.getStringExtra("payUri").endsWith("&redirect_url=https://pay.vipcenter.example/order?orderid=" + orderId));

        // Before the order is marked paid, closing the pay page reports failure and the user stays
        // without VIP.
        Intent result = BackendRule.closePayPage(pay);
        assertFalse(result.getBooleanExtra("isSuccess", true));
        shadowOf(shop).receiveResult(pay, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SharedPUtils.getIsVip(shop));

        // Once the server has the order as paid, the same closing reports success and the shop
        // stores the annual VIP.
        backend.server.markPaid(orderId);
        result = BackendRule.closePayPage(pay);
        assertTrue(result.getBooleanExtra("isSuccess", false));
        shadowOf(shop).receiveResult(pay, Activity.RESULT_OK, result);
        BackendRule.await(() -> SharedPUtils.getIsVip(shop));
        assertEquals("您已经是年度VIP会员", SharedPUtils.getVipName(shop));
        // An annual plan does not set the lifetime flag.
        assertFalse(SharedPUtils.getIsVipLife(shop));
    }

    @Test
    public void supportCouponsExchangeAndAlipay() {
        MemberVipActivity shop = openShop();

        shop.findViewById(R.id.privacy_img).performClick();
        Dialog support = ShadowDialog.getLatestDialog();
        // The copy button puts the kfNumber extra on the clipboard.
        support.findViewById(R.id.fz_btn).performClick();
        ClipboardManager clipboard = shop.getSystemService(ClipboardManager.class);
        assertEquals("kefusj0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        support.dismiss();

        shop.findViewById(R.id.dt_coupon_menu).performClick();
        Intent pick = nextStarted(shop, DtCouponActivity.class);
        DtCouponActivity coupons = Robolectric.buildActivity(DtCouponActivity.class, pick).setup().get();
        LinearLayout list = coupons.findViewById(R.id.ll_coupons);
        // The coupon list fills after a request; the second of its two rows is then picked.
        BackendRule.await(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
        // The picked coupon takes 8 off 68 because the threshold of 30 is met, which gives 60.
        assertEquals("立即支付60.0元", text(shop, R.id.buy_vip_btn));
        assertEquals("满30.0减8.0元", text(shop, R.id.meber_number_text));

        shop.findViewById(R.id.ex_members_text).performClick();
        Intent exchangeIntent = nextStarted(shop, ExChangeMemberActivity.class);
        ExChangeMemberActivity exchange = Robolectric.buildActivity(ExChangeMemberActivity.class, exchangeIntent).setup().get();
        ((EditText) exchange.findViewById(R.id.et_code)).setText("VIP-2024-FREE");
        exchange.findViewById(R.id.btn_exchange).performClick();
        // An unknown code keeps the exchange screen open and shows a toast.
        BackendRule.await(() -> "兑换码无效".equals(BackendRule.toastText()));
        assertFalse(exchange.isFinishing());
        // The plan adapter is kept here so the reload after a cancelled exchange shows up as a new
        // adapter instance.
        RecyclerView.Adapter<?> before = ((RecyclerView) shop.findViewById(R.id.recycler_view)).getAdapter();
        shadowOf(shop).receiveResult(exchangeIntent, Activity.RESULT_CANCELED, null);
        BackendRule.await(() -> ((RecyclerView) shop.findViewById(R.id.recycler_view)).getAdapter() != before);
        // Cancelling the exchange leaves the user without VIP.
        assertFalse(SharedPUtils.getIsVip(shop));

        shop.findViewById(R.id.alpay_menu).performClick();
        shop.findViewById(R.id.buy_vip_btn).performClick();
        Intent pay = nextStarted(shop, WebViewActivity.class);
        // Alipay's pay type is alih5, and its link is an HTML form rather than a URL.
        assertEquals("alih5", pay.getStringExtra("payType"));
        assertTrue(pay.getStringExtra("payUri").contains("<form"));
        Intent result = BackendRule.closePayPage(pay);
        assertFalse(result.getBooleanExtra("isSuccess", true));
    }

    @Test
    public void couponChoiceSetsThePriceByItsThresholdAndValue() {
        MemberVipActivity shop = openShop();
        shop.findViewById(R.id.dt_coupon_menu).performClick();
        Intent pick = nextStarted(shop, DtCouponActivity.class);
        shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("TrigerMoney", 100.0).putExtra("TicketValue", 20.0).putExtra("TicketId", "X"));
        // A threshold of 100 is above the annual plan's 68, so the coupon is refused.
        assertEquals("当前优惠券不可用", text(shop, R.id.meber_number_text));

        shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("TrigerMoney", 10.0).putExtra("TicketValue", 80.0).putExtra("TicketId", "Y"));
        // 68 less 80 would go below zero, so the price stops at 0.01.
        assertEquals("立即支付0.01元", text(shop, R.id.buy_vip_btn));

        // back=true means the user returned without a coupon: the price goes back to the full 68
        // and no coupon id is kept.
        shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("back", true));
        assertEquals("不使用优惠券", text(shop, R.id.meber_number_text));
        assertEquals("立即支付68.0元", text(shop, R.id.buy_vip_btn));
        // the declined coupon is not sent with the order as its remark
        assertNull(ReflectionHelpers.getField(shop, "selectTicktId"));
    }

    @Test
    public void aPlanBelowEveryCouponSendsNoCouponWithItsOrder() throws Exception {
        // the test's own data: a fourth plan, 周卡 at 6.0, below every coupon's threshold
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/backend-data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The fourth plan is appended to a copy read from the shared data file, relative to the
        // working directory; the file itself is left unchanged.
        data.getAsJsonArray("plans").add(JsonParser.parseString(
                "{\"goodsId\": \"4\", \"goodsName\": \"周卡\", \"goodsDescription\": \"7天会员\", \"price\": 10, \"priceNow\": 6, \"days\": 7}"));
        restartBackendOn(data);

        MemberVipActivity shop = openShop(); // the annual plan with coupon T10
        RecyclerView plans = shop.findViewById(R.id.recycler_view);
        // Only laid-out rows are children, so the list scrolls until the fourth plan has a view.
        // The loop then finds it by name, because a child's index need not match the plan's
        // position.
        plans.scrollToPosition(3); // 周卡 is the fourth row
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < plans.getChildCount(); i++) {
            if ("周卡".contentEquals(((TextView) plans.getChildAt(i).findViewById(R.id.tv_goods_name)).getText())) {
                plans.getChildAt(i).performClick();
            }
        }
        // 6 is below both coupon thresholds seen in these tests, 10 and 30, so no coupon applies
        // and the price stays at 6.
        assertEquals("当前暂无可用优惠券", text(shop, R.id.meber_number_text));
        assertEquals("立即支付6.0元", text(shop, R.id.buy_vip_btn));
        // the order's remark: no coupon
        assertNull(ReflectionHelpers.getField(shop, "selectTicktId"));
    }

    /** Starts the backend stand-in again on the test's own copy of its data. */
    private void restartBackendOn(JsonObject data) throws Exception {
        // A temporary copy deleted when the JVM exits, so the shared data file is never changed.
        File copy = File.createTempFile("backend-data", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        backend.server.stop();
        // The start below reads the backend.data property. The finally clears it even if start
        // fails, so later starts use the default data.
        System.setProperty("backend.data", copy.getPath());
        try {
            backend.server = BackendServer.start();
        } finally {
            System.clearProperty("backend.data");
        }
        // Points backend.url at the restarted server's address.
        System.setProperty("backend.url", backend.server.url());
    }

    /** Taps 立即支付 a second after any earlier tap, as the button drops faster taps. */
    private static void pay(MemberVipActivity shop) {
        // Zero makes the last tap look long past, whatever the current time is.
        ReflectionHelpers.setStaticField(AppUtilsDevices.class, "lastClickTime", 0L);
        shop.findViewById(R.id.buy_vip_btn).performClick();
    }

    @Test
    public void anExchangedCouponThatPicksAnotherPlanOrdersThatPlan() {
        MemberVipActivity shop = openShop();
        shop.findViewById(R.id.dt_coupon_menu).performClick();
        Intent pick = nextStarted(shop, DtCouponActivity.class);
        // a coupon got by an exchange code, 20 off from 100: it picks the lifetime plan; no plan is tapped
        shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("isBackForExChange", true)
                .putExtra("TrigerMoney", 100.0).putExtra("TicketValue", 20.0).putExtra("TicketId", "E100"));
        // No plan is tapped, yet the price is the lifetime plan's price less 20: 108 + 20 gives
        // that plan's price of 128.
        assertEquals("立即支付108.0元", text(shop, R.id.buy_vip_btn));

        pay(shop);
        Intent pay = nextStarted(shop, WebViewActivity.class);
        // The order id is taken from the pay page's extras and marked paid before the page is
        // closed.
        backend.server.markPaid(pay.getStringExtra("orderId"));
        shadowOf(shop).receiveResult(pay, Activity.RESULT_OK, BackendRule.closePayPage(pay));
        BackendRule.await(() -> SharedPUtils.getIsVip(shop));
        assertEquals("您已经是终身VIP会员", SharedPUtils.getVipName(shop));
    }

    @Test
    public void aSingleOfferedPlanTakesAnExchangedCoupon() throws Exception {
        // the test's own data: the annual plan alone, shown without the plan list
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/backend-data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray annual = new JsonArray();
        // Index 1 of the stored plans is the annual plan; it becomes the only plan.
        annual.add(data.getAsJsonArray("plans").get(1));
        data.add("plans", annual);
        restartBackendOn(data);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberVipActivity.class).putExtra("kfNumber", "kefusj0");
        MemberVipActivity shop = Robolectric.buildActivity(MemberVipActivity.class, intent).setup().get();
        BackendRule.await(() -> "满10.0元减2.0元".equals(text(shop, R.id.meber_number_text)));
        // With a single plan, the shop shows that plan's title in place of the list.
        assertEquals("366天会员", text(shop, R.id.vip_title_text));
        shop.findViewById(R.id.dt_coupon_menu).performClick();
        Intent pick = nextStarted(shop, DtCouponActivity.class);
        shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("isBackForExChange", true)
                .putExtra("TrigerMoney", 20.0).putExtra("TicketValue", 5.0).putExtra("TicketId", "E20"));
        // 68 less the exchanged 5, with its threshold of 20 met, gives 63.
        assertEquals("立即支付63.0元", text(shop, R.id.buy_vip_btn));
        assertEquals("满20.0元减5.0元", text(shop, R.id.meber_number_text));
    }

    @Test
    public void aWechatOrderWithoutAPayLinkOpensNoPayPage() throws Exception {
        MemberVipActivity shop = openShop();
        // a detail without mweb_url, then an error whose detail is its message
        String[] answers = {"{\"code\":200,\"tradeNo\":\"T9\",\"detail\":\"{\\\"return_msg\\\":\\\"商户号该产品权限未开通\\\"}\"}",
                "{\"code\":500,\"msg\":\"下单失败\",\"detail\":\"下单失败\"}"};
        // Each answer gets its own server, which the finally stops even when an assertion fails.
        for (String answer : answers) {
            HttpServer server = WebViewActivityTest.serve(answer);
            try {
                // pay() resets the tap debounce, so the second pass's tap is not dropped.
                pay(shop);
                assertTrue(ShadowDialog.getLatestDialog().isShowing()); // 加载中: the order is asked for
                // The order request is over once the loading dialog closes.
                BackendRule.await(() -> !ShadowDialog.getLatestDialog().isShowing());
            } finally {
                server.stop(0);
            }
            // Neither answer starts the pay page.
            assertNull(shadowOf(shop).getNextStartedActivityForResult());
        }
    }
}
