/*
 * Offers two ways to log in with WeChat. A button sends a login request to the app on this device,
 * and the answer comes back as a broadcast handled by wechatLoginReceiver. A QR code fetched
 * through PanelUserManager.getWechatLoginQr can be scanned on another phone. Both paths end the
 * same way: an authorization code is passed to PanelUserManager.wechatLogin on a worker thread,
 * and on success the activity sets RESULT_OK and finishes. The receiver is registered in onCreate
 * and unregistered in onDestroy, which also recycles the QR bitmap held in qrBitmap.
 */
package com.britefen.user.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import java.util.List;

public class MobileLoginByWechatActivity extends BaseActivity {
    /**
     * Decoded QR image. It is written in onAuthGotQrcode, set on the view from the UI thread, and
     * recycled in onDestroy.
     */
    private Bitmap qrBitmap = null;

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Starts the device-local path; the login outcome does not return here but arrives through
     * wechatLoginReceiver. A false return from sendWechatLoginReq is reported as the app not being
     * installed, and a missing panel or user manager makes the click do nothing.
     */
    private void onLocalWechatClicked(View v) {
        PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null) {
            return;
        }

        PanelUserManager userManager = panelManager.getPanelUserManager();
        if (userManager == null) {
            return;
        }
        boolean sendWechatLoginReqIsOk = userManager.sendWechatLoginReq();
        if (!sendWechatLoginReqIsOk) {
            showTostOnUi(R.string.wx_app_is_not_installed);
        }
    }

    /**
     * Handles the outcome of the request sent by onLocalWechatClicked, delivered with action
     * panelmanager.wechat.login.result. The error code and the code are read by extra key, so the
     * sender must use the same extra names.
     */
    private BroadcastReceiver wechatLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 1, which no case matches, so it falls to default and
            // shows the generic failure toast.
            int errCode = intent.getIntExtra("wx_resp_error_code", 1);
            XLog.dbg("wechat login: " + errCode);
            // 0: ok, -2: cancelled by user, -4: authorization denied
            switch (errCode) {
                case 0:
                    // 用户同意
                    String code = intent.getStringExtra("wx_code");
                    XLog.dbg("wechat code = " + code);
                    PanelManager panelManager = getActivatedPanelManager();
                    // An absent or empty code cannot be exchanged, so it counts as failure before
                    // any thread is started.
                    if (code == null || code.isEmpty() || panelManager == null) {
                        showTost(R.string.failed_login_by_wechat);
                        return;
                    }
                    PanelUserManager userManager = panelManager.getPanelUserManager();
                    if (userManager == null) {
                        showTost(R.string.failed_login_by_wechat);
                        return;
                    }
                    // onReceive runs on the main thread, so the wechatLogin call is moved to a
                    // worker thread.
                    Utils.runInNewThread((final Object object) -> {
                        loginWithCode(code, userManager, context, object);
                    });
                    break;
                case -2:
                    showTost(R.string.cancel_login);
                    XLog.error("取消登录");
                    break;
                case -4:
                    XLog.error("拒绝登录");
                    showTost(R.string.refuse_login);
                    break;
                default:
                    XLog.error("未知错误");
                    showTost(R.string.failed_login_by_wechat);
                    break;
            }
        }

        // Runs on the worker thread, so every toast goes through showTostOnUi. On success it sets
        // RESULT_OK with an empty intent for the caller and closes the screen. On a false result
        // the text from getErrorInfo is appended to the failure message, and any exception ends in
        // the plain failure toast.
        private void loginWithCode(String code, PanelUserManager userManager, Context context, Object object) throws Exception {
            XLog.dbg("userManager.wechatLogin:" + code);
            try {
                boolean loginOk = userManager.wechatLogin(code);
                XLog.dbg("wechat login: " + loginOk);
                if (loginOk) {
                    showTostOnUi(R.string.login_success);
                    Intent i = new Intent();
                    MobileLoginByWechatActivity.this.setResult(RESULT_OK, i);
                    setIntent(i);
                    finish();
                } else {
                    showTostOnUi(context.getResources().getString(R.string.failed_login_by_wechat)
                            + ": " + userManager.getErrorInfo());
                }
            } catch (Exception e) {
                XLog.error("wechat qr login", e);
                showTostOnUi(R.string.failed_login_by_wechat);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_user_login_by_wechat);

        IntentFilter filter = new IntentFilter();
        filter.addAction("panelmanager.wechat.login.result");
        // From API 33 a dynamically registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wechatLoginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wechatLoginReceiver, filter);
        }

        findViewById(R.id.back).setOnClickListener((View view) -> {
            onBackClicked(view);
        });

        View viewLocal = findViewById(R.id.local_wechat);
        View viewLine = findViewById(R.id.line);
        // The local button and its separator line are shown only when the package check finds the
        // app; the QR path stays available either way.
        if (isWechatInstalled()) {
            viewLocal.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        } else {
            viewLocal.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }

        viewLocal.setOnClickListener((View view) -> {
            onLocalWechatClicked(view);
        });

        ImageView qrImageView = (ImageView) findViewById(R.id.other_wechat_qr);

        // Without a panel or user manager no QR code is requested, and the QR view stays empty.
        PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null) {
            return;
        }
        PanelUserManager userManager = panelManager.getPanelUserManager();
        if (userManager == null) {
            return;
        }

        userManager.getWechatLoginQr(new OAuthListener() {
            @Override
            public void onAuthGotQrcode(String s, byte[] bytes) {
                // Decoding happens on the callback thread, and only setting the view is posted to
                // the UI thread. With no image bytes, the view gets a white background instead.
                if (bytes != null) {
                    qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    Utils.runInUIThread((final Object object) -> {
                        setQrBitmap(qrImageView, object);
                    });
                } else {
                    Utils.runInUIThread((final Object object) -> {
                        qrImageView.setBackgroundColor(Color.WHITE);
                    });
                    XLog.error("get wechat qr code error, bytes == null.");
                }

            }

            private void setQrBitmap(ImageView qrImageView, Object object) throws Exception {
                qrImageView.setImageBitmap(qrBitmap);
            }

            @Override
            public void onQrcodeScanned() {
                XLog.dbg("on qr code scaned");
            }

            @Override
            public void onAuthFinish(OAuthErrCode errCode, String s) {
                // The QR session is over whatever errCode says, so it is cleared before any early
                // return.
                userManager.clearWechatQr();
                XLog.dbg("@######## " + errCode + " , " + s);

                PanelManager panelManager = getActivatedPanelManager();
                if (panelManager == null) {
                    return;
                }
                // Skips the code exchange when a user is already logged in, so a second login is
                // not attempted on top of an existing one.
                if (panelManager.getPanelUserManager().isLogin()) {
                    return;
                }
                switch (errCode) {
                    // On success s is passed to wechatLogin as the code, just like the code in the
                    // broadcast path.
                    case WechatAuth_Err_OK:
                        Utils.runInNewThread((final Object object) -> {
                            loginWithCode(userManager, s, object);
                        });
                        break;
                    case WechatAuth_Err_Cancel:
                        showTostOnUi(R.string.cancel_login);
                        break;
                    // A timeout shows the same message as an explicit cancel.
                    case WechatAuth_Err_Timeout:
                        showTostOnUi(R.string.cancel_login);
                        break;
                    default:
                        showTostOnUi(getResources().getString(R.string.failed_login_by_wechat));
                        break;
                }
            }

            // Follows the same flow as the receiver's loginWithCode: it runs on a worker thread,
            // posts toasts to the UI, and sets RESULT_OK and finishes on success.
            private void loginWithCode(PanelUserManager userManager, String s, Object object) throws Exception {
                XLog.dbg("wechat login");
                try {
                    boolean loginOk = userManager.wechatLogin(s);
                    XLog.dbg("wechat login: " + loginOk);
                    if (loginOk) {
                        showTostOnUi(R.string.login_success);
                        Intent i = new Intent();
                        setResult(RESULT_OK, i);
                        setIntent(i);
                        finish();
                    } else {
                        showTostOnUi(getResources().getString(R.string.failed_login_by_wechat)
                                + ": " + userManager.getErrorInfo());
                    }
                } catch (Exception e) {
                    XLog.error("wechat qr login", e);
                    showTostOnUi(R.string.failed_login_by_wechat);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isRecycled guards against recycling the same bitmap twice.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
        // unregisterReceiver throws if the receiver is not registered; the exception is ignored so
        // the rest of onDestroy still runs.
        try {
            unregisterReceiver(wechatLoginReceiver);
        } catch (Exception e) {
        }
        qrBitmap = null;
    }

    /**
     * Walks every installed package and returns true on an exact package-name match; a null list
     * counts as not installed.
     */
    public boolean isWechatInstalled() {
        PackageManager packageManager = getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equals("com.tencent.mm"))
                    return true;
            }
        }
        return false;
    }
}
