/*
 * Binds a WeChat account to the current user in one of two ways: through the local WeChat app, or
 * by scanning a QR code on another device. The local path calls sendWechatLoginReq, and its result
 * comes back as a "panelmanager.wechat.login.result" broadcast to mReceiver. That receiver is
 * registered in onAttach and unregistered in onDetach. The QR path asks the user manager for a
 * code image and gets the auth code through OAuthListener.onAuthFinish. Both paths end in
 * bindWechat, which calls the user manager and reports success or failure with a toast.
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
import android.widget.TextView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class BindWechatFragment extends BaseFragment {
  private ViewGroup mView = null;
  public BindWechatFragment() {
  }

  /**
   * Kept so onDestroyView can recycle the decoded QR image.
   */
  private Bitmap qrBitmap = null;

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing error-code extra defaults to 1, which falls into the default branch and reports
      // a failed login.
      final int errCode = intent.getIntExtra("wx_resp_error_code", 1);
      XLog.dbg("wechat login: " + errCode);
      switch (errCode) {
        // success
        case 0:
          String code = intent.getStringExtra("wx_code");
          XLog.dbg("wechat code = " + code);
          // With no code or no panel manager, a failure toast is shown and no bind request is
          // made.
          if (code == null || code.isEmpty() || mPanelManager == null) {
            showTost(StringRes.failed_login_by_wechat);
            return;
          }

          PanelUserManager userManager = mPanelManager.getPanelUserManager();
          if (userManager == null) {
            showTost(StringRes.failed_login_by_wechat);
            return;
          }

          bindWechat(code);

          break;
        // user cancelled
        case -2:
          showTost(StringRes.cancel_login);
          XLog.error("取消登录");
          break;
        // authorization denied
        case -4:
          XLog.error("拒绝登录");
          showTost(StringRes.refuse_login);
          break;
        default:
          XLog.error("未知错误");
          showTost(StringRes.failed_login_by_wechat);
          break;
      }
    }
  };

  /**
   * The user screen is dismissed before the result is checked, so it closes on both success and
   * failure. A null result counts as failure. onError only logs and shows no toast.
   */
  private void bindWechat(String code) {
    mPanelManager.getPanelUserManager().bindWechat(code)
        .subscribe(new Observer<BooleanResult>() {
          @Override
          public void onSubscribe(Disposable d) {

          }

          @Override
          public void onNext(BooleanResult booleanResult) {
            XLog.dbg("bindWechat:" + PanelUserManager.gsonToString(booleanResult));
            mPanelManager.getPanelUserManager().sendUserDismissEvent();
            if (booleanResult == null || !booleanResult.isResult()) {
              showTostOnUi(StringRes.bind_wechat_failed);
            } else {
              showTostOnUi(StringRes.bind_wechat_success);
            }
          }

          @Override
          public void onError(Throwable e) {
            XLog.error("bindWechat",e);
          }

          @Override
          public void onComplete() {

          }
        });
  }

  /**
   * Returns to the previous screen.
   */
  private void goBack(View v) {
    getActivity().getSupportFragmentManager().popBackStack();
  }

  /**
   * Returns silently without a panel or user manager. A false return from sendWechatLoginReq is
   * reported as WeChat not being installed; any result arrives later through mReceiver.
   */
  private void requestWechatLogin(View v) {
    if (mPanelManager == null) {
      return;
    }
    PanelUserManager userManager = mPanelManager.getPanelUserManager();
    if (userManager == null) {
      return;
    }
    if (!userManager.sendWechatLoginReq()) {
      showTostOnUi(StringRes.wx_app_is_not_installed);
    }
  }
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    Context appContext = getActivity().getApplicationContext();

    mView = (ViewGroup)inflater.inflate(LayoutRes.login_by_wechat, container, false);
    mView.findViewById(ViewIds.back).setOnClickListener(v -> {
      goBack(v);
    });

    TextView scanText = (TextView) mView.findViewById(ViewIds.scan_text);
    scanText.setText(StringRes.scan_text_info);

    TextView localWechatText = (TextView)mView.findViewById(ViewIds.local_wechat_text);
    localWechatText.setText(StringRes.local_wechat_bind);

    View localWechat = mView.findViewById(ViewIds.local_wechat);
    localWechat.setOnClickListener(v -> {
      requestWechatLogin(v);
    });

    ImageView otherQr = (ImageView)mView.findViewById(ViewIds.other_wechat_qr);
    // The QR code is only requested when both managers exist; otherwise the image view stays
    // empty.
    if (mPanelManager != null && mPanelManager.getPanelUserManager() != null) {
      mPanelManager.getPanelUserManager().getWechatLoginQr(new OAuthListener() {
        @Override
        public void onAuthGotQrcode(String qrUrl, byte[] bytes) {
          if (bytes != null) {
            // decodeByteArray returns null for bytes it cannot decode, which leaves the image view
            // blank.
            qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            //设置Bitmap
            otherQr.setImageBitmap(qrBitmap);
          } else {
            XLog.error("get wechat qr code error, bytes == null");
          }
        }

        @Override
        public void onQrcodeScanned() {
          XLog.dbg("on qr code scaned");
        }

        @Override
        public void onAuthFinish(OAuthErrCode errCode, String authCode) {
          XLog.dbg("@######## " + errCode + " , " + authCode);
          PanelUserManager userManager = mPanelManager.getPanelUserManager();
          if (userManager == null) {
            return;
          }
          // A timeout shows the same cancel message as a user cancel. Any other error appends the
          // error code to the failure text.
          switch (errCode) {
            case WechatAuth_Err_OK:
              bindWechat(authCode);
              break;
            case WechatAuth_Err_Cancel:
              showTostOnUi(StringRes.cancel_login);
              break;
            case WechatAuth_Err_Timeout:
              showTostOnUi(StringRes.cancel_login);
              break;
            default:
              showTostOnUi(appContext.getResources().getString(
                  StringRes.failed_login_by_wechat)
                  + ": " + errCode);
              break;
          }
        }
      });
    }

    return mView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The bitmap is recycled after the view is gone, and isRecycled guards against recycling it
    // twice.
    if (qrBitmap != null && !qrBitmap.isRecycled()) {
      qrBitmap.recycle();
    }
    qrBitmap = null;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Only broadcasts with this action reach mReceiver. From API 33 the receiver is registered as
    // not exported, so only broadcasts from inside the app are delivered.
    IntentFilter filter = new IntentFilter();
    filter.addAction("panelmanager.wechat.login.result");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(mReceiver, filter);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Unregisters from the activity and ignores any exception, such as the one thrown for a
    // receiver that is not registered, so onDetach always completes.
    try {
      getActivity().unregisterReceiver(mReceiver);
    } catch (Exception e) {

    }
  }

}
