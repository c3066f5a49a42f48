/*
 * Screen for setting a new password on an account already verified by captcha, with the account
 * and captcha taken from the "account" and "captcha" intent extras. Both password fields have
 * watchers that call updateConfirmButton, which caches the two entries and enables confirm only
 * when each length is within the allowed range. onConfirmClick checks that they match and that the
 * extras are present, then subscribes to resetPassword and shows the outcome, closing the page on
 * success.
 */
package com.britefen.user.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.Observer;

public class MobileResetPasswordActivity extends BaseActivity{

    private EditText newPasswordInput = null;
    private EditText confirmPasswordInput = null;
    /**
     * Set from the intent in onCreate and null when an extra is missing, which is why
     * onConfirmClick checks for null as well as empty.
     */
    private String account = "";
    private String captcha = "";
    private String newPassword = "";
    private String confirmPassword = "";
    private Button confirmButton = null;

    /**
     * Disabled first so any failed check leaves it off. For example, a new password of 8
     * characters with a 5-character confirmation keeps it disabled.
     */
    private void updateConfirmButton() {
        newPassword = newPasswordInput.getText().toString();
        confirmPassword = confirmPasswordInput.getText().toString();
        confirmButton.setEnabled(false);

        int length = newPassword.length();
        int maxPwdLength = PanelUserManager.getMAxPassword_length();
        // Both bounds are inclusive, so a length of exactly 6 or exactly the manager's maximum
        // passes.
        if(length < 6 || length > maxPwdLength) {
            return;
        }
        length = confirmPassword.length();
        if(length < 6 || length > maxPwdLength) {
            return;
        }

        confirmButton.setEnabled(true);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onConfirmClick(View view) {
        // The cached strings stay equal to the fields because every edit refreshes them, so a
        // mismatch shows a toast and sends nothing.
        if(!newPassword.equals(confirmPassword)) {
            showTost(R.string.password_do_not_match);
            return;
        }
        PanelManager panelManager = getActivatedPanelManager();
        if(panelManager == null) {
            return;
        }
        PanelUserManager userManager = panelManager.getPanelUserManager();
        if(userManager == null) {
            return;
        }

        // A missing account, captcha or new password all produce the same invalid-captcha toast.
        if(captcha == null || captcha.isEmpty() || account == null || account.isEmpty() || newPassword.isEmpty()) {
            showTost(R.string.invalid_captcha);
            return;
        }


        Observable<BaseResult> resetResult = userManager.resetPassword(account, newPassword, captcha);

        // Only observeOn is set, so the request runs on whatever thread resetPassword's Observable
        // uses, while the toasts and finish run on the main thread.
        resetResult.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<BaseResult>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onNext(BaseResult baseResult) {
                XLog.dbg("reset password: " + PanelUserManager.gsonToString(baseResult));
                if(baseResult.isSuccess()) {
                    showTost(R.string.reset_password_done);
                    finish();
                } else {
                    XLog.error("reset password:" + baseResult.getMsg());
                    showTost(R.string.reset_password_failed);
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("reset password", e);
                showTost(R.string.reset_password_failed);
            }

            @Override
            public void onComplete() {

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mobile_user_reset_password);
        findViewById(R.id.back).setOnClickListener(view -> onBackClick(view));

        // The account and captcha are read once here and stay fixed for the life of the screen.
        Intent intent = getIntent();
        captcha = intent.getStringExtra("captcha");
        account = intent.getStringExtra("account");

        confirmButton = (Button)findViewById(R.id.confirm);
        confirmButton.setEnabled(false);

        newPasswordInput = (EditText)findViewById(R.id.new_password);
        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmButton();
            }
        });

        confirmPasswordInput = (EditText)findViewById(R.id.confirm_password);
        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmButton();
            }
        });

        confirmButton.setOnClickListener(view -> onConfirmClick(view));
    }
}
