/*
 * Runs PanelUserManager's account jobs (registering, logging in, password reset, Pro and package
 * orders, invoices) against an account server started once for the class. The server can reveal
 * the last code it sent and mark orders paid, which stands for the user's action. setUp makes the
 * IO scheduler run requests on the calling thread. await then idles the main looper, because
 * results are still delivered there, and takes the single answer. Every test registers a fresh
 * phone number from a shared counter, so tests never clash inside the shared server.
 */
package com.obtenor.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.gson.user.PayProResult;
import com.obtenor.paint.gson.user.TimePackageListResult;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.gson.user.WXPlaceOrderResult;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.obtenor.draw.StandIns;

import standin.AccountServer;

/**
 * The account jobs as the user screens run them, against the account stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelUserManagerTest {

    /**
     * Shared by every test; its state, accounts and orders, lasts for the whole class.
     */
    private static AccountServer server;
    /**
     * One counter for phones and emails, static so numbers never repeat within the class.
     */
    private static int accounts = 0;

    private PanelUserManager users;

    @BeforeClass
    public static void startServer() throws Exception {
        StandIns.INSTANCE.start();
        server = StandIns.INSTANCE.getAccounts();
    }

    @Before
    public void setUp() throws Exception {
        // requests run on the calling thread; their results still come through the main looper
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // getInstance hands back one shared instance, so a login left by an earlier test is ended
        // here.
        users = PanelUserManager.getInstance(RuntimeEnvironment.getApplication());
        if (users.isLogin()) {
            users.logout();
        }
    }

    @After
    public void tearDown() {
        // Puts the default RxJava schedulers back after the trampoline set in setUp.
        RxJavaPlugins.reset();
    }

    @Test
    public void registerByMobileRefusesAUsedNumber() throws Exception {
        String phone = newPhone();
        assertTrue(await(users.sendSmsCaptcha(phone)).isResult());
        // lastCode reads the code the server sent, standing in for the user reading the SMS.
        assertTrue(users.register(phone, "secret1", server.lastCode(phone)));

        BooleanResult again = await(users.sendSmsCaptcha(phone));
        // Once the number is registered, asking for a registration code is refused with the
        // server's message.
        assertFalse(again.isResult());
        assertTrue(again.getMsg().startsWith("该手机号已经被注册"));

        // a code got another way does not register the number twice
        assertTrue(await(users.sendSmsCaptchaNoCheck(phone)).isResult());
        assertFalse(users.register(phone, "secret2", server.lastCode(phone)));
        assertTrue(users.getErrorInfo().startsWith("该手机号已经被注册"));
    }

    @Test
    public void registerByEmailRefusesAUsedAddress() throws Exception {
        String email = "user" + (++accounts) + "@example.com";
        assertTrue(await(users.checkEmail(email)).isResult());
        assertTrue(await(users.sendEmailCapthca(email)).isResult());
        // A wrong code is refused, and the address stays free for the correct code that follows.
        assertFalse(users.registerByEmail(email, "secret1", "000000x"));
        assertTrue(users.registerByEmail(email, "secret1", server.lastCode(email)));

        BooleanResult taken = await(users.checkEmail(email));
        assertFalse(taken.isResult());
        assertEquals("邮箱已经注册", taken.getMsg());
    }

    @Test
    public void loginRefusesAWrongPasswordThenLogsInAndOut() throws Exception {
        String phone = registered("secret1");

        assertFalse(login(phone, "secret2"));
        assertTrue(users.getErrorInfo().contains("密码有误"));
        // An unknown number gets a different error from a wrong password.
        assertFalse(login(newPhone(), "secret1"));
        assertTrue(users.getErrorInfo().contains("账号不存在"));
        assertFalse(users.isLogin());

        assertTrue(login(phone, "secret1"));
        assertTrue(users.isLogin());
        assertEquals(phone, users.getMobile());
        assertTrue(users.updateInfo("小明", "小明"));
        assertEquals("小明", users.getUserName());

        assertTrue(users.logout().isSuccess());
        assertFalse(users.isLogin());
        // the server forgot the session too
        assertEquals(401, await(users.isBindWechat()).getCode());
    }

    @Test
    public void forgottenPasswordIsResetThenChanged() throws Exception {
        String phone = registered("secret1");

        // the forgot-password screen: the number has an account, a code is sent and checked
        assertFalse(await(users.checkMobileAccount(phone)).isResult());
        assertTrue(await(users.sendSmsCaptchaNoCheck(phone)).isResult());
        String code = server.lastCode(phone);
        // The same code with one character added in front is refused.
        assertFalse(await(users.checkSmsCaptcha(phone, "x" + code)).isResult());
        assertTrue(await(users.checkSmsCaptcha(phone, code)).isResult());
        assertTrue(await(users.resetPassword(phone, "secret2", code)).isSuccess());
        // A code works once: reusing it for another reset fails.
        assertFalse(await(users.resetPassword(phone, "secret3", code)).isSuccess());

        assertFalse(login(phone, "secret1"));
        assertTrue(login(phone, "secret2"));

        // Changing the password needs the current one, and the old secret1 is no longer it.
        BaseResult wrongOld = await(users.updatePassword("secret1", "secret4"));
        assertFalse(wrongOld.isSuccess());
        assertTrue(await(users.updatePassword("secret2", "secret4")).isSuccess());
        users.logout();
        assertTrue(login(phone, "secret4"));
    }

    @Test
    public void proStaysOffUntilThePaymentIsMarked() throws Exception {
        String phone = registered("secret1");
        assertTrue(login(phone, "secret1"));
        // A fresh account is not Pro.
        assertFalse(users.checkPro());

        PayProResult order = await(users.payPro());
        assertTrue(BaseResult.isSuccess(order.getCode()));
        assertTrue(order.getResult().isSuccess());
        // The Pro order comes with a positive discount and a payment code URL.
        assertTrue(order.getResult().getData().getDiscount() > 0);
        assertNotNull(order.getResult().getData().getCodeUrl());

        // ordered but not paid
        assertFalse(users.checkPro());
        assertFalse(users.isPro());

        // checkPro asks the server again, so marking the payment paid is enough to turn Pro on.
        assertTrue(server.markProPaid(phone));
        assertTrue(users.checkPro());
        assertTrue(users.isPro());

        users.logout();
        // isPro is cleared with the login.
        assertFalse(users.isPro());
    }

    @Test
    public void packageOrderIsPaidOnlyWhenMarked() throws Exception {
        String phone = registered("secret1");
        assertTrue(login(phone, "secret1"));
        TimePackageListResult.ResultBean pkg = firstTimePackage();

        assertTrue(BaseResult.isSuccess(await(users.placeOrder("time", pkg.getId())).getCode()));
        // payInfo places a further order through the WeChat pay call; its order id is the one
        // followed below.
        String orderNo = payInfo(pkg).getOrderId();
        assertNotEquals("success", users.getOrderStatus(orderNo).getResult());
        // Unpaid orders do not show in the order list, and no time has been added yet.
        assertTrue(orders().isEmpty());
        assertEquals(0, await(users.getUserPackageInfo()).getResult().getRemainTime());

        assertTrue(server.markPaid(orderNo));
        assertEquals("success", users.getOrderStatus(orderNo).getResult());
        UserPackageInfo.ResultBean bought = await(users.getUserPackageInfo()).getResult();
        assertTrue(bought.getRemainTime() > 0);
        List<GetOrderListResult.ResultBean.ListBean> list = orders();
        assertEquals(1, list.size());
        assertEquals(orderNo, list.get(0).getOrderSn());
        // Fails with NumberFormatException unless the pay time is a numeric string.
        Long.parseLong(list.get(0).getPayTime());
    }

    @Test
    public void invoiceIsAppliedOnceForAPaidOrder() throws Exception {
        String phone = registered("secret1");
        assertTrue(login(phone, "secret1"));
        TimePackageListResult.ResultBean pkg = firstTimePackage();
        String orderNo = payInfo(pkg).getOrderId();

        BooleanResult unpaid = await(users.applyInvoices("公司", "9111", "张三", "北京", "13900000000", orderNo));
        // An invoice for an unpaid order is refused.
        assertFalse(unpaid.isResult());

        assertTrue(server.markPaid(orderNo));
        // A paid order starts as "unapplied", and moves to "applying" after one successful
        // request.
        assertEquals("unapplied", orders().get(0).getInvoiceStatus());
        BooleanResult applied = await(users.applyInvoices("公司", "9111", "张三", "北京", "13900000000", orderNo));
        assertEquals(200, applied.getCode());
        assertTrue(applied.isResult());
        assertEquals("applying", orders().get(0).getInvoiceStatus());

        // A second request for the same order is refused.
        assertFalse(await(users.applyInvoices("公司", "9111", "张三", "北京", "13900000000", orderNo)).isResult());
    }

    // ---------------------------------------------------------------- as the screens do it

    private static String newPhone() {
        // "138" followed by the counter padded to eight digits: the 5th number is "13800000005",
        // always 11 digits.
        return String.format("138%08d", ++accounts);
    }

    private String registered(String password) throws Exception {
        String phone = newPhone();
        assertTrue(await(users.sendSmsCaptcha(phone)).isResult());
        assertTrue(users.register(phone, password, server.lastCode(phone)));
        return phone;
    }

    private boolean login(String account, String password) {
        AtomicReference<Boolean> done = new AtomicReference<>();
        // login reports through a callback that runs on the main looper. Idling delivers it, and
        // the null check proves it ran.
        users.login(account, password, done::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(done.get());
        return done.get();
    }

    private TimePackageListResult.ResultBean firstTimePackage() {
        TimePackageListResult packages = await(users.getTimePackages());
        assertTrue(BaseResult.isSuccess(packages.getCode()));
        // The test uses whichever package the server lists first.
        return packages.getResult().get(0);
    }

    private WXPlaceOrderResult payInfo(TimePackageListResult.ResultBean pkg) {
        WXPlaceOrderResult pay = await(users.getPayInfoByWechat("time", pkg.getId()));
        assertTrue(pay.isSuccess());
        // The price in the payment answer must equal the package price, within 0.001.
        assertEquals(pkg.getPrice(), pay.getResult().getData().getPrice(), 0.001);
        assertNotNull(pay.getPayCode());
        return pay;
    }

    private List<GetOrderListResult.ResultBean.ListBean> orders() {
        GetOrderListResult result = await(users.getOrderInofs(0));
        assertTrue(BaseResult.isSuccess(result.getCode()));
        return result.getResult().getList();
    }

    /**
     * The single answer of a request, delivered on the main looper as the screens receive it.
     */
    private static <T> T await(Observable<T> request) {
        // With the trampoline scheduler the request has already run by the time of subscription.
        // Idling delivers its result, and the asserts demand no error and exactly one value.
        TestObserver<T> observer = request.test();
        shadowOf(Looper.getMainLooper()).idle();
        observer.assertNoErrors();
        observer.assertValueCount(1);
        return observer.values().get(0);
    }
}
