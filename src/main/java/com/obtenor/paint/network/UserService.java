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

import j.a.f_2;

import n.h0;

import r.b;
import r.z.a;
import r.z.o_2;
import r.z.t;

public abstract interface UserService {

    @o_2("invoice/api/applyInvoice")
    f_2<ApplyInvoiceResult> applyInvoice(@t("orderSns") String key);

    @o_2("invoice/api/applyInvoices")
    f_2<BooleanResult> applyInvoices(@a InvoiceParam invoiceParam);

    @r.z.f_2("bindWechat")
    f_2<BooleanResult> bindWechat(@t("code") String key);

    @o_2("user_package/api/buy/packageKey")
    f_2<LongResult> buyBySn(@t("sn") String key, @t("mac") String mac, @t("device") String device);

    @o_2("messageCode/api/checkEmail")
    f_2<BooleanResult> checkEmail(@t("email") String key);

    @o_2("messageCode/api/checkEmailCaptcha")
    f_2<BooleanResult> checkEmailCaptcha(@t("email") String fristKey, @t("captcha") String captchaKey);

    @o_2("messageCode/api/checkMobile")
    f_2<BooleanResult> checkMobile(@t("mobile") String key);

    @o_2("messageCode/api/checkSmsCaptcha")
    f_2<BooleanResult> checkSmsCaptcha(@t("phone") String fristKey, @t("captcha") String captchaKey);

    @r.z.f_2("room/user/close")
    b<BooleanResult> closeRoom(@t("name") String key);

    @o_2("room/api/insertRoom")
    b<LongResult> createRoom(@a CreateRoomParam createRoomParam);

    @o_2("messageCode/api/getEmailCaptcha")
    b<BooleanResult> getEmailCaptcha(@t("email") String key);

    @r.z.f_2("http://note.paint-service.example/getip")
    f_2<h0> getIp();

    @r.z.f_2("packageMonth/api/getPackageMonthInfo")
    f_2<BooleanResult> getMonthPackageInfo();

    @r.z.f_2("packageMonth/api/getApiPackageMonthList")
    f_2<GetMonthPackageResult> getMonthPackageList();

    @r.z.f_2("packageMonth/api/getPackageMonthList")
    f_2<MonthPackageListResult> getMonthPackages();

    @o_2("order/api/beginOrder")
    f_2<GetOrderResult> getOrder(@a OrderParam orderParam);

    @o_2("order/api/getOrderList")
    f_2<GetOrderListResult> getOrderList(@a GetOrderListParam getOrderListParam);

    @r.z.f_2("order/api/checkOrderStatus")
    b<StringResult> getOrderStatus(@t("orderNo") String orderNo);

    @o_2("order/api/beginOrder")
    b<GetOrderResult> getOrderSync(@a OrderParam orderParam);

    @o_2("order/api/sponsorOrderPayment")
    f_2<WXPlaceOrderResult> getPayInfoByWechat(@a OrderParam orderParam);

    @r.z.f_2("/user/ability/room")
    b<LongResult> getRoomAbility(@t("mac") String key);

    @r.z.f_2("room/user/getRoomName")
    b<BooleanResult> getRoomName();

    @o_2("messageCode/api/getSmsCaptcha")
    b<BooleanResult> getSmsCaptcha(@t("phone") String fristKey);

    @r.z.f_2("packageTime/api/getPackageTimeInfo")
    f_2<BooleanResult> getTimePackageInfo();

    @r.z.f_2("packageTime/api/getApiPackageTimeList")
    f_2<GetTimePackageResult> getTimePackageList();

    @r.z.f_2("packageTime/api/getPackageTimeList")
    f_2<TimePackageListResult> getTimePackages();

    @r.z.f_2("principal/getCurUser")
    b<UserInfo> getUserInfo();

    @o_2("user_package/api/getUserPackageInfo")
    f_2<UserPackageInfo> getUserPakgeInfo();

    @o_2("user_package/api/getApiUserPackageList")
    b<UserPackageInfoResult> getUserPakgeList();

    @o_2("/user/api/getWechatUnionId")
    f_2<BooleanResult> getWechatUnionId();

    @r.z.f_2("https://api.weixin.qq.com/cgi-bin/ticket/getticket")
    f_2<WXTicketResult> getWxTicket(@t("access_token") String key, @t("type") int type);

    @r.z.f_2("https://api.weixin.qq.com/cgi-bin/token")
    f_2<WXTokenResult> getWxToken(@t("grant_type") String grantType, @t("appid") String key, @t("secret") String secret);

    @o_2("invoice/gv/api/applyInvoices")
    f_2<BooleanResult> gvApplyInvoices(@a InvoiceParam invoiceParam);

