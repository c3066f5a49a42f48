/*
 * Declares the account, order, payment, invoice, package and room endpoints as a Retrofit
 * interface, for which Retrofit generates the implementation. Each annotation supplies an HTTP
 * method and path, and each parameter becomes a query field or a request body. Methods that return
 * Observable give a cold stream whose request runs on subscription, which needs an RxJava call
 * adapter on the Retrofit instance. Methods that return Call are run by the caller through execute
 * or enqueue, and each Call runs only once. Several endpoints appear in both forms, so callers can
 * choose blocking or reactive use.
 */
package com.obtenor.paint.network;

import com.obtenor.paint.gson.user.ApplyInvoiceResult;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.CreateRoomParam;
import com.obtenor.paint.gson.user.GetMonthPackageResult;
import com.obtenor.paint.gson.user.GetOrderListParam;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.gson.user.GetOrderResult;
import com.obtenor.paint.gson.user.GetTimePackageResult;
import com.obtenor.paint.gson.user.GvPlaceOrderParam;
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
import com.obtenor.paint.gson.user.SumbitInvoiceParam;
import com.obtenor.paint.gson.user.TimePackageListResult;
import com.obtenor.paint.gson.user.UpdatePasswordParam;
import com.obtenor.paint.gson.user.UpdateRoomTimeParam;
import com.obtenor.paint.gson.user.UpdateUserParam;
import com.obtenor.paint.gson.user.UserInfo;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.gson.user.UserPackageInfoResult;
import com.obtenor.paint.gson.user.UserRequest;
import com.obtenor.paint.gson.user.UserSetEmailParam;
import com.obtenor.paint.gson.user.UserSetMobileParam;
import com.obtenor.paint.gson.user.WXPlaceOrderResult;
import com.obtenor.paint.gson.user.WXTicketResult;
import com.obtenor.paint.gson.user.WXTokenResult;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.GET;

/**
 * Relative paths resolve against the Retrofit base URL and keep its path. Paths that start with a
 * slash keep only the scheme and host, and full URLs ignore the base entirely. With a base ending
 * in a segment such as api/, room/user/close is appended after that segment, while /user/api/isPro
 * replaces it.
 */
public abstract interface UserService {

    @POST("invoice/api/applyInvoice")
    Observable<ApplyInvoiceResult> applyInvoice(@Query("orderSns") String key);

    @POST("invoice/api/applyInvoices")
    Observable<BooleanResult> applyInvoices(@Body InvoiceParam invoiceParam);

    @GET("bindWechat")
    Observable<BooleanResult> bindWechat(@Query("code") String key);

    /**
     * Posts with no body; all three values travel in the query string, in the order sn, mac,
     * device.
     */
    @POST("user_package/api/buy/packageKey")
    Observable<LongResult> buyBySn(@Query("sn") String key, @Query("mac") String mac, @Query("device") String device);

    @POST("messageCode/api/checkEmail")
    Observable<BooleanResult> checkEmail(@Query("email") String key);

    @POST("messageCode/api/checkEmailCaptcha")
    Observable<BooleanResult> checkEmailCaptcha(@Query("email") String fristKey, @Query("captcha") String captchaKey);

    @POST("messageCode/api/checkMobile")
    Observable<BooleanResult> checkMobile(@Query("mobile") String key);

    @POST("messageCode/api/checkSmsCaptcha")
    Observable<BooleanResult> checkSmsCaptcha(@Query("phone") String fristKey, @Query("captcha") String captchaKey);

    /**
     * Returns a Call, so nothing is sent until the caller executes or enqueues it.
     */
    @GET("room/user/close")
    Call<BooleanResult> closeRoom(@Query("name") String key);

    @POST("room/api/insertRoom")
    Call<LongResult> createRoom(@Body CreateRoomParam createRoomParam);

    @POST("messageCode/api/getEmailCaptcha")
    Call<BooleanResult> getEmailCaptcha(@Query("email") String key);

    /**
     * The full URL overrides the base URL. A raw ResponseBody skips conversion, so the subscriber
     * reads and must close the body itself; the same holds for newWx, time and wxAc.
     */
    @GET("http://note.paint-service.example/getip")
    Observable<ResponseBody> getIp();

    @GET("packageMonth/api/getPackageMonthInfo")
    Observable<BooleanResult> getMonthPackageInfo();

    @GET("packageMonth/api/getApiPackageMonthList")
    Observable<GetMonthPackageResult> getMonthPackageList();

