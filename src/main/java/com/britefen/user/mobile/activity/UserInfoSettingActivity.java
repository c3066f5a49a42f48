/*
 * Account settings screen showing the bound phone, email and WeChat state, the user name and the
 * pro status. It offers upgrade, password change, binding, renaming, logout and unregistering.
 * onResume stores the activated panel's user manager in the userManager field that every handler
 * relies on, and it wires the listeners that need that manager. Blocking manager calls run through
 * Utils.runInNewThread and report back through Utils.runInUIThread. The pro label is checked by
 * loadProStatus inside onResume's manager branch, and again by loadProStatusAsync whenever the
 * field is set.
 */
package com.britefen.user.mobile.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.draw.views.MessageDialog;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.IOException;

public class UserInfoSettingActivity extends BaseActivity {

	/**
	 * Null until onResume finds a user manager. A later resume that finds none keeps the earlier
	 * one.
	 */
	private PanelUserManager userManager = null;

	private TextView mobileText = null;
	private TextView emailText = null;
	private TextView wechatText = null;

	private void onUnregisterConfirm(MessageDialog dlg, View v) {
		Utils.runInNewThread(o -> {
			unregister(dlg, o);
		});
	}

	/**
	 * Called only through Utils.runInUIThread, because it writes to a view.
	 */
	private void refreshUserName(EditText et, Object o) throws Exception {
		et.setText(userManager.getUserName());
	}

	/**
	 * Runs on a worker thread and passes the same name as both updateInfo arguments. If the update
	 * fails, the field reverts to the manager's current name on the UI thread.
	 */
	private void updateUserName(String userName, EditText et, Object o) throws Exception {

		if(!userManager.updateInfo(userName, userName)) {
			Utils.runInUIThread(uio -> refreshUserName(et, uio));
		}
	}

