/*
 * Binds a WeChat account to the signed-in user by two routes that both end in bindWechat2: a QR
 * code obtained through the panel user manager's OAuth listener, and a broadcast that carries a
 * WeChat auth code. onCreate registers the broadcast receiver and then requests the QR code.
 * onDestroy unregisters the receiver and recycles the decoded QR bitmap, which is kept in a field
 * for that reason. Binding reports its outcome as toasts, closes the screen on success, and asks
 * the user manager to send a dismiss event on every outcome.
 */
package com.britefen.user.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class MobileBindWechatActivity extends BaseActivity {

    private Bitmap qrBitmap = null;
    
    /**
     * Reads wx_resp_error_code from the result broadcast: 0 carries a wx_code to bind, -4 and -2
     * show the refuse and cancel toasts, and any other value shows the generic failure toast. A
     * missing extra defaults to 1 and falls into that generic case.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("wx_resp_error_code", 1);
            XLog.dbg("wechat login: " + resultCode);
            switch(resultCode)
            {
            case 0:
            {
                String code = intent.getStringExtra("wx_code");
                XLog.dbg("wechat code = " + code);
                PanelManager activatedPanel = getActivatedPanelManager();
                // A null or empty code, or no activated panel, ends in the failure toast without
                // sending any request.
                if(code != null && !code.isEmpty() && activatedPanel != null)
                {
                    PanelUserManager userManager = activatedPanel.getPanelUserManager();
                    if(userManager == null)
                    {
                        showTost(R.string.failed_login_by_wechat);
                        return;
                    }
                    bindWechat2(code);
                }else
                    showTost(R.string.failed_login_by_wechat);
                break;
            }
            case -4:
                XLog.error("拒绝登录");
                showTost(R.string.refuse_login);
                break;

            case -2:
                showTost(R.string.cancel_login);
                XLog.error("取消登录");
                break;

            default:
                XLog.error("未知错误");
                showTost(R.string.failed_login_by_wechat);
                break;
            }
        }
    };

    /**
     * Sends the auth code to the user manager's bindWechat. No schedulers are set here, so the
     * callbacks run on whatever thread the returned observable emits on, and the toasts use the
     * OnUi variant.
     */
    private void bindWechat2(String code)
    {
        XLog.dbg("userManager.bindWechat:" + code);
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if(panelManager == null) return;
        panelManager.getPanelUserManager().bindWechat(code)
                .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onError(Throwable e) {
                            XLog.error("bindWechat", e);
                            // The dismiss event is sent from onError as well as from onNext, so it
                            // goes out whether binding fails or succeeds.
                            panelManager.getPanelUserManager().sendUserDismissEvent();
                            showTostOnUi(R.string.bind_wechat_failed);
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BooleanResult result) {
                            XLog.dbg("bindWechat:" + PanelUserManager.gsonToString(result));
                            panelManager.getPanelUserManager().sendUserDismissEvent();
                            // A null result counts as a failure, the same as a false one.
                            if(result != null && result.isResult())
                            {
                                showTostOnUi(R.string.bind_wechat_success);
                                finish();
                            }
                            else showTostOnUi(R.string.bind_wechat_failed);
                        }
                    });
    }

    private void onBackClick(View view)
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_bind_by_wechat);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("panelmanager.wechat.login.result");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // cannot reach it.
        if(Build.VERSION.SDK_INT >= 33)
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(resultReceiver, intentFilter);

        TextView scanState = (TextView ) findViewById(R.id.scan_text);
        scanState.setText(R.string.scan_text_info);

        ImageView qrView = (ImageView)findViewById(R.id.other_wechat_qr);

        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        // Without an activated panel or user manager the screen stays open with no QR code. The
        // receiver is already registered by this point, so onDestroy still has a registration to
        // remove.
        PanelManager activatedPanel = BaseActivity.getActivatedPanelManager();
        if(activatedPanel == null) return;
        PanelUserManager userManager = activatedPanel.getPanelUserManager();
        if(userManager == null) return;
        
        userManager.getWechatLoginQr(new OAuthListener()
                {

                    @Override
                    public void onAuthGotQrcode(String path, byte[] imageBytes) {
                        // The decoded bitmap is kept in qrBitmap so onDestroy can recycle it; null
                        // bytes are only logged.
                        if(imageBytes != null)
                        {
                            qrBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            qrView.setImageBitmap(qrBitmap);
                        }else XLog.error("get wechat qr code error, bytes == null");
                    }
                    @Override
                    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
                        XLog.dbg("@######## " + errCode + " , " + authCode);
                        // The QR code is cleared before the result is handled, whatever the error
                        // code.
                        userManager.clearWechatQr();
                        switch (errCode)
                        {
                        case WechatAuth_Err_OK:
                            bindWechat2(authCode);
                            break;
                        case WechatAuth_Err_Cancel:
                            showTostOnUi(R.string.cancel_login);
                            break;
                        // A timeout shows the same cancel text as an explicit cancel; any other
                        // code appends the error code to the failure text.
                        case WechatAuth_Err_Timeout:
                            showTostOnUi(R.string.cancel_login);
                            break;
                        default:
                            showTostOnUi(MobileBindWechatActivity.this.getResources().getString(R.string.failed_login_by_wechat) + ": " + errCode);
                        }
                    }
                    @Override
                    public void onQrcodeScanned() {
                        XLog.dbg("on qr code scaned");
                    }
                });
    }

    @Override
    public void onDestroy()
    {
        // Recycles the bitmap only if it exists and has not been recycled yet. The unregister call
        // is wrapped because unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered, and that exception is discarded.
        super.onDestroy();
        if(qrBitmap != null && !qrBitmap.isRecycled())
            qrBitmap.recycle();
        try{
            unregisterReceiver(resultReceiver);
        }catch(Exception e)
        {}
        qrBitmap = null;
    }

}