    @GET("packageMonth/api/getPackageMonthList")
    Observable<MonthPackageListResult> getMonthPackages();

    /**
     * getOrder and getOrderSync post the same OrderParam to beginOrder and differ only in
     * returning an Observable or a Call.
     */
    @POST("order/api/beginOrder")
    Observable<GetOrderResult> getOrder(@Body OrderParam orderParam);

    @POST("order/api/getOrderList")
    Observable<GetOrderListResult> getOrderList(@Body GetOrderListParam getOrderListParam);

    @GET("order/api/checkOrderStatus")
    Call<StringResult> getOrderStatus(@Query("orderNo") String orderNo);

    @POST("order/api/beginOrder")
    Call<GetOrderResult> getOrderSync(@Body OrderParam orderParam);

    /**
     * Shares its endpoint and body type with placeOrder. The WXPlaceOrderResult it returns offers
     * getPayCode, getPrepayId and getOrderId as null-checked shortcuts into the nested result.
     */
    @POST("order/api/sponsorOrderPayment")
    Observable<WXPlaceOrderResult> getPayInfoByWechat(@Body OrderParam orderParam);

    /**
     * A GET with a mac query on this path returns a LongResult. roomAbility posts to the same path
     * without parameters and gets a BooleanResult, so only the HTTP method tells the two requests
     * apart.
     */
    @GET("/user/ability/room")
    Call<LongResult> getRoomAbility(@Query("mac") String key);

    @GET("room/user/getRoomName")
    Call<BooleanResult> getRoomName();

    @POST("messageCode/api/getSmsCaptcha")
    Call<BooleanResult> getSmsCaptcha(@Query("phone") String fristKey);

    @GET("packageTime/api/getPackageTimeInfo")
    Observable<BooleanResult> getTimePackageInfo();

    @GET("packageTime/api/getApiPackageTimeList")
    Observable<GetTimePackageResult> getTimePackageList();

    @GET("packageTime/api/getPackageTimeList")
    Observable<TimePackageListResult> getTimePackages();

    @GET("principal/getCurUser")
    Call<UserInfo> getUserInfo();

    /**
     * The user form takes no parameters, while gvGetUserPakgeInfo posts to the gv path with a mac
     * query; both parse into the same UserPackageInfo.
     */
    @POST("user_package/api/getUserPackageInfo")
    Observable<UserPackageInfo> getUserPakgeInfo();

    @POST("user_package/api/getApiUserPackageList")
    Call<UserPackageInfoResult> getUserPakgeList();

    @POST("/user/api/getWechatUnionId")
    Observable<BooleanResult> getWechatUnionId();

    /**
     * The request goes straight to the WeChat API host, bypassing the base URL; the int type is
     * written into the query as decimal text.
     */
    @GET("https://api.weixin.qq.com/cgi-bin/ticket/getticket")
    Observable<WXTicketResult> getWxTicket(@Query("access_token") String key, @Query("type") int type);

    @GET("https://api.weixin.qq.com/cgi-bin/token")
    Observable<WXTokenResult> getWxToken(@Query("grant_type") String grantType, @Query("appid") String key, @Query("secret") String secret);

    @POST("invoice/gv/api/applyInvoices")
    Observable<BooleanResult> gvApplyInvoices(@Body InvoiceParam invoiceParam);

    /**
     * The gv endpoints mirror user endpoints under a gv path segment. Where one of them identifies
     * a device or room, it passes a mac query that the matching user endpoint does not take.
     */
    @POST("user_package/gv/api/freeRecord")
    Observable<BooleanResult> gvFreeRecord(@Query("mac") String key);

    @POST("order/gv/api/getOrderList")
    Observable<GetOrderListResult> gvGetOrderList(@Body GetOrderListParam getOrderListParam);

    @GET("order/gv/api/checkOrderStatus")
    Call<StringResult> gvGetOrderStatus(@Query("orderNo") String orderNo);

    @GET("room/gv/mac/getRoomName")
    Call<BooleanResult> gvGetRoomName(@Query("mac") String key);

    @POST("user_package/gv/api/getUserPackageInfo")
    Observable<UserPackageInfo> gvGetUserPakgeInfo(@Query("mac") String key);

    @POST("order/gv/api/placeOrder")
    Observable<BooleanResult> gvPlaceOrder(@Body GvPlaceOrderParam gvPlaceOrderParam);

    @POST("user/api/isBindEmail")
    Observable<BooleanResult> isBindEmail();

