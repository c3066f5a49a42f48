/*
 * Offers two WeChat login paths that both end in PanelUserManager.wechatLogin. In the local path,
 * the button calls sendWechatLoginReq to hand off to the installed app. The outcome comes back as
 * a "panelmanager.wechat.login.result" broadcast, and mReceiver turns it into a login on a new
 * thread. In the other-device path, onCreateView requests a login QR through getWechatLoginQr and
 * shows the image. When onAuthFinish reports success, the returned code is used to log in. Success
 * sends a login event, and failure shows a toast that includes getErrorInfo. The receiver is
 * registered in onAttach and removed in onDetach, and the QR bitmap is freed in onDestroyView.
 */
package com.obtenor.paint.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class LoginByWechatFragment extends BaseFragment {
    private ViewGroup mView = null;
    private Bitmap qrBitmap = null;

    /**
     * Handles the broadcast that reports the result of a login started from the local-app button.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancel and deny each get their own toast. Only ERR_OK goes on to a login, and every
            // other code gets the generic failure.
            int errCode = intent.getIntExtra("wx_resp_error_code", 1);
            XLog.dbg("wechat login: " + errCode);
            switch (errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL :
                    showTost(StringRes.cancel_login);
                    XLog.error("取消登录");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED :
                    XLog.error("拒绝登录");
                    showTost(StringRes.refuse_login);
                    break;
                case BaseResp.ErrCode.ERR_OK :
                    String code = intent.getStringExtra("wx_code");
                    // A missing or empty authorization code fails at once, without a login
                    // request.
                    if (code == null || code.isEmpty()) {
                        showTost(StringRes.failed_login_by_wechat);
                        return;
                    }
                    // The inherited manager reference is copied to a local and checked before use,
                    // so the background lambda captures only non-null managers.
                    PanelManager panelManager = mPanelManager;
                    if (panelManager == null) {
                        showTost(StringRes.failed_login_by_wechat);
                        return;
                    }
                    PanelUserManager userManager = panelManager.getPanelUserManager();
                    if (userManager == null) {
                        showTost(StringRes.failed_login_by_wechat);
                        return;
                    }
                    // wechatLogin runs on a new thread and reports back through showTostOnUi. The
                    // failure text is the localized message followed by ": " and the manager's
                    // error info.
                    Utils.runInNewThread((Object o) -> {
                        try {
                            if(userManager.wechatLogin(code)) {
                                userManager.sendLoginEvent();
                            } else {
                                showTostOnUi(context.getResources().getString(StringRes.failed_login_by_wechat)
                                        + ": " + userManager.getErrorInfo());
                            }
                        } catch (Exception e) {
                            XLog.error("wechat qr login", e);
                            showTostOnUi(StringRes.failed_login_by_wechat);
                        }
                    });
                    break;
                default:
                    XLog.error("未知错误");
                    showTost(StringRes.failed_login_by_wechat);
                    break;
            }
        }
    };

    private void goBack(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Returns silently when the managers are missing. A false return from sendWechatLoginReq is
     * reported as the app not being installed.
     */
    private void onLocalWechatClick(View view) {
        PanelManager panelManager = mPanelManager;
        if (panelManager == null) {
            return;
        }
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }
        if (!panelUserManager.sendWechatLoginReq()) {
            showTostOnUi(StringRes.wx_app_is_not_installed);
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context appContext = getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.login_by_wechat, container, false);

        mView.findViewById(ViewIds.back).setOnClickListener(this::goBack);
        mView.findViewById(ViewIds.local_wechat).setOnClickListener(this::onLocalWechatClick);
        ImageView qrImageView = (ImageView)mView.findViewById(ViewIds.other_wechat_qr);
        // The back and local buttons are already wired at this point, so without managers only the
        // QR path is skipped.
        if (null == mPanelManager) {
            return mView;
        }
        if (mPanelManager.getPanelUserManager() == null) {
            return mView;
        }
        PanelUserManager panelUserManager = mPanelManager.getPanelUserManager();
        panelUserManager.getWechatLoginQr(new OAuthListener() {
            @Override
            public void onAuthGotQrcode(String path, byte[] bytes) {
                if (bytes != null) {
                    // The decoded bitmap is kept in qrBitmap so that onDestroyView can recycle it.
                    // Bytes that cannot be decoded give null, which leaves the image empty.
                    qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    qrImageView.setImageBitmap(qrBitmap);
                } else {
                    qrImageView.setImageBitmap(null);
                    XLog.error("get wechat qr code error, bytes == null.");
                }
            }

            @Override
            public void onQrcodeScanned() {
                XLog.dbg("on qr code scaned");
            }

            @Override
            public void onAuthFinish(OAuthErrCode oAuthErrCode, String s) {
                XLog.dbg("@######## " + oAuthErrCode + " , " + s);
                // If a login has already succeeded, for example through the local-app broadcast,
                // the QR result is ignored so that a second login is not run.
                if (mPanelManager.getPanelUserManager().isLogin()) {
                    return;
                }
                switch (oAuthErrCode) {
                    case WechatAuth_Err_OK :
                        Utils.runInNewThread((Object o) -> {
                            XLog.dbg("wechat login");
                            try {
                                boolean r = panelUserManager.wechatLogin(s);
                                XLog.dbg("wechat login: " + r);
                                if (r) {
                                    showTostOnUi(StringRes.login_success);
                                    panelUserManager.sendLoginEvent();
                                } else {
                                    showTostOnUi(appContext.getResources().getString(StringRes.failed_login_by_wechat)
                                            + ": " + panelUserManager.getErrorInfo());
                                }
                            } catch (Exception e) {
                                XLog.error("wechat qr login", e);
                                showTostOnUi(StringRes.failed_login_by_wechat);
                            }
                        });
                        break;
                    case WechatAuth_Err_Cancel :
                        showTostOnUi(StringRes.cancel_login);
                        break;
                    // A timeout shows the same cancel message as an explicit cancel.
                    case WechatAuth_Err_Timeout :
                        showTostOnUi(StringRes.cancel_login);
                        break;
                    default:
                        showTostOnUi(appContext.getResources().getString(StringRes.failed_login_by_wechat));
                        break;
                }
            }
        });
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("panelmanager.wechat.login.result");
        // From Android 13, RECEIVER_NOT_EXPORTED keeps the receiver from getting other apps'
        // broadcasts. Older releases use the two-argument form, which has no export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycling here ties the QR bitmap's lifetime to the view, and the isRecycled check
        // prevents a second recycle.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
        qrBitmap = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // the receiver may not be registered
        }
    }
}
