/*
 * Runs a reset-password form for an account and captcha that the caller sets before the view is
 * used. Two text watchers re-check both fields after every edit and enable the confirm button only
 * when both lengths are in range. The confirm click checks that the entries match and that
 * account, captcha and password are non-empty, then calls the user manager's resetPassword. On
 * success it shows a toast and sends the user dismiss event; on failure it only shows a toast.
 * Each subscription is kept in one CompositeDisposable, which onDestroy clears.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class ResetPasswordFragment extends PanelFragment {
	private ViewGroup rootView = null;
	private EditText newPasswordInput = null;
	private EditText confirmPasswordInput = null;
	/**
	 * Account and captcha default to empty, so a confirm made before setAccount or setCaptcha is
	 * rejected by the captcha check in onConfirmClick.
	 */
	private String account = "";
	private String captcha = "";
	/**
	 * Copies that checkEditText takes on each edit; onConfirmClick compares these copies and does
	 * not read the inputs again.
	 */
	private String password = "";
	private String confirmPassword = "";
	private Button confirmButton = null;
	private final CompositeDisposable disposables = new CompositeDisposable();

	public void setAccount(String account) {
		this.account = account;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	/**
	 * Disables the button first and re-enables it only when both entries are between 6 and the
	 * user manager's maximum length, inclusive. A 5-character password keeps the button off
	 * whatever the other field holds. Whether the entries match is not checked here.
	 */
	private void checkEditText() {
		password = newPasswordInput.getText().toString();
		confirmPassword = confirmPasswordInput.getText().toString();
		confirmButton.setEnabled(false);

		int length = password.length();
		panelManager.getPanelUserManager();
		int maxPasswordLength = PanelUserManager.getMAxPassword_length();
		if (length < 6 || length > maxPasswordLength) {
			return;
		}

		length = confirmPassword.length();
		if (length < 6 || length > maxPasswordLength) {
			return;
		}

		confirmButton.setEnabled(true);
	}

	private void onBackClick(View v) {
		FragmentActivity activity = getActivity();
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.popBackStack();
	}

	/**
	 * The match test runs before the null and empty checks, so mismatched entries always show the
	 * mismatch toast; String.equals makes the comparison case-sensitive.
	 */
	private void onConfirmClick(View v) {
		if (!password.equals(confirmPassword)) {
			showTost(R.string.password_do_not_match);
			return;
		}
		PanelManager panelManager = this.panelManager;
		if (panelManager == null) {
			return;
		}
		PanelUserManager userManager = panelManager.getPanelUserManager();
		if (userManager == null) {
			return;
		}
		// Account and captcha come from the setters and may be null; a missing value in either is
		// reported as an invalid captcha.
		if (captcha == null || captcha.isEmpty() || account == null || account.isEmpty() || password.isEmpty()) {
			showTost(R.string.invalid_captcha);
			return;
		}

		// Results are moved to the main thread for the toasts and the event; the thread the
		// request itself runs on is set inside resetPassword.
		userManager.resetPassword(account, password, captcha).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<BaseResult>() {
					@Override
					public void onSubscribe(Disposable d) {
						// Kept so that onDestroy can dispose it and stop callbacks from reaching a
						// destroyed fragment.
						disposables.add(d);
					}

					@Override
					public void onNext(BaseResult result) {
						XLog.dbg("reset password: " + PanelUserManager.gsonToString(result));
						// On success only the dismiss event is sent; the fragment does not pop
						// itself.
						if (result.isSuccess()) {
							showTost(R.string.reset_password_done);
							userManager.sendUserDismissEvent();
						} else {
							XLog.error("reset password:" + result.getMsg());
							showTost(R.string.reset_password_failed );
						}
					}

					@Override
					public void onError(Throwable e) {
						XLog.error("reset password", e);
						showTost(R.string.reset_password_failed );
					}

					@Override
					public void onComplete() {

					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		final Context appContext = activity.getApplicationContext();

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.user_reset_password, container, false);
		this.rootView = rootView;
		View backView = rootView.findViewById(R.id.back);
		backView.setOnClickListener(v -> onBackClick(v));

		confirmButton = (Button) rootView.findViewById(R.id.confirm);
		// Stays disabled until a watcher's check passes.
		confirmButton.setEnabled(false);

		newPasswordInput = (EditText) rootView.findViewById(R.id.new_password);
		// Both watchers call the same check, which reads both fields, so an edit in either field
		// can enable or disable the button.
		newPasswordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkEditText();
			}
		});

		confirmPasswordInput = (EditText) rootView.findViewById(R.id.confirm_password);
		confirmPasswordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkEditText();
			}
		});

		confirmButton.setOnClickListener(v -> onConfirmClick(v));
		return rootView;
	}

	@Override
	public void onDestroy() {
		// clear disposes every tracked subscription and leaves the container ready for reuse.
		disposables.clear();
		super.onDestroy();
	}
}
