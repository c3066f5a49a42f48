/*
 * Lets the user set a new password for an account, using an account and captcha supplied
 * beforehand through setAccount and setCaptcha. Text watchers on both password fields call
 * checkEditText, which caches the texts and enables the confirm button only when both lengths are
 * allowed. submitResetPassword reads those cached values, sends the request, and handles the
 * result on the main thread. The subscription is kept so onDestroy can dispose it.
 */
package com.obtenor.paint.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class ResetPasswordFragment extends BaseFragment
{
	private ViewGroup mView = null;
	
	private EditText etNewPassword = null;
	private EditText etConfirmPassword = null;
	/**
	 * Empty by default; a submit with an empty account or captcha is rejected with the
	 * invalid-captcha message.
	 */
	private String sAccount = "";
	private String sCaptcha = "";
	private String sPassword = "";
	private String sPassword2 = "";
	private Button btnConfirm = null;
	private Disposable resetDisposable = null;
	
	/**
	 * 检查新密码和确认密码的长度
	 */
	private void checkEditText() {
		sPassword = etNewPassword.getText().toString();
		sPassword2 = etConfirmPassword.getText().toString();
		
		// Disabling first means every early return below leaves the button off.
		btnConfirm.setEnabled(false);
		
		int pswLen = sPassword.length();
		PanelUserManager userManager = mPanelManager.getPanelUserManager();
		int maxLen = userManager.getMAxPassword_length();
		// Both lengths must lie in the inclusive range from 6 to the user manager's maximum.
		if (pswLen < 6 || pswLen > maxLen) {
			return;
		}
		
		int psw2Len = sPassword2.length();
		if (psw2Len < 6 || psw2Len > maxLen) {
			return;
		}
		
		btnConfirm.setEnabled(true);
	}
	
	private void goBack(View view) {
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	private void submitResetPassword(View view) {
		// Whether the two entries match is checked only here, not in checkEditText, so unequal
		// passwords of valid length still enable the button.
		if (!sPassword.equals(sPassword2)) {
			showTost(StringRes.password_do_not_match);
			return;
		}
		
		if (mPanelManager == null)
			return;
		
		PanelUserManager userManager = mPanelManager.getPanelUserManager();
		if (userManager == null)
			return;
		
		if (sCaptcha == null || sCaptcha.isEmpty() || sAccount == null || sAccount.isEmpty() || sPassword.isEmpty()) {
			showTost(StringRes.invalid_captcha);
			return;
		}
		
		// observeOn moves the callbacks to the main thread, where the toasts and the dismiss event
		// are raised.
		userManager.resetPassword(sAccount, sPassword, sCaptcha).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseResult>() {

			@Override
			public void onSubscribe(Disposable d) {
				// Stored so onDestroy can cancel a request still in progress.
				resetDisposable = d;
			}

			@Override
			public void onNext(BaseResult baseResult) {
				XLog.dbg("reset password: " + PanelUserManager.gsonToString(baseResult));
				if (baseResult.isSuccess()) {
					showTost(StringRes.reset_password_done);
					// On success the whole user flow is dismissed, rather than only this fragment
					// being popped.
					userManager.sendUserDismissEvent();
				} else {
					XLog.error("reset password:" + baseResult.getMsg());
					showTost(StringRes.reset_password_failed);
				}
			}

			@Override
			public void onError(Throwable e) {
				XLog.error("reset password", e);
				showTost(StringRes.reset_password_failed);
			}

			@Override
			public void onComplete() {
				;
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getActivity().getApplicationContext();
		mView = (ViewGroup) inflater.inflate(LayoutRes.reset_password, container, false);
		
		ViewGroup viewGroup = mView;
		View backView = viewGroup.findViewById(ViewIds.back);
		backView.setOnClickListener(v-> goBack(v));

		btnConfirm = viewGroup.findViewById(ViewIds.confirm);
		btnConfirm.setEnabled(false);
		
		etNewPassword = (EditText) viewGroup.findViewById(ViewIds.new_password);
		etNewPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable ed) {
				checkEditText();
			}
		});
		
		etConfirmPassword = viewGroup.findViewById(ViewIds.confirm_password);
		etConfirmPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable ed) {
				checkEditText();
			}
		});
		
		btnConfirm.setOnClickListener(v-> submitResetPassword(v));
		return mView;
	}
	
	/**
	 * 设置账号
	 */
	public void setAccount(String account) {
		this.sAccount = account;
	}

	
	/**
	 * 设置验证码
	 */
	public void setCaptcha(String captcha) {
		this.sCaptcha = captcha;
		
	}

	@Override
	public void onDestroy() {
		// Disposing stops the callbacks from showing toasts after the fragment is destroyed.
		if (resetDisposable != null)
			resetDisposable.dispose();
		super.onDestroy();
	}

}
