/*
 * Drives an email sign-up screen. Watchers on the four input fields copy their text into string
 * fields and enable the confirm button only when the inputs pass basic checks. The get-captcha
 * button first asks the user manager whether the email can be used, then requests a captcha mail
 * and starts a one-second countdown that relabels the button. The remaining seconds are kept in a
 * static field, so a recreated view picks up a countdown still in progress and restarts the timer.
 * Confirm checks that the two passwords match and then registers on a background thread.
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
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class RegisterByEmailFragment extends BaseFragment {

    private ViewGroup mView = null;
    private EditText etEmail = null;
    private EditText etCaptcha = null;
    private EditText etPassword = null;
    private EditText etConfirmPassword = null;
    /**
     * Snapshots of the field texts, refreshed only by checkEditText. The click handlers read these
     * rather than the EditTexts, so they hold whatever the last watcher call stored.
     */
    private String sEmail = "";
    private String sCaptcha = "";
    private String sPassword = "";
    private String sConfirmPassword = "";
    private Button btnConfirm = null;
    /**
     * Seconds left before another captcha may be requested. It is static, so every instance of
     * this fragment shares it and it survives view recreation. A successful send sets it to 60 and
     * the timer counts it down to 0.
     */
    private static int sCaptchaTime = 0;
    /**
     * Handle of the countdown subscription. A non-null, undisposed value means a timer is active,
     * and countdownCaptchaTime uses that to avoid starting a second one.
     */
    private Disposable mTimereDisposable = null;
    private Button mSendCaptchaBtn = null;

    /**
     * Re-reads all four fields and enables confirm only if every check passes. The button is
     * disabled first, so each early return leaves it off. Example: with a maximum of 16, a
     * 5-character password or a 17-character confirmation keeps it disabled; 6 to 16 characters in
     * both, plus a non-empty email and captcha, enables it. Equality of the two passwords is
     * checked later, in onConfirmClick.
     */
    private void checkEditText() {
        sEmail = etEmail.getText().toString();
        sCaptcha = etCaptcha.getText().toString();
        sPassword = etPassword.getText().toString();
        sConfirmPassword = etConfirmPassword.getText().toString();

        btnConfirm.setEnabled(false);
        if (sEmail.isEmpty()) return;

        if (sCaptcha.isEmpty()) return;

        int pwdLen = sPassword.length();
        PanelUserManager userManager = mPanelManager.getPanelUserManager();
        int maxLength = userManager.getMAxPassword_length();
        if (pwdLen < 6 || pwdLen > maxLength) return;

        pwdLen = sConfirmPassword.length();
        if (pwdLen < 6 || pwdLen > maxLength) return;

        btnConfirm.setEnabled(true);
    }

    /**
     * Starts a timer that ticks once per second on the main thread. Each tick decrements
     * sCaptchaTime and relabels the button. It returns at once if a live timer exists. Starting
     * from 60, the button reads 59S, 58S and so on; on the 60th tick the count reaches 0, the
     * refresh shows the captcha label and the subscription is disposed.
     */
    private void countdownCaptchaTime() {
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            return;
        }
        Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mTimereDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                sCaptchaTime--;
                updateSendCaptchaBtn();
                // Ends the timer at zero and clears the handle, so the next successful send can
                // start a fresh one.
                if (sCaptchaTime == 0) {
                    mTimereDisposable.dispose();
                    mTimereDisposable = null;
                }
            }

            @Override
            public void onError(Throwable e) {
                // On a timer failure, clears the handle and the count so the button becomes usable
                // again.
                if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
                    mTimereDisposable.dispose();
                }
                mTimereDisposable = null;
                sCaptchaTime = 0;
                updateSendCaptchaBtn();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Pops the activity's fragment back stack, returning to the previous screen.
     */
    private void goBack(View btn) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Chains an email check and a captcha request with flatMap, so the mail is only requested
     * after the check passes. Returns silently if the panel manager or user manager is missing. It
     * sends sEmail, the snapshot from the last text change, not the live field.
     */
    private void onSendCaptchaClick(View v) {
        PanelManager panelManager = mPanelManager;
        if (panelManager == null) {
            return;
        }
        PanelUserManager userManager = panelManager.getPanelUserManager();
        if (userManager == null) {
            return;
        }

        userManager.checkEmail(sEmail)
                .flatMap(new Function<BooleanResult, Observable<BooleanResult>>() {
                    @Override
                    public Observable<BooleanResult> apply(BooleanResult res) throws Exception {
                        XLog.dbg("is email valid:" + res.getMsg());
                        // A failed check either becomes an EmailExistException, when the server
                        // message equals the one compared below, or shows the send-failed toast at
                        // once. The subscriber's onError tells these two cases apart.
                        if (res.isResult() == true) {
                            XLog.dbg("send " + sEmail);
                            return userManager.sendEmailCapthca(sEmail);
                        } else {
                            XLog.error("send email captcha error, " + res.getMsg());
                            if ("邮箱已经注册".equals(res.getMsg())) {
                                return Observable.error(new EmailExistException());
                            } else {
                                showTostOnUi(StringRes.send_captcha_failed);
                                return null;
                            }
                        }
                    }
                })
                .subscribe(new io.reactivex.Observer<BooleanResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BooleanResult booleanResult) {
                        XLog.dbg("send email captcha: " + PanelUserManager.gsonToString(booleanResult));
                        // Only a positive send result starts the 60-second lockout. The button is
                        // refreshed right away, so it shows 60S before the first tick.
                        if (booleanResult.isResult() == true) {
                            showTostOnUi(StringRes.send_success);
                            sCaptchaTime = 60;
                            countdownCaptchaTime();
                            updateSendCaptchaBtn();
                        } else {
                            showTostOnUi(StringRes.send_failed);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure resets the count to 0, so the refresh re-enables the button
                        // when the email format is valid.
                        XLog.error("send email captcha", e);
                        sCaptchaTime = 0;
                        updateSendCaptchaBtn();
                        if (e instanceof NullPointerException) {
                            // a null result from the check step; its toast was already shown
                        } else if (e instanceof EmailExistException) {
                            showTostOnUi(StringRes.email_exist);
                        } else {
                            showTostOnUi(StringRes.server_error);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Shows a toast when the email field is empty; it has no other effect.
     */
    private void verifyEmailNotEmpty(View v) {
        final String email = etEmail.getText().toString();
        if(email.isEmpty()){
            showTost(StringRes.email_cannot_be_empty);
        }
    }

    /**
     * Registers with the snapshot values once both passwords are non-empty and identical; a
     * mismatch shows a toast and stops. The call runs on a new thread, so outcomes are reported
     * with showTostOnUi. On success the register event is also sent.
     */
    private void onConfirmClick(View v) {
        PanelManager panelManager = mPanelManager;
        if (panelManager == null) {
            return;
        }
        PanelUserManager userManager = panelManager.getPanelUserManager();
        if (userManager == null) {
            return;
        }

        if (sPassword.isEmpty() || sConfirmPassword.isEmpty()) return;
        if (sPassword.equals(sConfirmPassword) == false) {
            showTost(StringRes.password_do_not_match);
            return;
        }

        Utils.runInNewThread((args) -> {
            try {
                if (userManager.registerByEmail(sEmail, sPassword, sCaptcha)) {
                    showTostOnUi(StringRes.resgiter_success);
                    userManager.sendRegisterEvent();
                } else {
                    showTostOnUi(StringRes.register_failed);
                    XLog.dbg("register error: " + userManager.getErrorInfo());
                }
            } catch (Exception e) {
                XLog.error("register error", e);
                showTostOnUi(StringRes.register_failed);
            }
        });
    }

    /**
     * Sets the captcha button from the shared count. While seconds remain, it is disabled and
     * shows text such as 42S. At 0 it shows the captcha label and is enabled only if the current
     * email text passes Utils.isEmailFormat. The argument is not used.
     */
    private void refreshCaptchaButton(Object ret) throws Exception {
        String email = etEmail.getText().toString();
        if (sCaptchaTime > 0) {
            mSendCaptchaBtn.setEnabled(false);
            mSendCaptchaBtn.setText(sCaptchaTime + "S");
        } else {
            mSendCaptchaBtn.setText(StringRes.get_captcha);
            if (Utils.isEmailFormat(email)) {
                mSendCaptchaBtn.setEnabled(true);
            } else {
                mSendCaptchaBtn.setEnabled(false);
            }
        }
    }

    /**
     * Posts the refresh to the UI thread, so timer, network and watcher callbacks can all call it.
     */
    private void updateSendCaptchaBtn() {
        Utils.runInUIThread((Object o) -> {
            refreshCaptchaButton(o);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.register_by_email, container, false);

        mView.findViewById(ViewIds.back).setOnClickListener((View v) -> goBack(v));

        btnConfirm = mView.findViewById(ViewIds.register_confirm);
        btnConfirm.setEnabled(false);

        etEmail = mView.findViewById(ViewIds.register_email);
        Button sendCaptchaButton = mView.findViewById(ViewIds.get_captcha);
        sendCaptchaButton.setEnabled(false);
        mSendCaptchaBtn = sendCaptchaButton;
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A well-formed email enables sending only when no countdown is running;
                // checkEditText then updates the confirm button.
                if (sCaptchaTime <= 0 && Utils.isEmailFormat(s.toString())) {
                    sendCaptchaButton.setEnabled(true);
                } else {
                    sendCaptchaButton.setEnabled(false);
                }
                checkEditText();
            }
        });

        etCaptcha = mView.findViewById(ViewIds.register_captcha);
        etCaptcha.addTextChangedListener(new TextWatcher() {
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

        etPassword = mView.findViewById(ViewIds.register_password);
        etPassword.addTextChangedListener(new TextWatcher() {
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

        etConfirmPassword = mView.findViewById(ViewIds.confirm_password);
        etConfirmPassword.addTextChangedListener(new TextWatcher() {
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

        sendCaptchaButton.setOnClickListener((View v) -> onSendCaptchaClick(v));
        // replaced by the listener set on btnConfirm right below
        mView.findViewById(ViewIds.register_confirm).setOnClickListener((View v)->verifyEmailNotEmpty(v));
        btnConfirm.setOnClickListener((View v) -> onConfirmClick(v));
        // Refreshes first, so a recreated view shows the remaining seconds immediately.
        updateSendCaptchaBtn();
        // A count left from an earlier view: drops the old handle so countdownCaptchaTime does not
        // return early, then continues counting from the stored value.
        if (sCaptchaTime > 0) {
            if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
                mTimereDisposable.dispose();
            }
            mTimereDisposable = null;
            countdownCaptchaTime();
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            mTimereDisposable.dispose();
        }
    }

    /**
     * Marker error sent down the Rx chain when the check reports the email as already registered;
     * onError turns it into the email_exist toast.
     */
    private class EmailExistException extends Exception {
    }
}