	/**
	 * VIP users are left where they are, and only non-VIP users open the pay page. A launch
	 * failure shows a toast naming the exception class.
	 */
	private void onProClick(View v) {

		PanelManager panelManager = getActivatedPanelManager();
		if(panelManager == null) {
			return;
		}
		if(panelManager.isVipUser()) {
			return;
		}

		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(this, MobilePayProActivity.class));
			startActivity(intent);
		} catch (Exception e) {
			showToast(getResources().getString(R.string.failed)
					+ ". " + e.getClass());
		}
	}

	private void onChangePasswordClick(View v) {
		Intent intent = new Intent(this, MobileChangePasswordActivty.class);
		startActivity(intent);
	}

	private void onBackClick(View v) {
		finish();
	}

	private void onUnregisterClick(View v) {
		MessageDialog dlg = new MessageDialog(this);
		dlg.setTitle(R.string.unregister);
		dlg.setMessage(R.string.unregister_confirm);
		// Cancel only closes the dialog, while confirm keeps it open until onUnregisterResult
		// decides.
		dlg.setButtonLeftOnClickListener(R.string.cancel, v1 -> {
			dlg.dismiss();
		});
		dlg.setButtonRightOnClickListener(R.string.confirm, v1 -> {
			onUnregisterConfirm(dlg, v1);
		});

		dlg.show();
	}

	/**
	 * checkPro blocks on the worker thread, and the label is then updated on the UI thread.
	 */
	private void loadProStatus(Object o) throws Exception {

		userManager.checkPro();
		Utils.runInUIThread(uio -> updateProLabel(uio));
	}

	private void onLogoutClick(PanelManager panelManager, View view) {

		Utils.runInNewThread(o -> {
			logout(panelManager, o);
		});

	}

	private void loadProStatusAsync(Object o) throws Exception {
		userManager.checkPro();
		Utils.runInUIThread(uio -> updateProLabelAfterCheck(uio));
	}

	/**
	 * The bind page opens only while no phone is bound, so a bound row does nothing on click.
	 */
	private void onMobileClick(View view) {
		if(userManager.getMobile() == null || userManager.getMobile().isEmpty()) {
			Intent intent = new Intent(this, MobileBindPhoneActivity.class);
			startActivity(intent);
		}
	}

	private void onEmailClick(View view) {
		if(userManager.getEmail() == null || userManager.getEmail().isEmpty()) {
			Intent intent = new Intent(this, MobileBindEmailActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Always opens the WeChat bind page, whatever onResume found about the binding.
	 */
	private void onWechatClick(View view) {
		Intent intent = new Intent(this, MobileBindWechatActivity.class);
		startActivity(intent);
	}


	/**
	 * Makes the name field editable by touch and raises the keyboard. onUserNameEditorAction takes
	 * touch focus away again afterwards.
	 */
	private void onUserNameClick(EditText userNameView, View view) {
			userNameView.setFocusable(true);
			userNameView.setFocusableInTouchMode(true);
			userNameView.requestFocus();
			showKeyboard(userNameView);
	}

	/**
	 * keyEvent is null for soft-keyboard actions, hence the null check. Every action returns true,
	 * so all of them are consumed here.
	 */
	private boolean onUserNameEditorAction(EditText userNameView, TextView view, int actionId, KeyEvent keyEvent) {

		if ( actionId == EditorInfo.IME_ACTION_DONE
				|| (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		{
			// Clearing focus fires onUserNameFocusChange with hasFocus false, which is the step
			// that saves the name.
			userNameView.clearFocus();
			userNameView.setFocusableInTouchMode(false);
			hideKeyboard(view);
		}

		return true;
	}

	/**
	 * The text is read on the UI thread before the worker starts, so the saved name is the one
	 * present when focus was lost.
	 */
	private void onUserNameFocusChange(EditText userNameView, View v, boolean hasFocus) {
		if(!hasFocus) {
			String userName = userNameView.getText().toString();
			Utils.runInNewThread(o -> {
				updateUserName(userName, userNameView, o);
			});
		}
	}

	private void showKeyboard(EditText et) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, 0);
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Text colour is changed only in the non-pro branch.
	 */
	private void updateProLabel(Object o) throws Exception {
		TextView textView = (TextView) findViewById(R.id.pro_tv);
		if (userManager.isPro()) {
			textView.setText(R.string.vip_user_hint);
		} else {
			textView.setText(R.string.normal_user_hint);
			textView.setTextColor(0xffff5252);
		}
	}

	/**
	 * finish comes first so the page closes at once. Server logout and clearing the local pro and
	 * VIP state follow; only IOException is caught. The auto-login is cleared in any case.
	 */
	private void logout(PanelManager panelManager, Object o) throws Exception {

		try {
			finish();
			userManager.logout().isSuccess();
			PanelManager.clearProLog(panelManager);
			PanelManager.clearVip();
		} catch (IOException e) {
			XLog.error("logout", e);
		}
		userManager.clearAutoLogin();

		XLog.dbg("logout: " + userManager.isLogin());
	}

	/**
	 * Identical to updateProLabel and used as loadProStatusAsync's UI step.
	 */
	private void updateProLabelAfterCheck(Object o) throws Exception {
		TextView textView = (TextView) findViewById(R.id.pro_tv);
		if (userManager.isPro()) {
			textView.setText(R.string.vip_user_hint);
		} else {
			textView.setText(R.string.normal_user_hint);
			textView.setTextColor(0xffff5252);
		}
	}

	/**
	 * Runs on the UI thread. Success closes the page, while failure only closes the dialog and
	 * keeps the page open.
	 */
	private void onUnregisterResult(BooleanResult result, MessageDialog dlg, Object o) throws Exception {

		if(result.isResult()) {
			Toast.makeText(this, R.string.unregister_success, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, R.string.unregister_failed, Toast.LENGTH_SHORT).show();
			dlg.dismiss();
		}
	}

	/**
	 * A blocking unregister call on the worker thread started by onUnregisterConfirm, with the
	 * result logged as JSON before it is handed to the UI thread.
	 */
	private void unregister(MessageDialog dlg, Object o) throws Exception {
		BooleanResult result = userManager.unregister();

		XLog.dbg("unregister: " + Utils.gsonToString(result));
		Utils.runInUIThread(uio -> onUnregisterResult(result, dlg, uio));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_info_layout);

		// These rows stay enabled unless onResume finds a bound value and disables them.
		mobileText = (TextView)findViewById(R.id.bind_mobile);

		emailText = (TextView)findViewById(R.id.bind_email);
		wechatText = (TextView)findViewById(R.id.bind_wechat);

		findViewById(R.id.pro).setOnClickListener(view -> onProClick(view));

		findViewById(R.id.change_password).setOnClickListener(view -> onChangePasswordClick(view));

		findViewById(R.id.back).setOnClickListener(view ->onBackClick(view));

		findViewById(R.id.user_unregister).setOnClickListener(view -> onUnregisterClick(view));
	}

	@Override
	protected void onResume() {
		super.onResume();

		PanelManager panelManager = getActivatedPanelManager();
		// Without a manager none of the binding, name or logout listeners are attached, so those
		// rows do not respond.
		if(panelManager != null && panelManager.getPanelUserManager() != null) {
			PanelUserManager userManager = panelManager.getPanelUserManager();
			this.userManager = userManager;
			final String mobile = userManager.getMobile();
			if(mobile != null && !mobile.isEmpty()) {
				mobileText.setText(""+mobile);
				mobileText.setEnabled(false);
			}
			Utils.runInNewThread(o -> loadProStatus(o));
			String	email = userManager.getEmail();
			if(email != null && !email.isEmpty() ) {
				emailText.setText(""+email);
				emailText.setEnabled(false);
			}
			findViewById(R.id.mobile_view).setOnClickListener(view -> onMobileClick(view));
			findViewById(R.id.email_view).setOnClickListener(view -> onEmailClick(view));
			findViewById(R.id.wechat_view).setOnClickListener(view -> onWechatClick(view));

			// No schedulers are set, so onNext runs on whichever thread isBindWechat emits on.
			Observable<BooleanResult> bindResult = userManager.isBindWechat();
			bindResult.subscribe(new Observer<BooleanResult>() {
				@Override
				public void onSubscribe(io.reactivex.disposables.Disposable d) {

				}

				@Override
				public void onNext(BooleanResult result) {
					XLog.dbg("isBindWechat:" + result.isResult());
					if(result.isResult()) {
						wechatText.setText(getResources().getString(R.string.bound));
						wechatText.setEnabled(false);
					}
				}

				@Override
				public void onError(Throwable e) {
					XLog.error("isBindWechat", e);
				}

				@Override
				public void onComplete() {

				}
			});

			EditText userNameView = (EditText) findViewById(R.id.user_name);
			String userName = userManager.getUserName();
			// The displayed name falls back in order from the user name to the mobile number and
			// then to the email, taking the first that is non-empty.
			if(userName == null || userName.isEmpty()) {
				userName = userManager.getMobile();
			}
			if(userName == null || userName.isEmpty()) {
				userName = userManager.getEmail();
			}
			userNameView.setText(userName);

			userNameView.setOnClickListener(view -> onUserNameClick(userNameView, view));
			userNameView.setOnEditorActionListener((v, actionId, event) -> onUserNameEditorAction(userNameView, v, actionId, event));
			userNameView.setOnFocusChangeListener((view, hasFocus) -> onUserNameFocusChange(userNameView, view, hasFocus));

			// The listener captures this resume's panelManager, which logout uses to clear the pro
			// log.
			findViewById(R.id.login_out).setOnClickListener(view -> onLogoutClick(panelManager, view));
		}

		// Tests the field rather than the local variable, so it also runs when a manager kept from
		// an earlier resume exists.
		if(userManager != null) {
			Utils.runInNewThread(o -> loadProStatusAsync(o));
		}
	}
}
