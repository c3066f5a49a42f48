/*
 * First step of a password reset, for an account given as a phone number or an email address.
 * Sending a captcha first checks the account with the server, then requests an SMS or email
 * captcha and starts a 60-second countdown that is kept in the static sCaptchaTime. Confirming
 * checks the captcha with the server and, if it is valid, opens ResetPasswordFragment with the
 * account and captcha. Because the countdown is static, a recreated view resumes it in
 * onCreateView. Request subscriptions are collected in mRequestDisposables and disposed, together
 * with the timer, in onDestroyView.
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

import androidx.annotation.Nullable;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class ForgotPasswordFragment extends BaseFragment {
    private ViewGroup mView = null;
    private EditText etAccount = null;
    private EditText etCaptcha = null;
    /**
     * Cached copies of the two fields, refreshed by checkEditText on every text change; the send
     * and confirm handlers read these rather than the views.
     */
    private String sAccount = "";
    private String sCaptcha = "";
    private Button btnConfirm = null;
    /**
     * Set by the last send-captcha click and read by confirm to pick SMS or email checking; while
     * it is still true, a confirm before any send takes the SMS route.
     */
    private boolean isPhone = true;
    /**
     * Interval subscription for the countdown; null or disposed means no countdown is running.
     */
    private Disposable mTimereDisposable = null;
    private final CompositeDisposable mRequestDisposables = new CompositeDisposable();
    private Button mSendCaptchaBtn = null;
    /**
     * Static, so the seconds left outlive this fragment instance; set to 60 after a successful
     * send and decremented once per second until it reaches zero.
     */
    private static int sCaptchaTime = 0;

    /**
     * Confirm is disabled first and re-enabled only when both texts are non-empty; for example,
     * account "a" with an empty captcha leaves it disabled.
     */
    private void checkEditText() {
        sAccount = etAccount.getText().toString();
        sCaptcha = etCaptcha.getText().toString();

        btnConfirm.setEnabled(false);

        if (sAccount.isEmpty()) return;

        if (sCaptcha.isEmpty()) return;

        btnConfirm.setEnabled(true);
    }

    /**
     * Starts a timer only if none is running, so repeated calls never stack timers. The timer
     * ticks once per second on the main thread, decrements the shared seconds, refreshes the
     * button, and disposes itself when the count hits zero: from 60 that takes 60 ticks.
     */
    private void countdownCaptchaTime() {
        if (mTimereDisposable == null || mTimereDisposable.isDisposed()) {
            Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            // The disposable is stored before any tick arrives, so onNext can
                            // dispose it.
                            mTimereDisposable = disposable;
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
                            // On a timer error the countdown is dropped and the button goes back
                            // to its idle state.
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
    }

    private void goBack(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Uses the cached sAccount. The phone check runs first, so an account that passes both checks
     * takes the SMS route, and isPhone is updated even when neither format matches.
     */
    private void onSendCaptchaClick(View view) {
        if (mPanelManager == null) {
            return;
        }
        PanelUserManager panelUserManager = mPanelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }
        boolean isPhoneTmp = Utils.isPhoneNumber(sAccount);
        boolean isEmailTmp = Utils.isEmailFormat(sAccount);
        this.isPhone = isPhoneTmp;
        if (isPhoneTmp) {
            panelUserManager.checkMobileAccount(sAccount)
                    .flatMap(new Function<BooleanResult, ObservableSource<BooleanResult>>() {
                        @Override
                        public ObservableSource<BooleanResult> apply(BooleanResult result)
                                throws Exception {
                            XLog.dbg("check mobile: " +
                                    PanelUserManager.gsonToString(result));
                            // A false result from the account check leads to sending the SMS
                            // captcha; a true result shows the not-exist toast instead.
                            if (!result.isResult()) {
                                return panelUserManager.sendSmsCaptchaNoCheck(sAccount);
                            } else {
                                // apply runs before observeOn, so on the upstream thread; that is
                                // why the UI-thread toast is used. Returning null makes RxJava
                                // raise a NullPointerException, which onError below recognises so
                                // that no second failure toast appears.
                                showTostOnUi(StringRes.mobile_is_not_eixst);
                                return null;
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            mRequestDisposables.add(disposable);
                        }

                        @Override
                        public void onNext(BooleanResult result) {
                            if (result.isResult()) {
                                showTost(StringRes.send_success);
                                // 读秒
                                sCaptchaTime = 60;
                                // The count is set before the timer starts, and the immediate
                                // refresh shows "60S" without waiting for the first tick.
                                countdownCaptchaTime();
                                updateSendCaptchaBtn();
                            } else {
                                showTost(StringRes.send_captcha_failed);
                                XLog.error("发送验证码失败:" + result.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any failure clears the countdown so the send button can be used
                            // again; a NullPointerException only marks the not-exist path already
                            // reported above.
                            sCaptchaTime = 0;
                            updateSendCaptchaBtn();
                            if (!(e instanceof NullPointerException)) {
                                XLog.error("send sms captcha", e);
                                showTost(StringRes.send_captcha_failed);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else if (isEmailTmp) {
            // Mirrors the phone path: a false email-check result triggers the email captcha, and a
            // true result shows the not-exist toast and ends in a NullPointerException.
            panelUserManager.checkEmailAccount(sAccount)
                    .flatMap(new Function<BooleanResult, ObservableSource<BooleanResult>>() {
                        @Override
                        public ObservableSource<BooleanResult> apply(BooleanResult result) throws Exception {
                            if (!result.isResult()) {
                                return panelUserManager.sendEmailCapthca(sAccount);
                            } else {
                                showTostOnUi(StringRes.email_is_not_exit);
                                return null;
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            mRequestDisposables.add(disposable);
                        }

                        @Override
                        public void onNext(BooleanResult result) {
                            if (result.isResult()) {
                                showTost(StringRes.send_success);
                                // 读秒
                                sCaptchaTime = 60;
                                countdownCaptchaTime();
                                updateSendCaptchaBtn();
                            } else {
                                showTost(StringRes.send_captcha_failed);
                                XLog.error("发送验证码失败:" + result.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            sCaptchaTime = 0;
                            updateSendCaptchaBtn();
                            if (!(e instanceof NullPointerException)) {
                                XLog.error("send email captcha", e);
                                showTost(StringRes.send_captcha_failed);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            // Neither format matched, so nothing is sent and no countdown starts.
            showTost(StringRes.account_is_wrong_format);
        }
    }

    /**
     * Hands the panel manager and the cached account and captcha to the next step, so
     * ResetPasswordFragment gets the values the server just accepted.
     */
    private void goNext() {
        ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
        resetPasswordFragment.setPanelManager(getPanelManager());
        resetPasswordFragment.setAccount(sAccount);
        resetPasswordFragment.setCaptcha(sCaptcha);
        transformFragment(getActivity().getSupportFragmentManager(), resetPasswordFragment, 0, true);
    }

    /**
     * Confirm is enabled only when both fields are non-empty; the server decides validity, and
     * only a true result moves on.
     */
    private void onConfirmClick(View view) {
        if (mPanelManager == null) {
            return;
        }
        PanelUserManager panelUserManager = mPanelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }

        if (isPhone) {
            panelUserManager.checkSmsCaptcha(sAccount, sCaptcha)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            mRequestDisposables.add(disposable);
                        }

                        @Override
                        public void onNext(BooleanResult result) {
                            if (result.isResult()) {
                                goNext();
                            } else {
                                XLog.error("reset password, sms captcha:" + result.getMsg());
                                showTost(StringRes.invalid_captcha);
                            }
                        }

                        // A transport failure is reported as a network error, unlike a false
                        // result, which means a wrong captcha.
                        @Override
                        public void onError(Throwable e) {
                            XLog.error("reset password, sms captcha", e);
                            showTost(StringRes.network_error);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            panelUserManager.checkEmailCaptcha(sAccount, sCaptcha)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            mRequestDisposables.add(disposable);
                        }

                        @Override
                        public void onNext(BooleanResult result) {
                            if (result.isResult()) {
                                goNext();
                            } else {
                                XLog.error("reset password, email captcha:" + result.getMsg());
                                showTost(StringRes.invalid_captcha);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("reset password, email captcha", e);
                            showTost(StringRes.network_error);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }

    }

    /**
     * Reads the live field, not sAccount. While seconds remain, the button is disabled and
     * labelled with the count, for example "42S". At zero it shows the captcha label and is
     * enabled only for a phone-number or email format.
     */
    private void applySendCaptchaBtnState(Object o) throws Exception {
        String account = etAccount.getText().toString();
        if (sCaptchaTime > 0) {
            mSendCaptchaBtn.setEnabled(false);
            mSendCaptchaBtn.setText(sCaptchaTime + "S");
        } else {
            mSendCaptchaBtn.setText(StringRes.get_captcha);
            boolean isEmailTmp = Utils.isEmailFormat(account);
            if (Utils.isPhoneNumber(account) || isEmailTmp) {
                mSendCaptchaBtn.setEnabled(true);
            } else {
                mSendCaptchaBtn.setEnabled(false);
            }
        }
    }

    /**
     * Posted to the UI thread because the timer, error and request callbacks all call it.
     */
    private void updateSendCaptchaBtn() {
        Utils.runInUIThread(o -> {
            applySendCaptchaBtnState(o);
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getActivity().getApplicationContext();
        mView = (ViewGroup) inflater.inflate(LayoutRes.forgot_password_captcha, container, false);

        mView.findViewById(ViewIds.back).setOnClickListener(v -> {
            goBack(v);
        });

        btnConfirm = (Button) mView.findViewById(ViewIds.confirm);
        btnConfirm.setEnabled(false);
        etAccount = (EditText) mView.findViewById(ViewIds.account);
        Button sendCaptchaBtn = (Button) mView.findViewById(ViewIds.get_captcha);
        // Stays disabled until the account watcher sees a valid phone or email and no countdown is
        // running.
        sendCaptchaBtn.setEnabled(false);
        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String account = s.toString();
                boolean isPhoneTmp = Utils.isPhoneNumber(account);
                boolean isEmanilTmp = Utils.isEmailFormat(account);
                // Same rule as applySendCaptchaBtnState, applied on each edit so typing during a
                // countdown cannot re-enable the button.
                if (sCaptchaTime <= 0 && (isPhoneTmp || isEmanilTmp)) {
                    sendCaptchaBtn.setEnabled(true);
                } else {
                    sendCaptchaBtn.setEnabled(false);
                }
                checkEditText();
            }
        });

        etCaptcha = (EditText) mView.findViewById(ViewIds.captcha);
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

        mSendCaptchaBtn = sendCaptchaBtn;
        mSendCaptchaBtn.setOnClickListener(view -> {
            onSendCaptchaClick(view);
        });

        btnConfirm.setOnClickListener(view -> {
            onConfirmClick(view);
        });
        // Sets the button for any countdown left from a previous view.
        updateSendCaptchaBtn();
        if (sCaptchaTime > 0) {
            // Any earlier timer is disposed first because countdownCaptchaTime starts nothing
            // while one is still live, and the old timer would keep updating through the previous
            // view's state.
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
        // The timer is disposed but not nulled; countdownCaptchaTime's isDisposed check still lets
        // a new timer start. sCaptchaTime is kept, so reopening resumes the countdown.
        if (mTimereDisposable != null && !mTimereDisposable.isDisposed()) {
            mTimereDisposable.dispose();
        }
        // clear disposes the pending requests while leaving the composite usable for the next
        // view.
        mRequestDisposables.clear();
    }
}
