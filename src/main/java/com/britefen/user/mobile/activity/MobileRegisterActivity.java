/*
 * Registration screen that takes a phone number or email, sends a captcha to it through the
 * panel's user manager, and then registers the account with that captcha and a password. The text
 * watchers and the agreement checkbox all call updateRegisterButton, which copies the three inputs
 * into fields and enables the register button only when every one is non-empty and the box is
 * checked. sendCaptcha chooses SMS or email from the account's format and stores that choice in
 * isPhoneAccount. onRegisterClick later reads it to run doRegister or doRegisterByEmail on a
 * worker thread. Status text reaches sendStateView through messageHandler, and ResendTimer locks
 * the captcha button for sixty seconds after each send.
 */
package com.britefen.user.mobile.activity;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import io.reactivex.functions.Function;

public class MobileRegisterActivity extends BaseActivity {

    private EditText phoneOrEmailInput = null;
    private TextView getCaptchaButton;
    private EditText captchaInput = null;
    private EditText passwordInput = null;
    /**
     * account, captcha and password are refreshed only by updateRegisterButton, and the register
     * and captcha code reads these cached copies rather than the views.
     */
    private String account = "";
    private String captcha = "";
    private Button registerButton = null;
    /**
     * Starts as true, so if a captcha is typed and register pressed without a send in this
     * session, the phone registration path is taken.
     */
    private boolean isPhoneAccount = true;

    private String password = "";
    private CheckBox agreeCheckBox = null;
    /**
     * Fallback dialog size, replaced by the root view's measured size each time a policy or
     * agreement dialog is opened.
     */
    private int viewWidth = 1920;
    private int viewHeight = 1080;
    private TextView sendStateView;
    /**
     * Created in onCreate, so sendCaptcha and onBackClick rely on onCreate having run first.
     */
    private ResendTimer resendTimer;

    /**
     * Does nothing if there is no activated panel manager or user manager. The register calls
     * return a plain boolean, so they are run on a new thread to keep the UI thread free.
     */
    private void onRegisterClick(View view) {

        PanelManager panelManager = getActivatedPanelManager();
        if(panelManager == null) {
            return;
        }
        PanelUserManager userManager = panelManager.getPanelUserManager();
        if(userManager == null) {
            return;
        }

        if (isPhoneAccount == true) {
            Utils.runInNewThread(o -> doRegister(userManager, o));
        }else {
            Utils.runInNewThread(o -> doRegisterByEmail(userManager, o));
        }
    }

    private void onPrivacyPolicyClick(View view) {
        // The root view is laid out by the time it can be clicked, so its real width and height
        // are read here and passed on as the dialog size.
        viewWidth = findViewById(R.id.root).getWidth();
        viewHeight = findViewById(R.id.root).getHeight();
        MobileLoginActivity.showPrivacyPolicyDialog(MobileRegisterActivity.this, viewWidth, viewHeight);
    }

    private void onUserAgreementClick(View view) {
        viewWidth = findViewById(R.id.root).getWidth();
        viewHeight = findViewById(R.id.root).getHeight();
        MobileLoginActivity.showUserAgreementDialog(MobileRegisterActivity.this, viewWidth, viewHeight);
    }

    private void updateRegisterButton() {
        account = phoneOrEmailInput.getText().toString();
        captcha = captchaInput.getText().toString();
        password = passwordInput.getText().toString();

        // Disabled first so that every early return leaves it off, and only a pass through all
        // four checks turns it back on. For example, with account and password filled but the box
        // unchecked, it stays disabled.
        registerButton.setEnabled(false);
        if(account.isEmpty()) {
            return;
        }
        if(captcha.isEmpty()) {
            return;
        }
        if(password.isEmpty()) {
            return;
        }
        if(!agreeCheckBox.isChecked()) {
            return;
        }
        registerButton.setText(R.string.register);
        registerButton.setEnabled(true);
    }