    @POST("user/api/isBindMobile")
    Observable<BooleanResult> isBindMobile();

    @POST("user/api/isBindWechat")
    Observable<BooleanResult> isBindWechat();

    @POST("/user/api/isPro")
    Call<BooleanResult> isPro();

    @POST("room_members/api/joinRoom")
    Call<BooleanResult> joinRoom(@Body RoomMembersParam roomMembersParam);

    @POST("room_members/api/leaveRoom")
    Call<BooleanResult> leaveRoom(@Body RoomMembersParam roomMembersParam);

    /**
     * login returns the unparsed ResponseBody, while loginSync posts the same UserRequest and
     * parses the reply into a LoginResult. The two differ in call style and in who decodes the
     * reply.
     */
    @POST("login")
    Observable<ResponseBody> login(@Body UserRequest userRequest);

    @POST("login")
    Call<LoginResult> loginSync(@Body UserRequest userRequest);

    @POST("logout")
    Call<BaseResult> logout();

    @GET("http://note.paint-service.example/new_wx")
    Observable<ResponseBody> newWx();

    @POST("order/api/notifyOrders")
    Call<StringResult> notifyOrders();

    @POST("/order/api/payPro")
    Observable<PayProResult> payPro();

    @POST("order/api/sponsorOrderPayment")
    Call<WXPlaceOrderResult> placeOrder(@Body OrderParam orderParam);

    /**
     * register and registerByEmail each come as a Call and an Async Observable variant, all
     * posting the same UserRequest body.
     */
    @POST("register")
    Call<RegisterResult> register(@Body UserRequest userRequest);

    @POST("register")
    Observable<RegisterResult> registerAsync(@Body UserRequest userRequest);

    @POST("registerByEmail")
    Call<RegisterResult> registerByEmail(@Body UserRequest userRequest);

    @POST("registerByEmail")
    Observable<RegisterResult> registerByEmailAsync(@Body UserRequest userRequest);

    @POST("reset-pwd")
    Observable<BaseResult> resetPassword(@Body ResetPasswordParam resetPasswordParam);

    @POST("/user/ability/room")
    Call<BooleanResult> roomAbility();

    @POST("messageCode/api/sendEmailCaptcha")
    Observable<BooleanResult> sendEmailCaptcha(@Query("email") String key);

    @POST("messageCode/api/sendSmsCaptcha")
    Observable<BooleanResult> sendSmsCaptcha(@Query("phone") String fristKey);

    @POST("messageCode/api/sendValidCode")
    Observable<BooleanResult> sendValidCode(@Query("phone") String key);

    @POST("user/api/setEmail")
    Observable<BooleanResult> setEmail(@Body UserSetEmailParam userSetEmailParam);

    @POST("user/api/setMobile")
    Observable<BooleanResult> setMobile(@Body UserSetMobileParam userSetMobileParam);

    /**
     * Unlike applyInvoice, which passes order numbers as a query, this sends them inside the body
     * as orderSns.
     */
    @POST("invoice/api/submitInvoice")
    Observable<BooleanResult> submitInvoice(@Body SumbitInvoiceParam sumbitInvoiceParam);

    @GET("serial")
    Observable<StringResult> testSerial(@Query("bizCode") String key);

    @GET("http://note.paint-service.example/time_")
    Observable<ResponseBody> time();

    @POST("/user/api/unregister")
    Call<BooleanResult> unregister();

    @POST("user/api/updateApiUserMess")
    Call<BooleanResult> updateInfo(@Body UpdateUserParam updateUserParam);

    @POST("update-pwd")
    Observable<BaseResult> updatePassword(@Body UpdatePasswordParam updatePasswordParam);

    /**
     * The body carries a room name and a minute count, and the LongResult reply comes back through
     * a Call.
     */
    @POST("room/api/updateTimeConsum")
    Call<LongResult> updateRoomTime(@Body UpdateRoomTimeParam roomTimeParam);

    /**
     * wechatLogin and wxLogin both GET a LoginResult with terminal as the second query; they
     * differ only in sending a unionid or a code first.
     */
    @GET("wechatLogin")
    Call<LoginResult> wechatLogin(@Query("unionid") String fristKey, @Query("terminal") String secondKey);

    @GET("http://note.paint-service.example/wx_ac")
    Observable<ResponseBody> wxAc();

    @GET("wxLogin")
    Call<LoginResult> wxLogin(@Query("code") String fristKey, @Query("terminal") String secondKey);
}
