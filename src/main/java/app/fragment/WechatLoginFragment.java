package app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.List;

/**
 * Login screen with two WeChat routes: the installed app, whose result arrives as a broadcast, and
 * a QR code scanned on another device, whose result arrives through OAuthListener.
 */
public class WechatLoginFragment extends PanelFragment {
	private ViewGroup rootView = null;
	private Bitmap qrBitmap = null;

	/**
	 * Looks for the package "com.tencent.mm" among all installed packages; a null package list
	 * counts as not installed.
	 */
	public static boolean isWechatInstalled(Context context) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				final String packageName = pinfo.get(i).packageName;
				if (packageName.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Recycled at most once, and set to null afterwards so a later call skips it.
		if (qrBitmap != null && !qrBitmap.isRecycled()) {
			qrBitmap.recycle();
		}
		qrBitmap = null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Any exception from unregistering is ignored so detaching never fails on it.
		try {
			getActivity().unregisterReceiver(wechatLoginReceiver);
		}catch(Exception e){}
	}

	private void onBackClick(View v) {
		FragmentActivity activity = getActivity();
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.popBackStack();
	}

	private void onWechatLoginClick(View v) {
		PanelManager panelManager = this.panelManager;
		if (panelManager == null) {
			return;
		}
		PanelUserManager panelUserManager = panelManager.getPanelUserManager();
		if (panelUserManager == null) {
			return;
		}

		boolean success = panelUserManager.sendWechatLoginReq();
		// A false result from sendWechatLoginReq is reported as WeChat not being installed.
		if (!success) {
			showTostOnUi(R.string.wx_app_is_not_installed);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		IntentFilter filter = new IntentFilter();
		filter.addAction("panelmanager.wechat.login.result");
		// Only broadcasts from this app reach the receiver because it is not exported. It stays
		// registered from attach until onDetach.
		context.registerReceiver(wechatLoginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	private BroadcastReceiver wechatLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent it) {
			// A missing code defaults to 1, which is not ERR_OK, so an intent without the extra
			// ends in the failure toast.
			int errorCode = it.getIntExtra("wx_resp_error_code", 1);
			XLog.dbg("wechat login: " + errorCode);
			switch (errorCode) {
			case BaseResp.ErrCode.ERR_OK: {
				String code = it.getStringExtra("wx_code");
				XLog.dbg("wechat code received");
				// An empty or missing code, or no user manager, ends in the same failure toast.
				if (code == null || code.isEmpty()) {
					showTost(R.string.failed_login_by_wechat);
					break;
				}

				PanelManager panelManager = WechatLoginFragment.this.panelManager;
				if (panelManager == null) {
					showTost(R.string.failed_login_by_wechat);
					break;
				}
				PanelUserManager userManager = panelManager.getPanelUserManager();
				if (userManager == null) {
					showTost(R.string.failed_login_by_wechat);
					break;
				}

				// 这里处理的是客户端微信登录,后台执行微信授权过程
				Utils.runInNewThread(h -> {
					XLog.dbg("userManager.wechatLogin");
					try {
						// Runs on a new thread, so results reach the UI only through showTostOnUi.
						boolean bSuccess = userManager.wechatLogin(code);
						XLog.dbg("wechat login: " + bSuccess);

						if (bSuccess) {
							userManager.sendLoginEvent();
							return;
						}

						String errorInfo = context.getResources().getString(R.string.failed_login_by_wechat);
						errorInfo += ": " + userManager.getErrorInfo();
						showTostOnUi(errorInfo);
					} catch (Exception e) {
						XLog.error("wechat qr login", e);
						showTostOnUi(R.string.failed_login_by_wechat);
					}
				});
			}
				break;

			case BaseResp.ErrCode.ERR_USER_CANCEL:
				showTost(R.string.cancel_login);
				XLog.error("取消登录");
				break;

			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				XLog.error("拒绝登录");
				showTost(R.string.refuse_login);
				break;

			default:
				XLog.error("未知错误");
				showTost(R.string.failed_login_by_wechat);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		final Context appContext = activity.getApplicationContext();

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.user_login_by_wechat, container, false);
		this.rootView = rootView;
		View backView = rootView.findViewById(R.id.back);
		backView.setOnClickListener(v -> onBackClick(v));

		View localWechatView = rootView.findViewById(R.id.local_wechat);
		if (isWechatInstalled(appContext)) {
			localWechatView.setVisibility(View.VISIBLE);
		} else {
			localWechatView.setVisibility(View.GONE);
		}
		localWechatView.setOnClickListener(v -> onWechatLoginClick(v));

		final ImageView qrImageView = (ImageView) rootView.findViewById(R.id.other_wechat_qr);
		PanelManager panelManager = this.panelManager;
		if (panelManager != null && panelManager.getPanelUserManager() != null) {
			PanelUserManager userManager = this.panelManager.getPanelUserManager();
			userManager.getWechatLoginQr(new OAuthListener() {
				@Override
				public void onAuthGotQrcode(String qrcode, byte[] bytes) {
					if (bytes != null) {
						// The decoded bitmap is kept in qrBitmap so onDestroyView can recycle it.
						qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						qrImageView.setImageBitmap(qrBitmap);
					} else {
						// 处理error: bytes == null
						qrImageView.setImageBitmap(null);
						XLog.error("get wechat qr code error, bytes == null.");
					}
				}

				@Override
				public void onQrcodeScanned() {
					// 提示作用，一般不用处理
					XLog.dbg("on qr code scaned");
				}

				@Override
				public void onAuthFinish(OAuthErrCode errCode, String authCode) {
					XLog.dbg("@######## " + errCode);
					// Once a user is logged in, the QR result is ignored.
					if (WechatLoginFragment.this.panelManager.getPanelUserManager().isLogin()) {
						return;
					}

					switch (errCode) {
					case WechatAuth_Err_OK: {
						Utils.runInNewThread(h -> {
							XLog.dbg("wechat login");
							try {
								boolean bSuccess = userManager.wechatLogin(authCode);
								XLog.dbg("wechat login: " + bSuccess);

								if (bSuccess) {
									// Unlike the app route, the QR route shows a success toast
									// before sending the login event.
									showTostOnUi(R.string.login_success);
									userManager.sendLoginEvent();
									return;
								}

								String errorInfo = appContext.getResources().getString(R.string.failed_login_by_wechat);
								errorInfo += ": " + userManager.getErrorInfo();
								showTostOnUi(errorInfo);
							} catch (Exception e) {
								XLog.error("wechat qr login", e);
								showTostOnUi(R.string.failed_login_by_wechat);
							}
						});
					}
						break;

					// A timeout is shown as a cancelled login, the same as Cancel.
					case WechatAuth_Err_Timeout: {
						showTostOnUi(R.string.cancel_login);
						break;
					}

					case WechatAuth_Err_Cancel: {
						showTostOnUi(R.string.cancel_login);
						break;
					}

					default: {
						showTostOnUi(appContext.getResources().getString(R.string.failed_login_by_wechat));
						break;
					}
					}
				}
			});
		}

		return rootView;
	}
}
