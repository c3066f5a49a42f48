/*
 * Keeps the signed-in user's session and profile in one process-wide instance and turns screen
 * actions into UserService requests. Password and WeChat logins both go through startSession,
 * which stores the token in UserServiceImpl.token, sets login, and then fills and saves the
 * profile through loadUserInfo, checkPro and saveAutoLogin. At construction, restoreAutoLogin
 * rebuilds the same state from SharedPreferences and has the server confirm it in the background.
 * errorInfo is shared by all calls and holds the last failure message. WeChat QR login runs one
 * authorization at a time: getWechatLoginQr fetches a ticket, authWechatQr signs it and starts the
 * SDK, and finishWechatQr hands the result to every waiting listener and resets the state.
 */
package com.obtenor.paint;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.CreateRoomParam;
import com.obtenor.paint.gson.user.GetOrderListParam;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.gson.user.GetOrderResult;
import com.obtenor.paint.gson.user.InvoiceParam;
import com.obtenor.paint.gson.user.LoginResult;
import com.obtenor.paint.gson.user.LongResult;
import com.obtenor.paint.gson.user.MonthPackageListResult;
import com.obtenor.paint.gson.user.OrderParam;
import com.obtenor.paint.gson.user.PayProResult;
import com.obtenor.paint.gson.user.RegisterResult;
import com.obtenor.paint.gson.user.ResetPasswordParam;
import com.obtenor.paint.gson.user.RoomMembersParam;
import com.obtenor.paint.gson.user.StringResult;
import com.obtenor.paint.gson.user.TimePackageListResult;
import com.obtenor.paint.gson.user.UpdatePasswordParam;
import com.obtenor.paint.gson.user.UpdateRoomTimeParam;
import com.obtenor.paint.gson.user.UpdateUserParam;
import com.obtenor.paint.gson.user.UserInfo;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.gson.user.UserRequest;
import com.obtenor.paint.gson.user.UserSetEmailParam;
import com.obtenor.paint.gson.user.UserSetMobileParam;
import com.obtenor.paint.gson.user.WXPlaceOrderResult;
import com.obtenor.paint.gson.user.WXTicketResult;
import com.obtenor.paint.network.UserService;
import com.obtenor.paint.network.UserServiceImpl;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * The signed-in user of the account server (UserService): login by password or WeChat, register,
 * captchas, passwords, bindings, Pro, packages, orders, invoices and the meeting rooms' bookkeeping.
 *
 * Calls that return an Observable run on an io thread and deliver on the main thread. The others
 * block, so screens call them from a worker thread. The session token is the access-token cookie
 * (UserServiceImpl.token) and is kept for auto-login until clearAutoLogin.
 */
public class PanelUserManager {

    /** Events sent to OnUserEventListener. */
    public static final int EVENT_LOGIN = 1;
    public static final int EVENT_LOGOUT = 2;
    public static final int EVENT_REGISTER = 3;
    public static final int EVENT_PAY_DONE = 4;
    public static final int EVENT_USER_DISMISS = 5;

    /**
     * Registered through addOnUserEventListener. sendEvent posts one call per listener at send
     * time, so a listener removed after an event was sent still gets that queued call.
     */
    public interface OnUserEventListener {
        /**
         * Called on the main thread with one of the EVENT_ values.
         */
        void onUserEvent(int event);
    }

    /**
     * Only exposed through getMAxPassword_length; nothing in this class checks a password against
     * it.
     */
    private static final int MAX_PASSWORD_LENGTH = 16;
    private static final String TERMINAL = "android";
    /**
     * Orders per page in orderPage, so each page covers 50 orders.
     */
    private static final int ORDER_PAGE_SIZE = 50;
    // WeChat open platform app, as in WXEntryActivity; the tree holds placeholders only
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    /**
     * Used by both the in-app login request and the QR authorization.
     */
    private static final String WX_SCOPE = "snsapi_userinfo";
    /**
     * SharedPreferences file that holds the token and the user's names for auto-login;
     * clearAutoLogin empties the whole file.
     */
    private static final String PREFS = "panel_user";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile PanelUserManager instance = null;
    /**
     * Static so the static sendWechatPay can reach it; it stays null until the first getInstance,
     * and each later getInstance replaces it.
     */
    private static volatile Context appContext = null;
    /**
     * Shared by every gsonToString call.
     */
    private static final Gson gson = new Gson();