    /**
     * The countdown starts before the manager lookups, so the captcha button locks for sixty
     * seconds even when no manager is found and nothing is sent.
     */
    private void sendCaptcha() {
        resendTimer.start();
        PanelManager panelManager = getActivatedPanelManager();
        if(panelManager == null) {
            return;
        }
        PanelUserManager userManager = panelManager.getPanelUserManager();
        if(userManager == null) {
            return;
        }
        // account is the copy made by the last updateRegisterButton call, which every edit of the
        // account field triggers. The phone test wins, so isPhoneAccount ends up false only for
        // non-phone input, which then registers by email.
        final boolean isPhone = Utils.isPhoneNumber(account);
        final boolean isEmail = Utils.isEmailFormat(account);
        isPhoneAccount = isPhone;

        if (isPhone == true) {
            // The SMS path reads the live field text while the email path uses the cached account.
            // The two match because each edit refreshes the cache.
            Observable<BooleanResult> sendResult = userManager.sendSmsCaptcha(phoneOrEmailInput.getText().toString());
            // The request runs on the io scheduler and the callbacks on the main thread, so the
            // views can be changed directly inside onNext and onError.
            sendResult.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<BooleanResult>() {
                @Override
                public void onSubscribe(io.reactivex.disposables.Disposable d) {
                }

                @Override
                public void onNext(BooleanResult booleanResult) {
                    if (booleanResult.isResult() == true){
                        // The activated flag is set false for a sent captcha and true for a
                        // refusal, so it tells which kind of message the state view is showing.
                        sendStateView.setActivated(false);
                        Message message =new Message();
                        message.obj="验证码已发送至手机";
                        messageHandler.sendMessage(message);
                    }
                    else{
                        sendStateView.setActivated(true);
                        Message message =new Message();
                        message.obj=booleanResult.getMsg();
                        messageHandler.sendMessage(message);
                        Log.e("booleanResult",""+booleanResult.getMsg());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A NullPointerException is passed over silently. Any other error marks the
                    // state view as failed and shows a fixed send-failure message.
                    if (e instanceof NullPointerException ==false){
                        sendStateView.setActivated(true);
                        XLog.error("send sms captcha", e);
                        Message message =new Message();
                        message.obj="发送验证码失败";
                        messageHandler.sendMessage(message);
                    }
                }

                @Override
                public void onComplete() {
                }
            });
        }else if (isEmail == true) {
            // checkEmail runs first, and only a true result chains into sendEmailCapthca. A false
            // result shows the server message in a toast instead.
            Observable<BooleanResult> result = userManager.checkEmail(account).flatMap(new Function<BooleanResult, Observable<BooleanResult>>() {
                @Override
                public Observable<BooleanResult> apply(BooleanResult booleanResult) throws Exception {
                    XLog.dbg("is email valid:" + booleanResult.getMsg());
                    if (booleanResult.isResult() == true) {
                        XLog.dbg("send " + account);
                        return userManager.sendEmailCapthca(account);
                    } else {
                        XLog.error("send email captcha error, " + booleanResult.getMsg());
                        showTostOnUi("发送验证码出错:" + booleanResult.getMsg());
                    }
                    // a null result ends the chain with a NullPointerException, which onError ignores
                    return null;
                }
            });

            // Unlike the SMS branch, no schedulers are set here, so these callbacks run on
            // whichever thread the manager's observables emit on.
            result.subscribe(new Observer<BooleanResult>() {
                @Override
                public void onSubscribe(io.reactivex.disposables.Disposable d) {
                }

                @Override
                public void onNext(BooleanResult booleanResult) {
                    if (booleanResult.isResult() == true){
                        sendStateView.setActivated(false);
                        Message message =new Message();
                        message.obj="验证码已发送至邮箱";
                        messageHandler.sendMessage(message);
                    }
                    else{
                        sendStateView.setActivated(true);
                        Message message =new Message();
                        message.obj=booleanResult.getMsg();
                        messageHandler.sendMessage(message);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // In this branch the error path leaves the state view's activated flag
                    // unchanged and only posts the failure text.
                    if (e instanceof NullPointerException ==false){
                        XLog.error("send email captcha", e);
                        Message message =new Message();
                        message.obj="验证码发送失败";
                        messageHandler.sendMessage(message);
                    }
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }
    /**
     * Created during activity construction with that thread's looper, the main one, so worker
     * threads and Rx callbacks can hand it text for sendStateView. The empty-string concatenation
     * prints a null obj as "null".
     */
    @SuppressLint("HandlerLeak")
    final Handler messageHandler =new Handler(){
        public void handleMessage(Message msg){
            sendStateView.setText(""+msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on a worker thread and sends account, password and captcha as last cached by
     * updateRegisterButton. On success it shows a toast and closes. On false it shows
     * getErrorInfo, and any exception shows a fixed connection-failure message. Views change on
     * the UI thread only.
     */
    private void doRegister(PanelUserManager userManager, Object o) throws Exception {

        try {
            // A blocking call made on the thread started by onRegisterClick.
            boolean result = userManager.register(this.account, this.password, this.captcha);


            if (result == true) {
                showTostOnUi(R.string.register_success);
                finish();
            }
            else
            {
                // The activated flag is posted to the UI thread because this method runs on a
                // worker, while the error text goes through messageHandler.
                runOnUiThread(() -> sendStateView.setActivated(true));
                Message message =new Message();
                message.obj=userManager.getErrorInfo();
                messageHandler.sendMessage(message);
                XLog.dbg("register error: " + userManager.getErrorInfo());
            }
        } catch (Exception e) {
            runOnUiThread(() -> sendStateView.setActivated(true));
            XLog.error("register error", e);
            Message message =new Message();
            message.obj="注册失败, 连接失败!";
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Follows the same flow as doRegister but calls registerByEmail, and its success toast uses a
     * fixed string instead of a resource.
     */
    private void doRegisterByEmail(PanelUserManager userManager, Object o) throws Exception {

        try
        {
            boolean result = userManager.registerByEmail(this.account, this.password, this.captcha);

            if (result == true) {
                showTostOnUi("注册成功");
                finish();
            }
            else
            {
                runOnUiThread(() -> sendStateView.setActivated(true));
                Message message =new Message();
                message.obj=userManager.getErrorInfo();
                messageHandler.sendMessage(message);
                XLog.dbg("register error: " + userManager.getErrorInfo());
            }
        } catch (Exception e) {
            runOnUiThread(() -> sendStateView.setActivated(true));
            XLog.error("register error", e);
            Message message =new Message();
            message.obj="注册失败，连接失败!";
            messageHandler.sendMessage(message);
        }
    }

    private void onBackClick(View view) {
        // The countdown is cancelled so its ticks stop updating the captcha button once the page
        // is closing.
        resendTimer.cancel();
        finish();
    }

    private void onGetCaptchaClick(View view) {
        sendCaptcha();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_register_layout);

        findViewById(R.id.back).setOnClickListener(view -> onBackClick(view));

        registerButton = (Button)findViewById(R.id.register_confirm);
        // Both action buttons start disabled, and the watchers below enable them once the input
        // qualifies.
        registerButton.setEnabled(false);
        phoneOrEmailInput = (EditText)findViewById(R.id.phone_or_email);
        getCaptchaButton = (TextView) findViewById(R.id.get_captcha);
        getCaptchaButton.setEnabled(false);
        sendStateView = (TextView)findViewById(R.id.send_state);
        // Sixty seconds in one-second ticks. onTick shows whole seconds by integer division, so
        // 59400 ms left displays as "59s".
        resendTimer = new ResendTimer(60000, 1000);

        phoneOrEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phoneOrEmail = s.toString();

                // Enabled for any email or phone format. While ResendTimer is running, its next
                // tick disables the button again within a second.
                if(Utils.isEmailFormat(phoneOrEmail) || Utils.isPhoneNumber(phoneOrEmail)) {
                    getCaptchaButton.setEnabled(true);
                }else {
                    getCaptchaButton.setEnabled(false);
                }

                // Also refreshes the cached account that sendCaptcha reads.
                updateRegisterButton();
            }
        });

        captchaInput = (EditText)findViewById(R.id.register_captcha);
        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegisterButton();
            }
        });

        passwordInput = (EditText)findViewById(R.id.register_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegisterButton();
            }
        });

        getCaptchaButton.setOnClickListener(view -> onGetCaptchaClick(view));
        registerButton.setOnClickListener(view -> onRegisterClick(view));

        //隐私协议点击事件
        TextView privacyPolicyText = (TextView) this.findViewById(R.id.privacy_policy);
        privacyPolicyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        privacyPolicyText.getPaint().setAntiAlias(true);//抗锯齿
        privacyPolicyText.setOnClickListener(view -> onPrivacyPolicyClick(view));

        //用户协议点击事件
        TextView userAgreementText = (TextView) this.findViewById(R.id.user_agreement);
        userAgreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        userAgreementText.getPaint().setAntiAlias(true);//抗锯齿
        userAgreementText.setOnClickListener(view -> onUserAgreementClick(view));

        agreeCheckBox = (CheckBox)this.findViewById(R.id.agree);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateRegisterButton();;
            }
        });

    }

    /**
     * An inner class so that its callbacks can reach getCaptchaButton on the activity.
     */
    class ResendTimer extends CountDownTimer {
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Re-enables the button with the resend label whatever the account field currently holds.
         */
        @Override
        public void onFinish() {
            getCaptchaButton.setText(getResources().getText(R.string.resend));
            getCaptchaButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCaptchaButton.setEnabled(false);
            getCaptchaButton.setText(""+millisUntilFinished / 1000 + "s");
        }
    }
}
