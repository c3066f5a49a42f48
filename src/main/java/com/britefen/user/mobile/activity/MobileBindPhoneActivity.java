/*
 * Lets the signed-in user bind a phone number: the user types a number, requests an SMS captcha,
 * then submits the number and captcha together. Both text fields share one watcher that copies
 * their text into the phone and captcha fields and sets the enabled state of the captcha link and
 * the confirm button. requestCaptcha and onConfirmClick read those cached strings rather than the
 * views, so they rely on the watcher having run. Requests go through the activated panel's user
 * manager on the io scheduler, with results delivered on the main thread, and a 60-second
 * ResendTimer disables the captcha link and shows the seconds left.
 */
package com.britefen.user.mobile.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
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

public class MobileBindPhoneActivity extends BaseActivity {
    private EditText phoneEdit = null;
    private EditText captchaEdit = null;
    private String phone = "";
    private String captcha = "";

    private Button confirmButton = null;
    private TextView getCaptchaView = null;
    private TextView sendStateView = null;

    /**
     * Shared by both fields; only afterTextChanged does any work, so every edit in either field
     * re-runs refreshButtonState.
     */
    private TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshButtonState();
            }
        };

    /**
     * Caches both fields' text and sets button state from it: confirm is always disabled first,
     * the captcha link is enabled once the phone text is non-empty, and confirm is enabled only
     * when both are non-empty. For example, a filled phone and an empty captcha leave the link
     * enabled and confirm disabled.
     */
    private void refreshButtonState()
    {
        phone = phoneEdit.getText().toString();
        captcha = captchaEdit.getText().toString();

        confirmButton.setEnabled(false);
        if(phone.isEmpty()) return;
        getCaptchaView.setEnabled(true);
        if(captcha.isEmpty()) return;
        confirmButton.setEnabled(true);
    }
    /**
     * Created in onCreate, so requestCaptcha and onBackClick must not run before onCreate.
     */
    private ResendTimer resendTimer;
    /**
     * Starts the resend countdown first. It then sends the cached phone number to the SMS captcha
     * call, but only when a panel user manager exists and Utils.isPhoneNumber accepts the number;
     * otherwise it returns without showing any message.
     */
    private void requestCaptcha()
    {
        resendTimer.start();
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if(panelManager == null) return;
        PanelUserManager user = panelManager.getPanelUserManager();
        if(user == null) return;
        if(!Utils.isPhoneNumber(phone))
        {
            return;
        }
        
        user.sendSmsCaptcha(phone).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BooleanResult>() {
                @Override
                public void onSubscribe(Disposable d) {}

                @Override
                public void onNext(BooleanResult booleanResult) {
                    // A false result marks the state view activated and shows the server's
                    // message, while success clears the activated flag and shows the sent text.
                    if(!booleanResult.isResult())
                    {
                        sendStateView.setActivated(true);
                        String msg = booleanResult.getMsg();
                        // Matches by prefix, so any text after this server prefix still maps to
                        // the same localized hint.
                        if(msg.startsWith("该手机号已经被注册"))
                            msg = getApplicationContext().getResources().getString(R.string.mobile_already_register_try_login_mobile);
                        final String str = msg;
                        // The message is copied into a final local so the lambda can capture it;
                        // the text is set through Utils.runInUIThread even though observeOn
                        // already delivers on the main thread.
                        Utils.runInUIThread(obj -> { 
                                sendStateView.setText(str);
                            });
                        XLog.error("bind mobile: " + msg);
                    }
                    else
                    {
                        sendStateView.setActivated(false);
                        Utils.runInUIThread(obj -> { 
                                sendStateView.setText(R.string.send_captcha_done);
                            });
                    }
                }

                private void showFailed(Object obj) throws Exception
                {
                    sendStateView.setText(R.string.send_captcha_failed);
                }

                @Override
                public void onError(Throwable e) {
                    // A NullPointerException leaves the state view as it was; any other error
                    // marks it activated and shows the generic send-failed text.
                    if(!(e instanceof NullPointerException))
                    {
                        sendStateView.setActivated(true);
                        Utils.runInUIThread(this::showFailed);
                    }
                }

                @Override
                public void onComplete() {}
            });
    }

    /**
     * Cancels the countdown before closing so its tick and finish callbacks stop updating the
     * captcha link.
     */
    private void onBackClick(View view)
    {
        resendTimer.cancel();
        finish();
    }

    private void onGetCaptchaClick(View view)
    {
        requestCaptcha();
    }

    /**
     * Submits the cached phone and captcha without checking the phone format again; the button is
     * only enabled when both strings are non-empty.
     */
    private void onConfirmClick(View view)
    {
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if(panelManager == null) return;
        PanelUserManager user = panelManager.getPanelUserManager();
        if(user == null) return;
        user.setMobile(phone, captcha)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BooleanResult>() {

                        // Errors are ignored here, so a failed request leaves the screen
                        // unchanged.
                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        private void showInvalid(Object obj) throws Exception
                        {
                            sendStateView.setText(R.string.invalid_captcha);
                        }

                        @Override
                        public void onNext(BooleanResult result) {
                            // Success shows a toast and closes the screen; a false result marks
                            // the state view and shows the invalid-captcha text whatever the
                            // server's reason was.
                            if(result.isResult())
                            {
                                showToast(R.string.bind_mobile_success);
                                finish();
                            }
                            else
                            {
                                sendStateView.setActivated(true);
                                Utils.runInUIThread(this::showInvalid);
                            }
                        }
                    });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_bind_phone_layout);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        phoneEdit = (EditText)findViewById(R.id.phone);
        captchaEdit = (EditText)findViewById(R.id.captcha);
        getCaptchaView = (TextView)findViewById(R.id.get_captcha);
        sendStateView = (TextView)findViewById(R.id.send_state);
        confirmButton = (Button)findViewById(R.id.replace_confirm);

        phoneEdit.addTextChangedListener(textWatcher);
        captchaEdit.addTextChangedListener(textWatcher);
        // Both controls start disabled until the watcher sees text.
        getCaptchaView.setEnabled(false);
        confirmButton.setEnabled(false);

        // 60000 ms in total with 1000 ms ticks, so the link counts down about 60 seconds, one
        // second at a time, before the resend label appears.
        resendTimer = new ResendTimer(60000,1000);

        getCaptchaView.setOnClickListener(this::onGetCaptchaClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    /**
     * Non-static inner class so its callbacks can reach the activity's captcha view and resources.
     */
    class ResendTimer extends CountDownTimer
    {
        public ResendTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Disabled again on every tick because refreshButtonState can re-enable the link while
            // the countdown runs; 45300 ms left shows "45s" through integer division.
            getCaptchaView.setEnabled(false);
            getCaptchaView.setText(millisUntilFinished/1000 + "s");
        }
        
        @Override
        public void onFinish()
        {
            // At the end of the countdown the link shows the resend label and accepts clicks
            // again.
            getCaptchaView.setText(getResources().getText(R.string.resend));
            getCaptchaView.setEnabled(true);
        }
    }

    
}