    private final UserService userService;
    /**
     * CopyOnWriteArrayList lets sendEvent iterate without a lock while screens add or remove
     * listeners on other threads.
     */
    private final List<OnUserEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * These fields are volatile because they are written on io threads and read on the main
     * thread. login can be true before the server has confirmed a restored session.
     */
    private volatile boolean login = false;
    private volatile boolean pro = false;
    private volatile String userName = null;
    private volatile String mobile = null;
    private volatile String email = null;
    private volatile String errorInfo = null;

    // WeChat QR login: one authorization at a time, shared by the screens that show its QR
    private IDiffDevOAuth wechatOAuth = null;
    /**
     * Waiting listeners of the running QR authorization; finishWechatQr and clearWechatQr empty
     * it.
     */
    private final List<OAuthListener> qrListeners = new CopyOnWriteArrayList<>();
    /**
     * True from the first getWechatLoginQr until the authorization ends or is cleared; it keeps a
     * second authorization from starting.
     */
    private boolean qrRequested = false;
    /**
     * The last QR received, replayed to listeners that join late; null until the SDK sends one.
     */
    private byte[] qrImage = null;

    private PanelUserManager(Context context) {
        // userService must be set before restoreAutoLogin, because its background check calls it.
        // prefs() can already read appContext, since getInstance assigns appContext before calling
        // this constructor.
        userService = UserServiceImpl.getUserService(context, null);
        restoreAutoLogin();
    }

    public static PanelUserManager getInstance(Context context) {
        // the application context, never an activity: the manager outlives every screen
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Double-checked locking. Later calls with another context only update appContext and
        // never rebuild the instance.
        if (instance == null) {
            synchronized (PanelUserManager.class) {
                if (instance == null) {
                    instance = new PanelUserManager(appContext);
                }
            }
        }
        return instance;
    }

    public static String gsonToString(Object object) {
        // Serializes any object with the shared Gson, for example to log a request.
        return gson.toJson(object);
    }

    public static int getMAxPassword_length() {
        return MAX_PASSWORD_LENGTH;
    }

    // ---------------------------------------------------------------- state

    public boolean isLogin() {
        return login;
    }

    /**
     * Pro as the server last told it (checkPro); false when logged out.
     */
    public boolean isPro() {
        // Also checks login, so a pro flag left over from before a logout never shows.
        return login && pro;
    }

