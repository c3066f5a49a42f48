/*
 * Runs the forgot-password flow. The user types a phone number or email address, asks for a
 * captcha, enters it, and a successful server check opens MobileResetPasswordActivity. Text
 * watchers on both inputs keep the cached account and captcha strings current and decide when the
 * captcha and confirm buttons are enabled. sendCaptcha asks the server about the account before it
 * requests an SMS or email code. It also records in isPhoneAccount which channel verifyCaptcha
 * must later check against. A 60-second countdown locks the captcha button after each request and
 * turns it into a resend button when it ends.
 */
package com.britefen.user.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

public class MobileForgotPasswordActivity extends BaseActivity {
    /**
     * Started on every send request and cancelled only by the back button.
     */
    private CaptchaCountDownTimer countDownTimer;
    private EditText accountInput = null;
    private EditText captchaInput = null;
    /**
     * The account and captcha strings are copies of the input text, refreshed by
     * updateConfirmButton on each edit; the network calls read these fields, not the EditTexts.
     */
    private String account = "";
    private String captcha = "";
    private Button confirmButton = null;
    private LinearLayout setPasswordLayout;
    private TextView sendStateView;
    private TextView captchaButton;
    /**
     * sendCaptcha sets this from the account format; it defaults to true, so confirming before any
     * send checks the captcha over the SMS channel.
     */
    private boolean isPhoneAccount = true;

