/*
 * Drives a mobile-number sign-up screen. Watchers on the four input fields copy their text into
 * string fields and enable the confirm button only when the mobile, captcha and both passwords
 * pass basic checks. The get-captcha button requests an SMS captcha on an IO thread and, on
 * success, starts a one-second countdown that relabels the button. The remaining seconds live in a
 * static field, so a recreated view resumes the countdown. Confirm checks that the passwords match
 * and registers on a new thread through doRegister.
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
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class RegisterByMobileFragment extends BaseFragment {

    private ViewGroup mView = null;
    private EditText etMobile = null;
    private EditText etCaptcha = null;
    private EditText etPassword = null;
    private EditText etConfirmPassword = null;
    /**
     * Snapshots of the field texts, refreshed only by checkEditText; the registration code reads
     * these.
     */
    private String sMobile = "";
    private String sCaptcha = "";
    private String sPassword = "";
    private String sConfirmPassword = "";
    private Button btnConfirm = null;
    /**
     * Remaining lockout seconds. It is static, so it is shared across instances and survives view
     * recreation; a successful send sets it to 60.
     */
    private static int sCaptchaTime = 0;
    /**
     * Handle of the countdown subscription. Non-null and undisposed means a timer is running.
     */
    private Disposable mTimereDisposable = null;
    private Button mSendCaptchaBtn = null;

    /**
     * Disables confirm, then re-enables it only if the mobile and captcha are non-empty and both
     * passwords are 6 to maximum characters long. Example: with a maximum of 16, lengths 8 and 8
     * pass, while 8 and 20 fail. Equality is checked in onConfirmClick.
     */
    private void checkEditText() {
        sMobile = etMobile.getText().toString();
        sCaptcha = etCaptcha.getText().toString();
        sPassword = etPassword.getText().toString();
        sConfirmPassword = etConfirmPassword.getText().toString();

        btnConfirm.setEnabled(false);
        if (sMobile.isEmpty()) return;

        if (sCaptcha.isEmpty()) return;

        int pwdLen = sPassword.length();
        if (pwdLen < 6 || pwdLen > mPanelManager.getPanelUserManager().getMAxPassword_length()) return;

        pwdLen = sConfirmPassword.length();
        if (pwdLen < 6 || pwdLen > mPanelManager.getPanelUserManager().getMAxPassword_length()) return;

        btnConfirm.setEnabled(true);
    }

    /**
     * Once per second on the main thread, decrements the count and refreshes the button, then
     * disposes itself at zero; from 60 that takes 60 ticks. Returns early if a timer is already
     * live.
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
                if (sCaptchaTime == 0) {
                    mTimereDisposable.dispose();
                    mTimereDisposable = null;
                }
            }

            @Override
            public void onError(Throwable e) {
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
     * Runs the blocking register call with the snapshot mobile, password and captcha. Every
     * exception is caught and logged here and is not rethrown. Success shows a toast and sends the
     * register event; failure shows a toast and logs the manager's error info.
     */
    private void doRegister(PanelUserManager manager, Object ret) throws Exception {
        try {
            if (manager.register(sMobile, sPassword, sCaptcha)) {
                showTostOnUi(StringRes.resgiter_success);
                manager.sendRegisterEvent();
            } else {
                showTostOnUi(StringRes.register_failed);
                XLog.dbg("register error: " + manager.getErrorInfo());
            }
        } catch (Exception e) {
            XLog.error("register error", e);
            showTostOnUi(StringRes.register_failed);
        }
    }

    private void goBack(View btn) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Requests an SMS captcha for the live text of the mobile field. The request runs on the IO
     * scheduler and results arrive on the main thread. Returns silently if either manager is
     * missing.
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
        userManager.sendSmsCaptcha(etMobile.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<BooleanResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BooleanResult booleanResult) {
                        XLog.dbg("send captcha: " + PanelUserManager.gsonToString(booleanResult));
                        // Success starts the 60-second lockout and refreshes the button so it
                        // shows 60S at once.
                        if (booleanResult.isResult()) {
                            sCaptchaTime = 60;
                            countdownCaptchaTime();
                            showTostOnUi(StringRes.send_success);
                            updateSendCaptchaBtn();
                        } else {
                            // A refusal whose message starts with the prefix compared below gets
                            // the mobile_exist toast. Any other refusal, including a null message,
                            // gets the generic failure toast. The count is not changed, so the
                            // button stays usable.
                            String xMsg = booleanResult.getMsg();
                            if ((xMsg != null) &&(xMsg.startsWith("该手机号已经被注册"))) {
                                showTostOnUi(StringRes.mobile_exist);
                            } else {
                                showTostOnUi(StringRes.send_captcha_failed);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A request failure clears the count so the button can be used again.
                        XLog.error("get sms captcha", e);
                        showTostOnUi(StringRes.send_captcha_failed);
                        sCaptchaTime = 0;
                        updateSendCaptchaBtn();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Requires non-empty, identical passwords, showing a toast on mismatch. The blocking
     * registration then runs on a new thread through doRegister.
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
            doRegister(userManager, args);
        });
    }

    /**
     * While seconds remain, disables the button and shows text such as 15S. At 0 it restores the
     * captcha label and enables the button only if the mobile text passes Utils.isPhoneNumber.
     */
    private void refreshCaptchaButton(Object ret) throws Exception {
        String mobile = etMobile.getText().toString();
        if (sCaptchaTime > 0) {
            mSendCaptchaBtn.setEnabled(false);
            mSendCaptchaBtn.setText(sCaptchaTime + "S");
        } else {
            mSendCaptchaBtn.setText(StringRes.get_captcha);
            if (Utils.isPhoneNumber(mobile)) {
                mSendCaptchaBtn.setEnabled(true);
            } else {
                mSendCaptchaBtn.setEnabled(false);
            }
        }
    }

    /**
     * Posts the refresh to the UI thread, so any callback may call it.
     */
    private void updateSendCaptchaBtn() {
        Utils.runInUIThread((Object o) -> {
            refreshCaptchaButton(o);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.register_by_mobile, container, false);

        mView.findViewById(ViewIds.back).setOnClickListener((View v) -> goBack(v));

        btnConfirm = mView.findViewById(ViewIds.register_confirm);
        btnConfirm.setEnabled(false);

        etMobile = mView.findViewById(ViewIds.register_mobile);
        Button sendCaptchaButton = mView.findViewById(ViewIds.get_captcha);
        sendCaptchaButton.setEnabled(false);
        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sending is allowed only for a valid phone number while no countdown runs;
                // confirm is rechecked afterwards.
                if (sCaptchaTime <= 0 && Utils.isPhoneNumber(s.toString())) {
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

        // refreshCaptchaButton needs this field before the updateSendCaptchaBtn call below runs;
        // the watcher above uses the local variable instead.
        mSendCaptchaBtn = sendCaptchaButton;
        sendCaptchaButton.setOnClickListener((View v) -> onSendCaptchaClick(v));
        btnConfirm.setOnClickListener((View v) -> onConfirmClick(v));
        updateSendCaptchaBtn();
        // Resumes a countdown left from an earlier view. The stale handle is cleared first so
        // countdownCaptchaTime actually starts a timer.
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
}