    public String getUserName() {
        return userName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setLocalEmail(String email) {
        // Saved only while logged in, because saveAutoLogin returns early otherwise.
        this.email = email;
        saveAutoLogin();
    }

    /**
     * The server's message (or the connection error) of the last call that failed.
     */
    public String getErrorInfo() {
        return errorInfo;
    }

    // ---------------------------------------------------------------- login

    /**
     * Logs in by mobile or email and password; done gets true or false on the main thread, and
     * getErrorInfo() tells why a login failed.
     */
    public void login(String account, String password, Consumer<Boolean> done) {
        // fromCallable runs loginSync on an io thread. An IOException becomes false, with
        // errorInfo set to its message. A refusal by the server is already false, with errorInfo
        // set by startSession. The second handler of subscribe only logs errors thrown by done
        // itself.
        Observable.fromCallable(() -> loginSync(account, password))
                .subscribeOn(Schedulers.io())
                .onErrorReturn(e -> {
                    XLog.error("login", e);
                    errorInfo = e.getMessage();
                    return false;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done, e -> XLog.error("login result", e));
    }

    private boolean loginSync(String account, String password) throws IOException {
        // The captcha is null for a password login.
        UserRequest request = newRequest(account, password, null);
        return startSession(userService.loginSync(request).execute());
    }

    /**
     * Exchanges the code WeChat gave (app or QR authorization) for a session. Blocking.
     */
    public boolean wechatLogin(String code) throws IOException {
        // Uses the same session path as a password login, so it blocks for the profile and Pro
        // requests too.
        return startSession(userService.wxLogin(code, TERMINAL).execute());
    }

    /**
     * Returns true once a session exists; the later profile, Pro and save steps cannot turn that
     * into false.
     */
    private boolean startSession(Response<LoginResult> response) {
        LoginResult result = response.body();
        // A null body covers HTTP errors and empty replies; errorInfo then reads like "401
        // Unauthorized".
        if (result == null) {
            errorInfo = response.code() + " " + response.message();
            return false;
        }
        if (!result.isSuccess()) {
            errorInfo = result.getMsg();
            return false;
        }
        // The token is taken from the result body first and from the access-token cookie
        // otherwise.
        String token = result.getResult();
        if (token == null || token.isEmpty()) {
            token = tokenFromCookies(response.headers().values("Set-Cookie"));
        }
        // Set to an empty string, never null, when neither source had a token.
        UserServiceImpl.token = token == null ? "" : token;
        // The order matters. checkPro returns false at once unless login is true, both requests
        // need the token, and saveAutoLogin comes last so that it stores the names just loaded.
        login = true;
        errorInfo = null;
        loadUserInfo();
        checkPro();
        saveAutoLogin();
        return true;
    }

    /**
     * Returns the first access-token value found: a header "access-token=abc; Path=/; HttpOnly"
     * gives "abc". Returns null when no cookie has it.
     */
    private static String tokenFromCookies(List<String> cookies) {
        for (String cookie : cookies) {
            for (String part : cookie.split(";")) {
                part = part.trim();
                if (part.startsWith("access-token=")) {
                    return part.substring("access-token=".length());
                }
            }
        }
        return null;
    }

    /**
     * Reads name, mobile and email of the session. Returns false only when the server refuses the
     * session; a connection failure keeps what is known.
     */
    private boolean loadUserInfo() {
        try {
            // An HTTP error gives a null body, which counts here as a refusal; restoreAutoLogin
            // then drops the saved session.
            UserInfo info = userService.getUserInfo().execute().body();
            if (info == null || !info.isSuccess()) {
                return false;
            }
            UserInfo.ResultBean user = info.getResult();
            // A success without a user object keeps the names already known.
            if (user != null) {
                userName = user.getUsername();
                mobile = user.getMobile();
                email = user.getEmail();
            }
        } catch (IOException e) {
            XLog.error("get user info", e);
        }
        return true;
    }

    /**
     * Ends the session here whatever the server answers. Auto-login stays until clearAutoLogin.
     */
    public BaseResult logout() throws IOException {
        // finally ends the local session even when execute throws; the IOException still reaches
        // the caller. The saved auto-login is left alone.
        try {
            Response<BaseResult> response = userService.logout().execute();
            BaseResult result = response.body();
            // When there is no body, the result carries the HTTP code and message instead.
            return result != null ? result : failure(new BaseResult(), response);
        } finally {
            clearSession();
        }
    }

    /**
     * Leaves the preferences, errorInfo and the QR state untouched.
     */
    private void clearSession() {
        login = false;
        pro = false;
        userName = null;
        mobile = null;
        email = null;
        UserServiceImpl.token = "";
    }

    public void clearAutoLogin() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply writes in the background; the file is empty for later reads at once.
            prefs.edit().clear().apply();
        }
    }