    /**
     * Checks the typed captcha against the channel chosen at the last send. On success it passes
     * account and captcha as extras named "account" and "captcha" to the reset screen and closes
     * this one.
     */
    private void verifyCaptcha(View view) {
        PanelManager panelManager = getActivatedPanelManager();
        // If there is no active panel manager or user manager, the click does nothing and shows no
        // feedback.
        if (panelManager == null) {
            return;
        }

        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }
        if(isPhoneAccount){
            io.reactivex.Observable<BooleanResult> task = panelUserManager.checkSmsCaptcha(account, captcha);
            // observeOn moves the callbacks to the main thread, because onNext starts an activity,
            // shows toasts and changes view state.
            task.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult obj) {
                            if (obj.isResult()) {
                                Intent intent = new Intent(MobileForgotPasswordActivity.this,
                                        MobileResetPasswordActivity.class);
                                intent.putExtra("account", account);
                                intent.putExtra("captcha", captcha);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                // The activated state marks the status text as an error; the send
                                // paths clear it when a send succeeds.
                                sendStateView.setActivated(true);
                                XLog.error("reset password, sms captcha:" + obj.getMsg());
                                showToast(R.string.invalid_captcha);
                                showSendStateRes(R.string.invalid_captcha);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("reset password, sms captcha", e);
                            showToast(R.string.connection_failed);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
        else{
            // The email branch matches the SMS branch, except that a rejected captcha only logs
            // and toasts and leaves the status text unchanged.
            io.reactivex.Observable<BooleanResult> task = panelUserManager.checkEmailCaptcha(account, captcha);
            task.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult obj) {
                            if (obj.isResult()) {
                                Intent intent = new Intent(MobileForgotPasswordActivity.this,
                                        MobileResetPasswordActivity.class);
                                intent.putExtra("account", account);
                                intent.putExtra("captcha", captcha);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                XLog.error("reset password, email captcha:" + obj.getMsg());
                                showToast(R.string.invalid_captcha);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("reset password, email captcha", e);
                            showToast(R.string.connection_failed);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * val receives the callback argument from Utils.runInUIThread and is not read; the throws
     * clause fits that callback's shape.
     */
    private void setSendState(String msg, Object val) throws Exception {
        sendStateView.setText(msg);
    }

    private void setSendStateRes(int stringId, Object val) throws Exception {
        sendStateView.setText(stringId);
    }

    /**
     * Runs when the countdown ends: the button becomes a resend button, and clicking it goes
     * through sendCaptcha again.
     */
    private void resetResendButton(Object val) throws Exception {
        captchaButton.setText(getResources().getText(R.string.resend));
        captchaButton.setEnabled(true);
    }

    /**
     * Posts the status change through Utils.runInUIThread, so it can be called from the flatMap
     * mapper, which runs before observeOn switches to the main thread.
     */
    private void showSendStateRes(int stringId) {
        Utils.runInUIThread((obj) -> {
            setSendStateRes(stringId, obj);
        });
    }

    private void showSendState(String msg) {
        Utils.runInUIThread((obj) -> {
            setSendState(msg, obj);
        });
    }

    /**
     * Called from the timer's onFinish.
     */
    private void onCountdownFinished() {
        Utils.runInUIThread((null_obj) -> {
            resetResendButton(null_obj);
        });
    }

    /**
     * Disables confirm first and re-enables it only when both fields are non-empty. The text is
     * not trimmed, so a captcha of "  " counts as filled in; account "a" with an empty captcha
     * leaves confirm disabled.
     */
    private void updateConfirmButton() {
        account = accountInput.getText().toString();
        captcha = captchaInput.getText().toString();
        confirmButton.setEnabled(false);
        if (account.isEmpty()) {
            return;
        }

        if (captcha.isEmpty()) {
            return;
        }

        confirmButton.setEnabled(true);
    }

    /**
     * The countdown starts and the captcha area is shown before any check, so the button stays
     * locked even when the managers are missing or the account format is rejected.
     */
    private void sendCaptcha() {
        countDownTimer.start();
        setPasswordLayout.setVisibility(View.VISIBLE);

        PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null) {
            return;
        }

        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }
        // The phone format is tested first, so a string matching both formats is handled as a
        // phone. isPhoneAccount is set before branching, so an email or invalid account leaves it
        // false.
        boolean isPhone = Utils.isPhoneNumber(account);
        boolean isEmail = Utils.isEmailFormat(account);
        isPhoneAccount = isPhone;
        if (isPhone) {
            // A false result from checkMobileAccount leads to sendSmsCaptchaNoCheck; a true result
            // shows mobile_is_not_eixst and ends the chain.
            panelUserManager.checkMobileAccount(account)
                    .flatMap(new Function<BooleanResult, io.reactivex.Observable<BooleanResult>>() {
                        @Override
                        public io.reactivex.Observable<BooleanResult> apply(BooleanResult obj1) throws Exception {
                            XLog.dbg("check mobile: " + PanelUserManager.gsonToString(obj1));
                            if (!obj1.isResult()) {
                                return panelUserManager.sendSmsCaptchaNoCheck(account);
                            }
                            showToast(R.string.send_captcha_failed);
                            showSendStateRes(R.string.mobile_is_not_eixst);
                            // RxJava turns a null returned from a flatMap mapper into a
                            // NullPointerException downstream; onError ignores that type because
                            // the toast and status were already shown here.
                            return null;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult obj) {
                            if (obj.isResult()) {
                                sendStateView.setActivated(false);
                                showSendStateRes(R.string.send_success);
                            } else {
                                sendStateView.setActivated(true);
                                // On an SMS failure the server's own message is shown, whereas the
                                // email branch shows a fixed string.
                                showSendState(obj.getMsg());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e instanceof NullPointerException) {
                                return;
                            }

                            sendStateView.setActivated(true);
                            XLog.error("send sms captcha", e);
                            showSendStateRes(R.string.failed_to_send_capthca);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else if (isEmail) {
            panelUserManager.checkEmailAccount(account)
                    .flatMap(new Function<BooleanResult, Observable<BooleanResult>>() {
                        @Override
                        public Observable<BooleanResult> apply(BooleanResult obj) throws Exception {
                            if (!obj.isResult()) {
                                return panelUserManager.sendEmailCapthca(account);
                            }

                            // This runs inside the mapper, before observeOn, so it is not
                            // guaranteed to run on the main thread; the other status updates here
                            // go through runInUIThread.
                            sendStateView.setActivated(true);
                            showToast(R.string.send_captcha_failed);
                            showSendStateRes(R.string.email_is_not_exit);
                            return null;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult obj) {
                            if (obj.isResult()) {
                                sendStateView.setActivated(false);
                                showSendStateRes(R.string.send_success);
                            } else {
                                sendStateView.setActivated(true);
                                showSendStateRes(R.string.failed_to_send_capthca);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e instanceof NullPointerException) {
                                return;
                            }

                            sendStateView.setActivated(true);
                            XLog.error("send email captcha", e);
                            showSendStateRes(R.string.failed_to_send_capthca);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            // An account that is neither phone nor email only gets a toast; the countdown started
            // above keeps running.
            showTost("账号不对");
        }
    }

    private void onBackClicked(View view) {
        // Cancelling first stops further ticks from updating the button after the screen closes.
        countDownTimer.cancel();
        finish();
    }

    /**
     * The first send and every resend share this button and this path.
     */
    private void onResendClicked(View view) {
        sendCaptcha();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_forgot_password);

        findViewById(R.id.back).setOnClickListener((view) -> {
            onBackClicked(view);
        });

        confirmButton = findViewById(R.id.confirm);
        confirmButton.setEnabled(false);
        accountInput = findViewById(R.id.account);
        sendStateView = findViewById(R.id.send_state);
        setPasswordLayout = findViewById(R.id.set_password_layout);
        // 60000 ms in total with a tick every 1000 ms; onTick rewrites the label on each tick.
        countDownTimer = new CaptchaCountDownTimer(60000, 1000);
        captchaButton = findViewById(R.id.get_captcha);
        // Stays disabled until the account text matches a phone or email format.
        captchaButton.setEnabled(false);
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String name = editable.toString();
                boolean isPhone = Utils.isPhoneNumber(name);
                boolean isEmail = Utils.isEmailFormat(name);
                // During a countdown this can enable the button again, but the next onTick
                // disables it within about a second.
                if (isPhone || isEmail) {
                    captchaButton.setEnabled(true);
                } else {
                    captchaButton.setEnabled(false);
                }
                updateConfirmButton();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });
        captchaInput = findViewById(R.id.captcha);
        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateConfirmButton();
            }
        });
        captchaButton.setOnClickListener((view) -> {
            onResendClicked(view);
        });
        confirmButton.setOnClickListener((view) -> {
            verifyCaptcha(view);
        });
    }

    /**
     * The timer is a non-static inner class so it can reach captchaButton and onCountdownFinished
     * on this activity.
     */
    class CaptchaCountDownTimer extends CountDownTimer {

        public CaptchaCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            onCountdownFinished();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            captchaButton.setEnabled(false);
            // Integer division drops the fraction: 59,999 ms left shows "59s" and 999 ms left
            // shows "0s".
            captchaButton.setText(millisUntilFinished / 1000 + "s");
        }
    }
}
