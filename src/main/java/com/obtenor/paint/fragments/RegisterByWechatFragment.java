/*
 * Runs a WeChat login screen with two paths: asking the locally installed WeChat app for
 * authorization, or showing a QR code for another device to scan. The local path's answer comes
 * back as a broadcast that the receiver registered in onAttach picks up. The QR path's answer
 * comes back through the OAuthListener given to getWechatLoginQr in onCreateView. Both paths end
 * the same way: a background call to wechatLogin with the received code, then sendLoginEvent on
 * success or a toast with the error info. The QR bitmap is shared between the listener and
 * onDestroyView, which recycles it.
 */
package com.obtenor.paint.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

public class RegisterByWechatFragment extends BaseFragment
{
	private ViewGroup mView = null;
	private Bitmap qrBitmap = null;
	
	private void goBack(final View view) {
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	/**
	 * Only sends the authorization request; the outcome arrives later in mReceiver. A false return
	 * from sendWechatLoginReq is reported as WeChat not being installed.
	 */
	private void loginByLocalWechat(View view) {
		if (mPanelManager == null)
			return;
		
		PanelUserManager userManager = mPanelManager.getPanelUserManager();
		if (userManager == null)
			return;
		
		boolean result = userManager.sendWechatLoginReq();
		if (!result) {
			showTostOnUi(StringRes.wx_app_is_not_installed);
		}
	}
	
	/**
	 * Listens for the login-result action registered in onAttach and reads the error code and the
	 * authorization code from the intent extras.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the extra is missing, the code is read as 1, and that value goes through the
			// switch below like any other code.
			int error = intent.getIntExtra("wx_resp_error_code", 1);
			XLog.dbg("wechat login: " + error);
    		switch (error) {
    		case BaseResp.ErrCode.ERR_OK:
    			String code = intent.getStringExtra("wx_code");
    			XLog.dbg("wechat code = " + code);
    			
    			// A null or empty code, or no panel manager, counts as a failed login.
    			if (code != null && !code.isEmpty() && mPanelManager != null) {
            		final PanelUserManager userManager = mPanelManager.getPanelUserManager();
            		if (userManager == null) {
            			showTost(StringRes.failed_login_by_wechat);
            			return;
            		}
            		
            		// wechatLogin runs on a new thread, so results after this point are shown
            		// through showTostOnUi rather than showTost.
            		Utils.runInNewThread(obj -> {
                        XLog.dbg("userManager.wechatLogin:" + code);
                        try {
                            boolean result;
                            result = userManager.wechatLogin(code);
                            XLog.dbg("wechat login: " + result);
                            if (result) {
                                userManager.sendLoginEvent();
                            }else {
                                Resources resources = context.getResources();
                                showTostOnUi(resources.getString(StringRes.failed_login_by_wechat) + ": " + userManager.getErrorInfo());
                            }
                        } catch (Exception e) {
                            XLog.error("wechat qr login", e);
                            showTostOnUi(StringRes.failed_login_by_wechat);
                        }
                    });
				} else {
					showTost(StringRes.failed_login_by_wechat);
				}
				break;
    		case BaseResp.ErrCode.ERR_USER_CANCEL:
    			showTost(StringRes.cancel_login);
    			XLog.error("取消登录");
    			break;
    		case BaseResp.ErrCode.ERR_AUTH_DENIED:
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
	
	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("panelmanager.wechat.login.result");
		// Android 13 added the exported flag. RECEIVER_NOT_EXPORTED accepts only broadcasts from
		// this app, which is where the result action is expected to come from.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mReceiver, filter);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Context context = getActivity().getApplicationContext();
		mView = (ViewGroup) inflater.inflate(LayoutRes.login_by_wechat, container, false);
		
		ViewGroup viewGroup = mView;
		View backView = viewGroup.findViewById(ViewIds.back);
		backView.setOnClickListener(v-> goBack(v));
		
		final View localWechatView = viewGroup.findViewById(ViewIds.local_wechat);
		localWechatView.setOnClickListener(v-> loginByLocalWechat(v));
		
		final ImageView qrImageView = viewGroup.findViewById(ViewIds.other_wechat_qr);
		if (mPanelManager != null && mPanelManager.getPanelUserManager() != null) {
			final PanelUserManager userManager = mPanelManager.getPanelUserManager();
			// The QR image arrives in onAuthGotQrcode. Once the code has been scanned and
			// confirmed, onAuthFinish receives the authorization code.
			userManager.getWechatLoginQr(new OAuthListener() {
				public void onAuthGotQrcode(final String qrcode, final byte[] qrBytes) {
	                if (qrBytes != null) {
	                    qrBitmap = BitmapFactory.decodeByteArray(qrBytes, 0, qrBytes.length);
	                    qrImageView.setImageBitmap(qrBitmap);
	                } else {
	                    XLog.error("get wechat qr code error, bytes == null");
	                }
	            }

	            public void onAuthFinish(final OAuthErrCode errCode, final String authCode) {
	                XLog.dbg("@######## " + errCode + " , " + authCode);
	                // If the user is already logged in, for example through the local-app path,
	                // the result is ignored so the login is not run a second time.
	                if (mPanelManager.getPanelUserManager().isLogin())
	                	return;
	                switch (errCode) {
	                    case WechatAuth_Err_OK:
	                    	Utils.runInNewThread(obj -> loginWithQrCode(userManager, authCode, context, obj));
	                        break;
	                    case WechatAuth_Err_Cancel:
	                        showTostOnUi(StringRes.cancel_login);
	                        break;
	                    // A timeout shows the same message as a user cancel.
	                    case WechatAuth_Err_Timeout:
	                    	showTostOnUi(StringRes.cancel_login);
	                        break;
	                    default:
	                    	Resources resources = context.getResources();
	                        showTostOnUi(resources.getString(StringRes.failed_login_by_wechat) + ": " + errCode);
	                        break;
	                }
	            }

	            // Mirrors the network step of the broadcast path. It runs on the thread started in
	            // onAuthFinish, so all feedback goes through showTostOnUi.
	            private void loginWithQrCode(final PanelUserManager userManager, final String authCode, final Context context, Object object) {
	            	XLog.dbg("wechat login");
	                boolean result = false;
	                try {
	                    result = userManager.wechatLogin(authCode);
	                    XLog.dbg("wechat login: " + result);
	                    if (result) {
	                        userManager.sendLoginEvent();
	                    }else {
	                    	Resources resources = context.getResources();
	                        showTostOnUi(resources.getString(StringRes.failed_login_by_wechat) + ": " + userManager.getErrorInfo());
	                    }
	                } catch (Exception e) {
	                    XLog.error("wechat qr login", e);
	                    showTostOnUi(StringRes.failed_login_by_wechat);
	                }
	            }

	            public void onQrcodeScanned() {
	                XLog.dbg("on qr code scaned");
	            }
			});
		}
		
		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The bitmap is recycled once its ImageView is gone. The field is then cleared so a later
		// call does not touch the recycled bitmap.
		if (qrBitmap != null && !qrBitmap.isRecycled()) {
			qrBitmap.recycle();
		}
		qrBitmap = null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Any exception from unregistering is ignored, so detaching always completes.
		try {
			getActivity().unregisterReceiver(mReceiver);
		} catch (Exception e) {
			;
		}
	}
}