    @o_2("user_package/gv/api/freeRecord")
    f_2<BooleanResult> gvFreeRecord(@t("mac") String key);

    @o_2("order/gv/api/getOrderList")
    f_2<GetOrderListResult> gvGetOrderList(@a GetOrderListParam getOrderListParam);

    @r.z.f_2("order/gv/api/checkOrderStatus")
    b<StringResult> gvGetOrderStatus(@t("orderNo") String orderNo);

    @r.z.f_2("room/gv/mac/getRoomName")
    b<BooleanResult> gvGetRoomName(@t("mac") String key);

    @o_2("user_package/gv/api/getUserPackageInfo")
    f_2<UserPackageInfo> gvGetUserPakgeInfo(@t("mac") String key);

    @o_2("order/gv/api/placeOrder")
    f_2<BooleanResult> gvPlaceOrder(@a GvPlaceOrderParam gvPlaceOrderParam);

    @o_2("user/api/isBindEmail")
    f_2<BooleanResult> isBindEmail();

    @o_2("user/api/isBindMobile")
    f_2<BooleanResult> isBindMobile();

    @o_2("user/api/isBindWechat")
    f_2<BooleanResult> isBindWechat();

    @o_2("/user/api/isPro")
    b<BooleanResult> isPro();

    @o_2("room_members/api/joinRoom")
    b<BooleanResult> joinRoom(@a RoomMembersParam roomMembersParam);

    @o_2("room_members/api/leaveRoom")
    b<BooleanResult> leaveRoom(@a RoomMembersParam roomMembersParam);

    @o_2("login")
    f_2<h0> login(@a UserRequest userRequest);

    @o_2("login")
    b<LoginResult> loginSync(@a UserRequest userRequest);

    @o_2("logout")
    b<BaseResult> logout();

    @r.z.f_2("http://note.paint-service.example/new_wx")
    f_2<h0> newWx();

    @o_2("order/api/notifyOrders")
    b<StringResult> notifyOrders();

    @o_2("/order/api/payPro")
    f_2<PayProResult> payPro();

    @o_2("order/api/sponsorOrderPayment")
    b<WXPlaceOrderResult> placeOrder(@a OrderParam orderParam);

    @o_2("register")
    b<RegisterResult> register(@a UserRequest userRequest);

    @o_2("register")
    f_2<RegisterResult> registerAsync(@a UserRequest userRequest);

    @o_2("registerByEmail")
    b<RegisterResult> registerByEmail(@a UserRequest userRequest);

    @o_2("registerByEmail")
    f_2<RegisterResult> registerByEmailAsync(@a UserRequest userRequest);

    @o_2("reset-pwd")
    f_2<BaseResult> resetPassword(@a ResetPasswordParam resetPasswordParam);

    @o_2("/user/ability/room")
    b<BooleanResult> roomAbility();

    @o_2("messageCode/api/sendEmailCaptcha")
    f_2<BooleanResult> sendEmailCaptcha(@t("email") String key);

    @o_2("messageCode/api/sendSmsCaptcha")
    f_2<BooleanResult> sendSmsCaptcha(@t("phone") String fristKey);

    @o_2("messageCode/api/sendValidCode")
    f_2<BooleanResult> sendValidCode(@t("phone") String key);

    @o_2("user/api/setEmail")
    f_2<BooleanResult> setEmail(@a UserSetEmailParam userSetEmailParam);

    @o_2("user/api/setMobile")
    f_2<BooleanResult> setMobile(@a UserSetMobileParam userSetMobileParam);

    @o_2("invoice/api/submitInvoice")
    f_2<BooleanResult> submitInvoice(@a SumbitInvoiceParam sumbitInvoiceParam);

    @r.z.f_2("serial")
    f_2<StringResult> testSerial(@t("bizCode") String key);

    @r.z.f_2("http://note.paint-service.example/time_")
    f_2<h0> time();

    @o_2("/user/api/unregister")
    b<BooleanResult> unregister();

    @o_2("user/api/updateApiUserMess")
    b<BooleanResult> updateInfo(@a UpdateUserParam updateUserParam);

    @o_2("update-pwd")
    f_2<BaseResult> updatePassword(@a UpdatePasswordParam updatePasswordParam);

    @o_2("room/api/updateTimeConsum")
    b<LongResult> updateRoomTime(@a UpdateRoomTimeParam roomTimeParam);

    @r.z.f_2("wechatLogin")
    b<LoginResult> wechatLogin(@t("unionid") String fristKey, @t("terminal") String secondKey);

    @r.z.f_2("http://note.paint-service.example/wx_ac")
    f_2<h0> wxAc();

    @r.z.f_2("wxLogin")
    b<LoginResult> wxLogin(@t("code") String fristKey, @t("terminal") String secondKey);
}