    private SharedPreferences prefs() {
        Context context = appContext;
        // Null until getInstance has run, so saving and restoring do nothing before then.
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void saveAutoLogin() {
        SharedPreferences prefs = prefs();
        // The login check means nothing is written after clearSession.
        if (prefs == null || !login) {
            return;
        }
        // SharedPreferences removes a key whose value is put as null, so a missing mobile or email
        // leaves no stale value behind.
        prefs.edit()
                .putString("token", UserServiceImpl.token)
                .putString("user_name", userName)
                .putString("mobile", mobile)
                .putString("email", email)
                .apply();
    }

    /**
     * A saved session logs in at once with the saved names; the server is asked in the background
     * and a session it no longer knows is dropped.
     */
    private void restoreAutoLogin() {
        SharedPreferences prefs = prefs();
        String token = prefs == null ? null : prefs.getString("token", null);
        if (token == null || token.isEmpty()) {
            return;
        }
        // isLogin is true at once with the saved names; pro stays false until checkPro runs in the
        // background.
        UserServiceImpl.token = token;
        userName = prefs.getString("user_name", null);
        mobile = prefs.getString("mobile", null);
        email = prefs.getString("email", null);
        login = true;
        // Runs off the main thread because loadUserInfo and checkPro block on the network.
        Schedulers.io().scheduleDirect(() -> {
            // Only a refusal clears the session. A connection failure makes loadUserInfo return
            // true, so the user stays logged in with the saved data.
            if (!loadUserInfo()) {
                XLog.dbg("saved login expired");
                clearSession();
                clearAutoLogin();
            } else {
                checkPro();
                saveAutoLogin();
            }
        });
    }

    // ---------------------------------------------------------------- register and captchas

    public boolean register(String mobile, String password, String captcha) throws IOException {
        // Does not start a session; the caller still has to log in afterwards.
        return accepted(userService.register(newRequest(mobile, password, captcha)).execute());
    }

    public boolean registerByEmail(String email, String password, String captcha) throws IOException {
        return accepted(userService.registerByEmail(newRequest(email, password, captcha)).execute());
    }

    /**
     * Handles errors like startSession: a null body sets errorInfo to the HTTP code and message,
     * and a refusal sets it to the server's message.
     */
    private boolean accepted(Response<RegisterResult> response) {
        RegisterResult result = response.body();
        if (result == null) {
            errorInfo = response.code() + " " + response.message();
            return false;
        }
        if (!result.isSuccess()) {
            errorInfo = result.getMsg();
            return false;
        }
        return true;
    }

    private static UserRequest newRequest(String account, String password, String captcha) {
        UserRequest request = new UserRequest();
        request.setAccount(account);
        request.setPassword(password);
        request.setMessageCode(captcha);
        request.setTerminal(TERMINAL);
        // Every request built here is marked with this terminal and app, for login and for both
        // kinds of registration.
        request.setApp(UserRequest.APP_CLIENT);
        return request;
    }

    /**
     * Sends a captcha to a mobile that has no account yet (registering, binding).
     */
    public Observable<BooleanResult> sendSmsCaptcha(String phone) {
        return async(userService.sendSmsCaptcha(phone));
    }

    /**
     * Sends a captcha to any mobile (forgotten password).
     */
    public Observable<BooleanResult> sendSmsCaptchaNoCheck(String phone) {
        return async(userService.sendValidCode(phone));
    }

    /**
     * Runs on an io thread and delivers on the main thread, like every async call here.
     */
    public Observable<BooleanResult> sendEmailCapthca(String email) {
        return async(userService.sendEmailCaptcha(email));
    }

    /**
     * result true: no account has this email yet.
     */
    public Observable<BooleanResult> checkEmail(String email) {
        return async(userService.checkEmail(email));
    }

    /**
     * result true: no account has this email (so there is no password to reset).
     */
    public Observable<BooleanResult> checkEmailAccount(String email) {
        // Sends the same request as checkEmail; the callers differ only in how they read the
        // answer.
        return async(userService.checkEmail(email));
    }

    /**
     * result true: no account has this mobile.
     */
    public Observable<BooleanResult> checkMobileAccount(String mobile) {
        return async(userService.checkMobile(mobile));
    }

    /**
     * Checks the captcha only and changes no local state.
     */
    public Observable<BooleanResult> checkSmsCaptcha(String phone, String captcha) {
        return async(userService.checkSmsCaptcha(phone, captcha));
    }

    public Observable<BooleanResult> checkEmailCaptcha(String email, String captcha) {
        return async(userService.checkEmailCaptcha(email, captcha));
    }

    // ---------------------------------------------------------------- passwords and user data

    public Observable<BaseResult> resetPassword(String account, String password, String captcha) {
        // Changes nothing locally; a user who is logged in keeps the session.
        ResetPasswordParam param = new ResetPasswordParam();
        param.setAccount(account);
        param.setPassword(password);
        param.setCaptcha(captcha);
        return async(userService.resetPassword(param));
    }

    /**
     * The session and the saved token stay as they are after the change.
     */
    public Observable<BaseResult> updatePassword(String oldPassword, String newPassword) {
        UpdatePasswordParam param = new UpdatePasswordParam();
        param.setOldPassword(oldPassword);
        param.setNewPassword(newPassword);
        return async(userService.updatePassword(param));
    }

    /**
     * Renames the user. Blocking; false when the server refuses or cannot be reached.
     */
    public boolean updateInfo(String userName, String nickName) {
        // Both names are sent to the server, but only userName is kept locally and saved.
        UpdateUserParam param = new UpdateUserParam();
        param.setUsername(userName);
        param.setNickname(nickName);
        try {
            BooleanResult result = userService.updateInfo(param).execute().body();
            // Both success and a true result are required before the local name changes.
            if (result != null && result.isSuccess() && result.isResult()) {
                this.userName = userName;
                saveAutoLogin();
                return true;
            }
            // errorInfo is cleared, not kept, when the server sent no body.
            errorInfo = result == null ? null : result.getMsg();
        } catch (IOException e) {
            XLog.error("update user info", e);
            errorInfo = e.getMessage();
        }
        return false;
    }

    public Observable<BooleanResult> setEmail(String email, String captcha) {
        UserSetEmailParam param = new UserSetEmailParam();
        param.setEmail(email);
        param.setCaptcha(captcha);
        // async wraps the whole chain, so doOnNext runs on the io thread. The email is stored and
        // saved before the subscriber sees the result.
        return async(userService.setEmail(param).doOnNext(result -> {
            if (result.isSuccess() && result.isResult()) {
                setLocalEmail(email);
            }
        }));
    }

    public Observable<BooleanResult> setMobile(String mobile, String captcha) {
        UserSetMobileParam param = new UserSetMobileParam();
        param.setMobile(mobile);
        param.setCaptcha(captcha);
        // Same flow as setEmail: the mobile is stored and saved before the result is delivered.
        return async(userService.setMobile(param).doOnNext(result -> {
            if (result.isSuccess() && result.isResult()) {
                this.mobile = mobile;
                saveAutoLogin();
            }
        }));
    }

    public Observable<BooleanResult> isBindWechat() {
        return async(userService.isBindWechat());
    }

    public Observable<BooleanResult> bindWechat(String code) {
        // code is the one WeChat gave after the app or QR authorization, the same kind that
        // wechatLogin takes.
        return async(userService.bindWechat(code));
    }

    /**
     * Deletes the account. Blocking; on success the session and auto-login are gone.
     */
    public BooleanResult unregister() {
        try {
            Response<BooleanResult> response = userService.unregister().execute();
            BooleanResult result = response.body();
            if (result == null) {
                // A null body gives a BooleanResult that carries the HTTP code and message.
                return failure(new BooleanResult(), response);
            }
            // Only success with a true result deletes the local session and the saved token.
            if (result.isSuccess() && result.isResult()) {
                clearSession();
                clearAutoLogin();
            }
            return result;
        } catch (IOException e) {
            XLog.error("unregister", e);
            BooleanResult result = new BooleanResult();
            // Code -1 marks a connection failure; a real HTTP status would be positive.
            result.setCode(-1);
            result.setMsg(e.getMessage());
            return result;
        }
    }

    // ---------------------------------------------------------------- Pro

    /**
     * Asks the server whether the user is Pro. Blocking. A failed request keeps the last answer.
     */
    public boolean checkPro() {
        // Makes no request when logged out.
        if (!login) {
            pro = false;
            return false;
        }
        try {
            BooleanResult result = userService.isPro().execute().body();
            if (result != null && result.isSuccess()) {
                pro = result.isResult();
            } else {
                // A reply that is missing or unsuccessful turns Pro off. Only an IOException keeps
                // the earlier answer.
                pro = false;
                errorInfo = result == null ? null : result.getMsg();
            }
        } catch (IOException e) {
            XLog.error("check pro", e);
            errorInfo = e.getMessage();
        }
        // Runs after every outcome, including an IOException.
        PanelManager.clearVip(); // the board asks again (isVipUser) after each answer
        // Combined with login, so the value returned matches isPro().
        return isPro();
    }

    /**
     * Orders the Pro upgrade: price and WeChat pay data. The order is paid through WeChat;
     * checkPro tells when it has been.
     */
    public Observable<PayProResult> payPro() {
        return async(userService.payPro());
    }

    // ---------------------------------------------------------------- packages and orders

    public Observable<UserPackageInfo> getUserPackageInfo() {
        return async(userService.getUserPakgeInfo());
    }

    public Observable<UserPackageInfo> gvGetUserPackageInfo(String mac) {
        return async(userService.gvGetUserPakgeInfo(mac));
    }

    public Observable<TimePackageListResult> getTimePackages() {
        return async(userService.getTimePackages());
    }

    public Observable<MonthPackageListResult> getMonthPackages() {
        return async(userService.getMonthPackages());
    }

    /**
     * Prices a package ("time" or "month" and its id) before paying for it.
     */
    public Observable<GetOrderResult> placeOrder(String packageType, int packageId) {
        // Uses the same parameters as getPayInfoByWechat, so the price shown and the order paid
        // describe the same package.
        return async(userService.getOrder(orderParam(packageType, packageId)));
    }

    /**
     * Makes the order for a package and returns its number with the WeChat pay data.
     */
    public Observable<WXPlaceOrderResult> getPayInfoByWechat(String packageType, int packageId) {
        return async(userService.getPayInfoByWechat(orderParam(packageType, packageId)));
    }

    /**
     * Shared by pricing and paying; packageType is "time" or "month" and packageId becomes the
     * target id.
     */
    private static OrderParam orderParam(String packageType, int packageId) {
        OrderParam param = new OrderParam();
        param.setOrderNormal();
        param.setPackageType(packageType);
        param.setTargetId(packageId);
        return param;
    }

    /**
     * result "success" once the order is paid. Blocking.
     */
    public StringResult getOrderStatus(String orderNo) throws IOException {
        // Callers poll this until the result is "success". A null body becomes a StringResult with
        // the HTTP code and message.
        Response<StringResult> response = userService.getOrderStatus(orderNo).execute();
        StringResult result = response.body();
        return result != null ? result : failure(new StringResult(), response);
    }

    public Observable<LongResult> buyBySn(String sn, String mac, String device) {
        return async(userService.buyBySn(sn, mac, device));
    }

    /**
     * One page (from 0) of the user's paid orders.
     */
    public Observable<GetOrderListResult> getOrderInofs(int page) {
        return async(userService.getOrderList(orderPage(page)));
    }

    public Observable<GetOrderListResult> gvGetOrderInofs(int page) {
        return async(userService.gvGetOrderList(orderPage(page)));
    }

    /**
     * The page here counts from 0 and the server's from 1: page 2 becomes pageNum 3 and covers
     * orders 101 to 150.
     */
    private static GetOrderListParam orderPage(int page) {
        GetOrderListParam param = new GetOrderListParam();
        param.setPageNum(page + 1);
        param.setPageSize(ORDER_PAGE_SIZE);
        return param;
    }

    public Observable<BooleanResult> applyInvoices(String title, String taxNumber, String consignee,
                                                   String address, String mobile, String orderSn) {
        return async(userService.applyInvoices(invoice(title, taxNumber, consignee, address, mobile, orderSn)));
    }

    public Observable<BooleanResult> gvApplyInvoices(String title, String taxNumber, String consignee,
                                                     String address, String mobile, String orderSn) {
        return async(userService.gvApplyInvoices(invoice(title, taxNumber, consignee, address, mobile, orderSn)));
    }

    /**
     * Used by both invoice calls. orderSn goes into the order list field as one string.
     */
    private static InvoiceParam invoice(String title, String taxNumber, String consignee,
                                        String address, String mobile, String orderSn) {
        InvoiceParam param = new InvoiceParam();
        param.setInvoiceTitle(title);
        param.setTaxNumber(taxNumber);
        param.setConsignee(consignee);
        param.setShippingAddress(address);
        param.setConsigneeMobile(mobile);
        param.setOrderSns(orderSn);
        return param;
    }

    // ---------------------------------------------------------------- meeting rooms (blocking)

    public LongResult createRoom(String roomId, String roomName) throws IOException {
        CreateRoomParam param = new CreateRoomParam();
        param.setRoomId(roomId);
        param.setRoomName(roomName);
        // The device model is sent as the room's owning device.
        param.setRoomOwnDevice(Build.MODEL);
        param.setStatus(1);
        Response<LongResult> response = userService.createRoom(param).execute();
        // A null body becomes a LongResult with the HTTP code and message; the same holds for the
        // other room calls below.
        return response.body() != null ? response.body() : failure(new LongResult(), response);
    }

    public LongResult updateRoomTime(String room, int minutes) throws IOException {
        UpdateRoomTimeParam param = new UpdateRoomTimeParam();
        param.setRoom(room);
        // The number of minutes is sent as given; nothing here checks its range.
        param.setMinutes(minutes);
        Response<LongResult> response = userService.updateRoomTime(param).execute();
        return response.body() != null ? response.body() : failure(new LongResult(), response);
    }

    public BooleanResult joinRoom(String room) throws IOException {
        Response<BooleanResult> response = userService.joinRoom(roomMembers(room)).execute();
        return response.body() != null ? response.body() : failure(new BooleanResult(), response);
    }

    public BooleanResult leaveRoom(String room) throws IOException {
        Response<BooleanResult> response = userService.leaveRoom(roomMembers(room)).execute();
        return response.body() != null ? response.body() : failure(new BooleanResult(), response);
    }

    public BooleanResult closeRoom(String room) throws IOException {
        Response<BooleanResult> response = userService.closeRoom(room).execute();
        return response.body() != null ? response.body() : failure(new BooleanResult(), response);
    }

    private static RoomMembersParam roomMembers(String room) {
        RoomMembersParam param = new RoomMembersParam();
        param.setRoom(room);
        return param;
    }

    /**
     * Whether the user's package allows high quality video in rooms; false when unknown.
     */
    public boolean checkRoomAbility() {
        try {
            // A null body, a failure or a connection error all give false.
            BooleanResult result = userService.roomAbility().execute().body();
            return result != null && result.isSuccess() && result.isResult();
        } catch (IOException e) {
            XLog.error("room ability", e);
            return false;
        }
    }

    // ---------------------------------------------------------------- WeChat

    /**
     * Asks the WeChat app for a login; its answer comes back through WXEntryActivity. False when
     * WeChat is not installed or refuses the request.
     */
    public boolean sendWechatLoginReq() {
        IWXAPI api = wechatApi();
        if (api == null) {
            return false;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = WX_SCOPE;
        // A fresh random state for each request; it is not kept here.
        req.state = UUID.randomUUID().toString();
        return api.sendReq(req);
    }

    /**
     * Opens WeChat pay for an order; false when WeChat is not installed or refuses the request.
     */
    public static boolean sendWechatPay(String partnerId, String prepayId) {
        // Static, but it needs appContext, so it works only after getInstance has run.
        IWXAPI api = wechatApi();
        if (api == null) {
            return false;
        }
        PayReq req = new PayReq();
        req.appId = WX_APP_ID;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        // The nonce is a random UUID without dashes, 32 hex characters; the timestamp is in whole
        // seconds.
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        return api.sendReq(req);
    }

    /**
     * Builds and registers a new IWXAPI on each call. Returns null before getInstance has run or
     * when WeChat is not installed.
     */
    private static IWXAPI wechatApi() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
        if (!api.isWXAppInstalled()) {
            return null;
        }
        api.registerApp(WX_APP_ID);
        return api;
    }

    /**
     * Starts a WeChat QR login early so that its QR is ready when a screen asks for it.
     */
    public void preloadWechatLoginQr(OAuthListener listener) {
        // Starting early and asking later go through the same path, so a screen's later call joins
        // this authorization and gets its cached QR.
        getWechatLoginQr(listener);
    }

    /**
     * Gets a QR for logging in from WeChat on another device. The listener gets the QR image, the
     * scan and, at the end, the code for wechatLogin or bindWechat. One authorization runs at a
     * time; a listener added while it runs gets the QR already received.
     */
    public synchronized void getWechatLoginQr(OAuthListener listener) {
        // The listener is added before the qrRequested check, so it also joins an authorization
        // that is already running. The replayed QR comes with a null path.
        if (listener != null) {
            qrListeners.add(listener);
            if (qrImage != null) {
                listener.onAuthGotQrcode(null, qrImage);
            }
        }
        if (qrRequested) {
            return;
        }
        // Set before any async work, so a second call made during the ticket request does not
        // start another authorization.
        qrRequested = true;
        if (WX_APP_ID.startsWith("YOUR_")) {
            // no WeChat app is configured: WeChat would refuse the placeholder app id
            XLog.error("wechat qr login: no WeChat app id");
            // Posted to an io thread, so listeners get onAuthFinish after this call has returned
            // and outside this method's lock.
            Schedulers.io().scheduleDirect(() -> finishWechatQr(OAuthErrCode.WechatAuth_Err_NormalErr, null));
            return;
        }
        // The token and ticket requests are chained with no observeOn, so authWechatQr runs on an
        // io thread. A failure in either request ends the authorization with a network error.
        userService.getWxToken("client_credential", WX_APP_ID, WX_APP_SECRET)
                .flatMap(token -> userService.getWxTicket(token.getAccess_token(), 2))
                .subscribeOn(Schedulers.io())
                .subscribe(this::authWechatQr, e -> {
                    XLog.error("wechat qr ticket", e);
                    finishWechatQr(OAuthErrCode.WechatAuth_Err_NetworkErr, null);
                });
    }

    /**
     * Exceptions thrown here, such as a missing SHA-1, go to the error handler of subscribe, which
     * ends the authorization with a network error.
     */
    private synchronized void authWechatQr(WXTicketResult ticket) throws Exception {
        // clearWechatQr may have run while the ticket was being fetched; the late ticket is then
        // dropped.
        if (!qrRequested) {
            return;
        }
        if (ticket.getErrcode() != 0 || ticket.getTicket() == null) {
            XLog.error("wechat qr ticket: " + ticket.getErrmsg());
            finishWechatQr(OAuthErrCode.WechatAuth_Err_NormalErr, null);
            return;
        }
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The keys are in ascending order, and the same nonce and timestamp go to auth below, so
        // the signature covers exactly what is sent.
        String plain = "appid=" + WX_APP_ID + "&noncestr=" + nonce + "&sdk_ticket=" + ticket.getTicket()
                + "&timestamp=" + timestamp;
        StringBuilder signature = new StringBuilder();
        // Lowercase hex of the 20-byte SHA-1 digest, two digits per byte, 40 characters in all; a
        // byte 0x0a becomes "0a".
        for (byte b : MessageDigest.getInstance("SHA-1").digest(plain.getBytes(StandardCharsets.UTF_8))) {
            signature.append(String.format("%02x", b));
        }
        wechatOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
        wechatOAuth.auth(WX_APP_ID, WX_SCOPE, nonce, timestamp, signature.toString(), new OAuthListener() {
            @Override
            public void onAuthGotQrcode(String path, byte[] image) {
                // The lock covers only the cache. Listeners are called outside it, over a snapshot
                // of the list.
                synchronized (PanelUserManager.this) {
                    qrImage = image;
                }
                for (OAuthListener l : qrListeners) {
                    l.onAuthGotQrcode(path, image);
                }
            }

            @Override
            public void onQrcodeScanned() {
                for (OAuthListener l : qrListeners) {
                    l.onQrcodeScanned();
                }
            }

            @Override
            public void onAuthFinish(OAuthErrCode errCode, String authCode) {
                // The SDK's final code or error is passed on to every waiting listener.
                finishWechatQr(errCode, authCode);
            }
        });
    }

    /**
     * The listeners are copied and reset under the lock and called outside it, so a listener can
     * call getWechatLoginQr from onAuthFinish and start a new authorization. wechatOAuth is left
     * as it was.
     */
    private void finishWechatQr(OAuthErrCode errCode, String authCode) {
        List<OAuthListener> finished;
        synchronized (this) {
            finished = new ArrayList<>(qrListeners);
            qrListeners.clear();
            qrRequested = false;
            qrImage = null;
        }
        for (OAuthListener l : finished) {
            l.onAuthFinish(errCode, authCode);
        }
    }

    /**
     * Stops the QR login and forgets its QR and listeners.
     */
    public synchronized void clearWechatQr() {
        // Stops and detaches the SDK authorization. Waiting listeners are dropped without any
        // onAuthFinish call.
        if (wechatOAuth != null) {
            wechatOAuth.stopAuth();
            wechatOAuth.removeAllListeners();
            wechatOAuth.detach();
            wechatOAuth = null;
        }
        qrListeners.clear();
        qrRequested = false;
        qrImage = null;
    }

    // ---------------------------------------------------------------- events

    public void addOnUserEventListener(OnUserEventListener listener) {
        // The list accepts duplicates, so a listener added twice gets each event twice.
        listeners.add(listener);
    }

    public void removeOnUserEventListener(OnUserEventListener listener) {
        // Removes one occurrence of the listener.
        listeners.remove(listener);
    }

    public void sendLoginEvent() {
        sendEvent(EVENT_LOGIN);
    }

    public void sendLogoutEvent() {
        sendEvent(EVENT_LOGOUT);
    }

    public void sendRegisterEvent() {
        sendEvent(EVENT_REGISTER);
    }

    public void sendPayDoneEvent() {
        sendEvent(EVENT_PAY_DONE);
    }

    /**
     * Tells the host that the user screens are done and may close.
     */
    public void sendUserDismissEvent() {
        sendEvent(EVENT_USER_DISMISS);
    }

    /**
     * Can be called from any thread; each delivery is posted to the main thread on its own.
     */
    private void sendEvent(int event) {
        for (OnUserEventListener listener : listeners) {
            AndroidSchedulers.mainThread().scheduleDirect(() -> listener.onUserEvent(event));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static <T> Observable<T> async(Observable<T> request) {
        // subscribeOn puts the request on an io thread; observeOn moves results and errors to the
        // main thread.
        return request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Fills in and returns the object it was given, for example code 500 with the message
     * "Internal Server Error".
     */
    private static <T extends BaseResult> T failure(T result, Response<?> response) {
        result.setCode(response.code());
        result.setMsg(response.message());
        return result;
    }
}
