/*
 * Drives the app's account screens under Robolectric, starting from the bookshelf's side menu. The
 * server object from StandIns.accounts hands out the codes, records orders, marks them paid and
 * can be stopped. Each test starts from a fresh install in startAtTheBookshelf, then moves through
 * screens with menu, tap and type, which find views by id name among the host's shown windows.
 * Requests and payment polls run off the main thread, so every wait goes through until. It keeps
 * running the app, and following activities it started or finished, until a condition holds or 15
 * seconds pass. Accounts a test only needs beforehand come from account and loggedIn, which call
 * the app's PanelUserManager directly and read the code from the server.
 */
package com.obtenor.draw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.britefen.user.mobile.activity.MeetingDetailsActivity
import com.britefen.user.mobile.activity.MobileLoginActivity
import com.britefen.user.mobile.activity.MobilePayProActivity
import com.britefen.user.mobile.activity.MobileRegisterActivity
import com.britefen.user.mobile.activity.UserInfoSettingActivity
import app.fragment.InvoiceConfirmFragment
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.draw.wxapi.WXEntryActivity
import com.obtenor.paint.PanelUserManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

/**
 * The account jobs as a user does them from the bookshelf's side menu, against the account
 * stand-in: register, log in and out, passwords, bindings, name, unregister, Pro, packages,
 * orders and invoices. Accounts a job only needs beforehand are made through the app's
 * PanelUserManager.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = StartApp.TABLET)
class AccountTest {

    /**
     * Set anew in startAtTheBookshelf before each test; every helper reaches the app through it.
     */
    private lateinit var host: AppHost
    /**
     * A getter, so each read goes back to StandIns.accounts instead of keeping one object across
     * tests.
     */
    private val server get() = StandIns.accounts
    /**
     * Read again on each use from the activated panel manager; the two !! make any use fail at
     * once if there is no activated manager or it has no user manager, which startAtTheBookshelf
     * checks right after launch.
     */
    private val users: PanelUserManager get() = BaseActivity.getActivatedPanelManager()!!.panelUserManager!!

    @Before
    fun startAtTheBookshelf() {
        // Started ahead of the install and the launch below, so the server is running when the app
        // first comes up.
        StandIns.start()
        AppState.freshInstall()
        host = AppHost()
        AppState.launchBookshelfSetting()
        host.launch()
        // The first shown view named ok is tapped; the next assertion fails the setup unless the
        // bookshelf is then on top.
        tap("ok")
        assertTrue(host.top is BookshelfActivity)
        assertNotNull("the side menu's user manager", BaseActivity.getActivatedPanelManager()?.panelUserManager)
    }

    /**
     * Builds an 11-digit number starting with 15: 100000000 plus 0..899999999 gives nine digits
     * from 100000000 to 999999999, so a draw of 23456789 gives 15123456789. The number is random
     * so tests rarely reuse one.
     */
    private fun newPhone() = "15" + (100000000 + Random.nextInt(900000000))

    /** Opens the side menu and taps one of its rows. */
    private fun menu(row: String) {
        val shelf = host.top as NoteBaseActivity
        tap("side_menu")
        // the drawer slides in as frames are drawn (DrawerLayout.computeScroll): draw them
        val decor = shelf.window.decorView
        // One bitmap-backed canvas the size of the decor view, drawn into on each pass of the
        // wait; the decor must already be laid out, since a zero width or height makes
        // createBitmap throw.
        val frame = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        until("the side menu open") {
            decor.draw(frame)
            // The wait ends only once the drawer reports itself open and the row is shown, so the
            // tap below lands on a visible view.
            shelf.isSideMenuOpen() && shown(row) != null
        }
        tap(row)
    }

    /** The shown view with this id name, top window first (a screen may hold hidden ones too). */
    private fun shown(id: String): View? {
        // Turns the id name into the app's resource id; an unknown name gives 0, so no view
        // matches and the search returns null.
        val res = host.app.resources.getIdentifier(id, "id", host.app.packageName)
        // A depth-first search that skips every subtree that is not shown, so hidden views with
        // the same id are passed over; the first match in child order wins.
        fun find(v: View): View? = when {
            !v.isShown -> null
            v.id == res -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // Windows are searched from last to first, so a dialog or popup over the screen answers
        // before the screen under it.
        return host.windows().asReversed().asSequence().mapNotNull { find(it.first) }.firstOrNull()
    }

    /** Lets the app run a little; the host follows what it started or finished. */
    private fun run() {
        host.settle(3)
        // peekNextStartedActivity only looks at the queue without taking the intent off it; follow
        // is called only when something was started or one of the host's controllers is finishing.
        if (shadowOf(host.app).peekNextStartedActivity() != null || host.controllers.any { it.get().isFinishing }) {
            host.follow()
        }
    }

    private fun tap(id: String) {
        // follow = false because run, called next, decides for itself whether the host has to
        // follow a new or finished screen.
        host.click(shown(id) ?: throw AssertionError("no shown view '$id'"), id, follow = false)
        run()
    }

    /**
     * Sets the text directly, without key events; the cast fails if the view shown under that id
     * is not an EditText.
     */
    private fun type(id: String, text: String) = (shown(id) as EditText).setText(text)

    private fun text(id: String) = (shown(id) as TextView).text.toString()

    /**
     * True if a toast with this string resource's text has been shown at any point so far in the
     * test, not only the latest one.
     */
    private fun toasted(res: Int) = ShadowToast.showedToast(host.app.getString(res))

    /** Runs the app until it holds: requests and payment polls run on their own threads. */
    private fun until(what: String, done: () -> Boolean) {
        // The deadline uses wall-clock time rather than the looper's clock, because the work being
        // waited on runs on other threads.
        val end = System.currentTimeMillis() + 15000
        // The check runs before the first run, so a condition that already holds returns at once.
        while (!done()) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("timed out waiting for: $what")
            }
            run()
        }
    }

    /** The code the stand-in "sent", once the screen asked for it. */
    private fun code(account: String): String {
        // Waits until the server has recorded a code for this exact account, then reads it again
        // for the return value.
        until("a code for $account") { server.lastCode(account) != null }
        return server.lastCode(account)
    }

    /** An account made beforehand, through the app's user manager. */
    private fun account(password: String = "secret1"): String {
        val phone = newPhone()
        // The code request is subscribed without observing its result; the code is then read from
        // the server and the assertion fails the test if register returns false.
        users.sendSmsCaptchaNoCheck(phone).subscribe()
        assertTrue(users.register(phone, password, code(phone)))
        return phone
    }

    private fun loggedIn(password: String = "secret1"): String {
        val phone = account(password)
        // The login callback is ignored; success is read from isLogin, which is waited on because
        // the login answers asynchronously.
        users.login(phone, password) {}
        until("logged in") { users.isLogin }
        return phone
    }

    /**
     * Fills in the register form but does not confirm it, so callers can still change a field or
     * stop the server before tapping register_confirm. The code is typed only after get_captcha
     * has made the server record one.
     */
    private fun register(account: String, password: String = "secret1") {
        type("phone_or_email", account)
        tap("get_captcha")
        type("register_captcha", code(account))
        type("register_password", password)
        (shown("agree") as CheckBox).isChecked = true
    }

    @Test
    fun registerByMobileRefusesAUsedNumber() {
        menu("user_info")
        tap("register")
        val phone = newPhone()
        register(phone)
        tap("register_confirm")
        until("registered") { host.top is MobileLoginActivity }
        assertTrue(toasted(R.string.register_success))

        // Back on the login screen, the same number asking for a code again gets the refusal text
        // in send_state, and the register screen stays on top.
        tap("register")
        type("phone_or_email", phone)
        tap("get_captcha")
        until("the used number refused") { text("send_state").startsWith("该手机号已经被注册") }
        assertTrue(host.top is MobileRegisterActivity)
    }

    @Test
    fun registerByEmailRefusesAWrongCodeAndAUsedAddress() {
        menu("user_info")
        tap("register")
        // A random address, so each run registers a new e-mail account.
        val email = "u" + Random.nextInt(1000000000) + "@example.com"
        register(email)
        // A wrong code replaces the right one that register typed; after it is refused, the right
        // code is read from the server and typed back.
        type("register_captcha", "000000x")
        tap("register_confirm")
        until("the wrong code refused") { text("send_state") == "验证码错误或已过期" }
        type("register_captcha", server.lastCode(email))
        tap("register_confirm")
        until("registered") { host.top is MobileLoginActivity }

        tap("register")
        type("phone_or_email", email)
        tap("get_captcha")
        until("the used address refused") { ShadowToast.showedToast("发送验证码出错:邮箱已经注册") }
    }

    @Test
    fun loginRefusesAWrongPasswordThenLogsInAndOut() {
        val phone = account()
        menu("user_info")
        type("account", phone)
        type("password", "secret2")
        tap("confirm")
        until("the wrong password refused") { toasted(R.string.wrong_password) }
        // A refused login leaves isLogin false.
        assertFalse(users.isLogin)

        Thread.sleep(1000) // the login button takes one click a second (wall clock)
        type("password", "secret1")
        tap("confirm")
        until("logged in") { host.top is BookshelfActivity }
        assertTrue(users.isLogin)
        // The side menu's user_name shows the account that logged in.
        assertEquals(phone, text("user_name"))

        tap("user_info")
        assertTrue(host.top is UserInfoSettingActivity)
        tap("login_out")
        until("logged out") { host.top is BookshelfActivity && !users.isLogin }
        // Once logged out, user_info opens the login screen instead of the settings screen.
        tap("user_info")
        assertTrue(host.top is MobileLoginActivity)
    }

    @Test
    fun forgotPasswordSetsANewOneWithTheCodeOnly() {
        val phone = account()
        menu("user_info")
        tap("forgot_password")
        type("account", phone)
        tap("get_captcha")
        // A code the server did not issue is refused before the real code is typed.
        type("captcha", "999999")
        tap("confirm")
        until("the wrong code refused") { toasted(R.string.invalid_captcha) }

        type("captcha", code(phone))
        tap("confirm")
        // The new-password form appears only after the code is accepted.
        until("the new password form") { shown("new_password") != null }
        type("new_password", "secret9")
        type("confirm_password", "secret9")
        tap("confirm")
        until("reset") { toasted(R.string.reset_password_done) }
        assertTrue(host.top is MobileLoginActivity)

        // Logging in with the new password shows that the reset reached the server.
        users.login(phone, "secret9") {}
        until("logged in with the new password") { users.isLogin }
    }

    @Test
    fun changePasswordRefusesAWrongOldOne() {
        val phone = loggedIn()
        menu("user_info")
        tap("change_password")
        type("old_password", "secret2")
        type("new_password", "secret3")
        type("confirm_password", "secret3")
        tap("confirm")
        // The refusal is shown in tips_text with the text of R.string.join_room_wrong_password,
        // not as a toast.
        until("the wrong old password refused") { text("tips_text") == host.app.getString(R.string.join_room_wrong_password) }

        // Only the old password is typed again; the new password and its confirmation are still in
        // the form.
        type("old_password", "secret1")
        tap("confirm")
        until("changed") { host.top is UserInfoSettingActivity }
        assertTrue(toasted(R.string.reset_password_done))
        // Logs out through the user manager, then logs in with the new password to show the server
        // kept the change.
        users.logout()
        users.login(phone, "secret3") {}
        until("logged in with the new password") { users.isLogin }
    }

    @Test
    fun bindPhoneAndEmail() {
        loggedIn()
        menu("user_info")
        val email = "b" + Random.nextInt(1000000000) + "@example.com"
        tap("email_view")
        type("email", email)
        tap("get_captcha")
        type("captcha", code(email))
        tap("replace_confirm")
        until("email bound") { host.top is UserInfoSettingActivity }
        assertTrue(toasted(R.string.bind_email_success))
        // The settings screen shows the bound address in bind_email.
        assertEquals(email, text("bind_email"))

        // an account made by e-mail has no phone yet
        users.logout()
        users.sendEmailCapthca(email.replace("b", "c")).subscribe()
        val other = email.replace("b", "c")
        assertTrue(users.registerByEmail(other, "secret1", code(other)))
        users.login(other, "secret1") {}
        until("logged in by e-mail") { users.isLogin }
        host.follow()
        val phone = newPhone()
        // The phone is bound from the mobile row on the screen that is on top after the host
        // followed.
        tap("mobile_view")
        type("phone", phone)
        tap("get_captcha")
        type("captcha", code(phone))
        tap("replace_confirm")
        until("phone bound") { host.top is UserInfoSettingActivity }
        assertTrue(toasted(R.string.bind_mobile_success))
        // The bound phone is checked on the user manager rather than on the screen.
        assertEquals(phone, users.mobile)
    }

    @Test
    fun bindWechatWithTheCodeWechatGives() {
        loggedIn()
        menu("user_info")
        tap("wechat_view")
        // The server is told which user the code belongs to before the app exchanges it.
        server.addWechatCode("wx-code-1", "wechat-user-1")
        // WeChat answers the app's authorization through its WXEntryActivity
        Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
            .onResp(SendAuth.Resp().apply { errCode = 0; code = "wx-code-1" })
        until("bound") { host.top is UserInfoSettingActivity }
        assertTrue(toasted(R.string.bind_wechat_success))
        // The bound label is waited for instead of asserted at once, after the success toast.
        until("shown bound") { text("bind_wechat") == host.app.getString(R.string.bound) }
    }

    @Test
    fun renameShowsTheNewNameInTheSideMenu() {
        loggedIn()
        menu("user_info")
        tap("user_name")
        // The name is committed with the IME done action, as a keyboard would send it, and the
        // change is waited for on the user manager.
        type("user_name", "小明")
        (shown("user_name") as EditText).onEditorAction(EditorInfo.IME_ACTION_DONE)
        until("renamed") { users.userName == "小明" }
        tap("back")
        // After going back, the side menu shows the new name.
        assertEquals("小明", text("user_name"))
    }

    @Test
    fun unregisterDeletesTheAccount() {
        val phone = loggedIn()
        menu("user_info")
        tap("user_unregister")
        // button_right confirms the dialog that the unregister row opens.
        tap("button_right")
        until("unregistered") { host.top is BookshelfActivity }
        assertTrue(toasted(R.string.unregister_success))
        assertFalse(users.isLogin)
        // Logging in to the deleted account must fail, with the server's missing-account message
        // appearing in errorInfo.
        users.login(phone, "secret1") {}
        until("the account is gone") { users.errorInfo?.contains("账号不存在") == true }
    }

    @Test
    fun proStaysOffUntilThePaymentIsMade() {
        val phone = loggedIn()
        menu("version_upgrade_layout")
        tap("upgrade")
        assertTrue(host.top is MobilePayProActivity)
        // The pay screen's package is the app's own.
        assertEquals("the screen gives the app's package", host.app.packageName, host.top!!.packageName)
        until("the price shown") { text("price").isNotEmpty() }
        Thread.sleep(1500) // the screen asks the server once a second (wall clock)
        host.follow()
        // After more than one poll, an unpaid account still sees the pay screen and isPro stays
        // false.
        assertTrue("unpaid: still waiting", host.top is MobilePayProActivity)
        assertFalse(users.isPro)

        // Marking the account paid on the server is what the polling screen is expected to notice:
        // it closes, a pay_done toast shows and isPro turns true.
        assertTrue(server.markProPaid(phone))
        until("paid") { host.top !is MobilePayProActivity }
        assertTrue(toasted(R.string.pay_done))
        assertTrue(users.isPro)
    }

    /**
     * The meeting screen's open tab covers the meeting description under it: it is opaque, and a
     * tap where the create button lies reaches the tab, not the button.
     */
    private fun tabCoversTheDescription() {
        val meeting = host.top as MeetingDetailsActivity
        // single fails unless exactly one fragment is visible, which is the open tab.
        val tab = meeting.supportFragmentManager.fragments.single { it.isVisible }.requireView()
        assertTrue("the tab is opaque", tab.isOpaque)
        // The create button's position in the window; both events go 10 px right of and below its
        // top-left corner.
        val at = IntArray(2).also { shown("create_meeting")!!.getLocationInWindow(it) }
        // One down time for both events, so they form a single tap.
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(now, now, action, at[0] + 10f, at[1] + 10f, 0)
            // Sent to the decor view, so ordinary touch dispatch decides which view receives them.
            meeting.window.decorView.dispatchTouchEvent(e)
            e.recycle()
        }
        run()
        // Had the tap reached the button, its create form would be shown.
        assertNull("the create form stays closed", shown("create_meeting_layout"))
    }

    @Test
    fun buyAPackageAndWaitForItsPayment() {
        val phone = loggedIn()
        menu("video_meeting_layout")
        assertTrue(host.top is MeetingDetailsActivity)
        tap("purchase_package")
        tabCoversTheDescription()
        val list = shown("time_package") as RecyclerView
        until("the packages listed") { list.childCount > 0 }
        // The first package's buy button, clicked without following, so the pay dialog and this
        // activity stay under test.
        host.click(list.getChildAt(0).findViewById<View>(R.id.buy), follow = false)
        // Both the order on the server and a price in the dialog must exist before the unpaid
        // check.
        until("the order placed") { server.lastOrder(phone) != null && text("price").isNotEmpty() }
        Thread.sleep(1500) // the pay dialog asks for the order's status once a second (wall clock)
        host.follow()
        assertNotNull("unpaid: the pay dialog stays", shown("wechat_qr"))

        // markPaid takes the order id the server recorded for this account.
        assertTrue(server.markPaid(server.lastOrder(phone)))
        until("paid") { shown("wechat_qr") == null }
        assertTrue(toasted(R.string.pay_done))
        tap("my_package")
        // Waits until either of the two package descriptions shows text.
        until("the package shown") {
            listOf("time_package_description", "month_package_description").any { (shown(it) as TextView?)?.text?.isNotEmpty() == true }
        }
        tabCoversTheDescription()
    }

    /** A package order made beforehand through the app's user manager, and paid. */
    private fun paidOrder(phone: String): String {
        // Asks for a wechat pay order with the arguments "time" and 1; the call is subscribed
        // without its result, and the order is read back from the server instead.
        users.getPayInfoByWechat("time", 1).subscribe()
        until("the order made") { server.lastOrder(phone) != null }
        assertTrue(server.markPaid(server.lastOrder(phone)))
        return server.lastOrder(phone)
    }

    @Test
    fun ordersListThePaidOrderAndTakeAnInvoiceApplication() {
        val phone = loggedIn()
        val order = paidOrder(phone)
        menu("video_meeting_layout")
        tap("my_orders")
        val orders = shown("order_list") as RecyclerView
        until("the order listed") { orders.childCount > 0 }
        tabCoversTheDescription()
        // The listed row's order_sn text contains the order id the server returned.
        assertTrue(orders.getChildAt(0).findViewById<TextView>(R.id.order_sn).text.contains(order))
        host.click(orders.getChildAt(0).findViewById<TextView>(R.id.invoice_status))
        // The invoice form's fields, filled by id in the topmost window that shows them.
        type("invoice_title", "某公司")
        type("tax_number", "91110000")
        type("consignee", "张三")
        type("shipping_address", "北京")
        type("mobile", "13900000000")
        tap("confirm")
        val meeting = host.top as MeetingDetailsActivity
        // The form's confirm opens an InvoiceConfirmFragment, whose own confirm is reached through
        // that fragment's view because the form under it shows a confirm with the same id.
        meeting.supportFragmentManager.fragments.filterIsInstance<InvoiceConfirmFragment>().single()
            .requireView().findViewById<View>(R.id.confirm).let { host.click(it, follow = false) }
        until("applied") { toasted(R.string.apply_invoice_success) }
    }

    @Test
    fun registerSaysSoWhenTheServerCannotBeReached() {
        menu("user_info")
        tap("register")
        val phone = newPhone()
        register(phone)
        // Stopped only after the form is filled, since register needs the server for the code;
        // restarting in finally keeps later tests working even when an assertion fails.
        server.stop()
        try {
            tap("register_confirm")
            until("the failure shown") { text("send_state").contains("连接失败") }
            assertTrue(host.top is MobileRegisterActivity)
        } finally {
            server.restart()
        }
    }
}
