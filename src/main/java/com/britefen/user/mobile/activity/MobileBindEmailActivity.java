/*
 * Binds an email address to the active user: the user types an email, requests a captcha, then
 * submits both. A shared TextWatcher re-reads both fields and updates the button states on every
 * edit. Requesting a captcha starts a 60-second ResendTimer that disables the request button and
 * shows the seconds left. Both server calls go through PanelUserManager as RxJava observables
 * subscribed on the io scheduler and observed on the main thread, and their results are shown in
 * sendStateView. After a successful bind the email is stored locally and the activity finishes.
 */
package com.britefen.user.mobile.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MobileBindEmailActivity extends BaseActivity {
    private EditText emailInput = null;
    private EditText captchaInput = null;
    private String email = "";
    private String captcha = "";
    private Button confirmButton = null;
    private TextView getCaptchaButton = null;
    private TextView sendStateView = null;
    /**
     * Created in onCreate; requestEmailCaptcha and onBackClick need it set.
     */
    private ResendTimer resendTimer;

    private void setSendStateResource(int resourceId, Object data) throws Exception {
        sendStateView.setText(resourceId);
    }

    /**
     * Sets the text through Utils.runInUIThread, so the view is changed on the UI thread.
     */
    private void postSendStateResource(int resourceId) {
        Utils.runInUIThread(o -> {
            setSendStateResource(resourceId, o);
        });
    }

    private void setSendStateMessage(String message, Object data) throws Exception {
        sendStateView.setText(message);
    }

    private void postSendStateMessage(String message) {
        Utils.runInUIThread(o -> {
            setSendStateMessage(message, o);
        });
    }

    private void refreshButtonStates() {
        email = emailInput.getText().toString();
        captcha = captchaInput.getText().toString();

        confirmButton.setEnabled(false);

        if (email.isEmpty()) {
            return;
        }

        getCaptchaButton.setEnabled(true);

        if (captcha.isEmpty()) {
            return;
        }


        confirmButton.setEnabled(true);
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            refreshButtonStates();
        }

    };

    /**
     * The timer starts before any check, so the countdown runs even when no manager is available
     * or the email format is rejected and no request is sent.
     */
    private void requestEmailCaptcha() {
        resendTimer.start();

        final PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if (panelManager == null) {
            return;
        }

        final PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }

        // An email that fails Utils.isEmailFormat sends no request and shows no message.
        if (!Utils.isEmailFormat(email)) {
            return;
        }

        panelUserManager.sendEmailCapthca(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BooleanResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BooleanResult booleanResult) {
                        // Success clears the activated state and shows the sent message. Failure
                        // marks the view selected and shows the message returned by the server.
                        if (booleanResult.isResult()) {
                            sendStateView.setActivated(false);
                            postSendStateResource(R.string.sent_capthca_to_email);
                        } else {
                            sendStateView.setSelected(true);
                            postSendStateMessage(booleanResult.getMsg());

                            // Appending "" makes a null message log as "null".
                            Log.e("booleanResult", booleanResult.getMsg() + "");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A NullPointerException is dropped without any message to the user.
                        if (e instanceof NullPointerException)
                            return;

                        // Other errors mark the view activated, are logged, and show the failure
                        // string.
                        sendStateView.setActivated(true);
                        XLog.error("send sms captcha", e);
                        postSendStateResource(R.string.failed_to_send_capthca);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * onTick disables the button and shows whole seconds left, so 42,500 ms shows "42s"; onFinish
     * restores the resend text and enables the button again.
     */
    class ResendTimer extends CountDownTimer {
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCaptchaButton.setEnabled(false);
            getCaptchaButton.setText((millisUntilFinished / 1000) + "s");
        }

        @Override
        public void onFinish() {
            getCaptchaButton.setText(getResources().getText(R.string.resend));
            getCaptchaButton.setEnabled(true);
        }
    }

    private void onBackClick(View view) {
        // The timer is cancelled first, so no later tick touches the views of a finished activity.
        resendTimer.cancel();
        finish();
    }

    private void onGetCaptchaClick(View view) {
        requestEmailCaptcha();
    }

    /**
     * Submits the email and captcha captured by the last edit. On success it shows a toast, stores
     * the email locally and finishes; on a false result it marks the state view activated and
     * shows the invalid-captcha string both as a toast and in the view.
     */
    private void onConfirmClick(View view) {
        final PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if (panelManager == null) {
            return;
        }

        final PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }

        panelUserManager.setEmail(email, captcha)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BooleanResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BooleanResult booleanResult) {
                        if (booleanResult.isResult()) {
                            showTost(R.string.bind_email_success);
                            panelManager.getPanelUserManager().setLocalEmail(email);
                            finish();
                        } else {
                            sendStateView.setActivated(true);
                            showTost(R.string.invalid_captcha);
                            postSendStateResource(R.string.invalid_captcha);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_bind_email_layout);

        View backButton = findViewById(R.id.back);
        backButton.setOnClickListener(view -> onBackClick(view));

        emailInput = (EditText) findViewById(R.id.email);
        captchaInput = (EditText) findViewById(R.id.captcha);
        getCaptchaButton = (TextView) findViewById(R.id.get_captcha);
        sendStateView = (TextView) findViewById(R.id.send_state);

        confirmButton = (Button) findViewById(R.id.replace_confirm);
        emailInput.addTextChangedListener(inputWatcher);
        captchaInput.addTextChangedListener(inputWatcher);

        // Both buttons start disabled; the watcher enables them as text is entered.
        getCaptchaButton.setEnabled(false);
        confirmButton.setEnabled(false);

        // Counts down 60 000 ms with a tick every 1000 ms, so about sixty one-second updates.
        resendTimer = new ResendTimer(60000, 1000);

        getCaptchaButton.setOnClickListener(view -> onGetCaptchaClick(view));
        confirmButton.setOnClickListener(view -> onConfirmClick(view));

    }


}
