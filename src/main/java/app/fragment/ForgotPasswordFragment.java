/*
 * Walks a user through password recovery. The account field must look like a phone number or an
 * email before a captcha can be requested. The request first checks the account with
 * PanelUserManager and then sends an SMS or email code, and confirm verifies the entered code
 * before handing account and captcha to ResetPasswordFragment. Both text watchers feed
 * checkEditText, which copies the inputs into the account and captcha fields that requestCaptcha,
 * onConfirmClick and goNext read. requestCaptcha also sets useSms, which picks the verification
 * call on confirm, while status text reaches sendStateView through messageHandler and a 60-second
 * CaptchaTimer gates the resend view.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

// forgot password fragment
public class ForgotPasswordFragment extends PanelFragment {
    // captcha timer
    class CaptchaTimer extends CountDownTimer {
        // ctor
        public CaptchaTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        // tick off
        @Override
        public void onTick(long millisUntilFinished) {
            // Disabling on each tick keeps resend unusable for the whole countdown; the number
            // shown is whole seconds left, truncated by integer division, so 42500 ms remaining
            // displays as "42s".
            resendView.setEnabled(false);
            resendView.setText(millisUntilFinished / 1000 + "s");
        }

        // count down finished
        @Override
        public void onFinish() {
            // This is the only place resend is re-enabled, after a full countdown ends;
            // onCreateView starts it disabled.
            resendView.setText("重新获取");
            resendView.setEnabled(true);
        }
    }
    // captcha timer
    private CaptchaTimer captchaTimer;

    // user input
    private EditText accountInput = null;
    private EditText captchaInput = null;
    /**
     * Snapshots of the two inputs, refreshed by checkEditText on every text change and read by
     * requestCaptcha, the captcha checks and goNext.
     */
    private String account = "";
    private String captcha = "";

    // check edit text
    private void checkEditText() {
        // user input
        this.account = this.accountInput.getText().toString();
        this.captcha = this.captchaInput.getText().toString();

        // confirm
        this.confirmButton.setEnabled(false);

        // check account
        if (this.account.isEmpty()) {
            // Confirm was disabled just above, so an empty account or captcha leaves it off; both
            // must be non-empty to reach the enable step.
            return;
        }

        // check captcha
        if (this.captcha.isEmpty()) {
            return;
        }

        // enable confirm button
        this.confirmButton.setEnabled(true);
    }

    // root view
    private ViewGroup rootView = null;

    // confirm button
    private Button confirmButton = null;

    // resend captcha view
    private TextView resendView;

    // state message handler
    @SuppressLint("HandlerLeak")
    final Handler messageHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Status text is posted through this handler rather than set directly, so mapper code
            // that runs before observeOn, possibly off the main thread, can still update
            // sendStateView; the handler uses the looper of the thread that constructs the
            // fragment, and a null obj would show as "null".
            sendStateView.setText(msg.obj + "");
            super.handleMessage(msg);
        }
    };

    // if user request sms captcha
    private boolean useSms = true;

    // pending captcha check
    private Disposable captchaCheckDisposable;

    // go next
    private void goNext() {
        // new fragment
        ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
        // The next screen gets the same panel manager plus the account and captcha the server
        // accepted, and it replaces the user_subject_content container with a back-stack entry, so
        // back returns to this screen.
        resetPasswordFragment.setPanelManager(getPanelManager());
        resetPasswordFragment.setAccount(account);
        resetPasswordFragment.setCaptcha(captcha);
        replaceFragment(getActivity().getSupportFragmentManager(), resetPasswordFragment, 0, R.id.user_subject_content, true);
    }

    // get captcha button
    private Button getCaptchaButton;

    // captcha state
    private TextView sendStateView;

    // password layout
    private LinearLayout setPasswordLayout;

    // request captcha
    private void requestCaptcha() {
        // update ui
        this.captchaTimer.start();
        // The countdown was started and the password layout is shown before any check, so both
        // happen even when the method returns early below or the account matches neither format.
        this.getCaptchaButton.setVisibility(View.GONE);
        this.setPasswordLayout.setVisibility(View.VISIBLE);

        if (panelManager == null) {
            return;
        }

        // user manager
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }

        // request sms or email captcha
        boolean isMobileAccount = Utils.isPhoneNumber(account);
        boolean isEmailAccount = Utils.isEmailFormat(account);

        // useSms follows the latest request: a phone-format account selects the SMS check on
        // confirm and anything else the email check; before any request it keeps its initial true.
        useSms = isMobileAccount;

        // request captcha according account format
        if (isMobileAccount) {
            // check mobile
            panelUserManager.checkMobileAccount(this.account)
                    .flatMap(new Function<BooleanResult, ObservableSource<BooleanResult>>() {
                        @Override
                        public ObservableSource<BooleanResult> apply(BooleanResult result) throws Exception {
                            // a true check result is reported as an unregistered account
                            XLog.dbg("check mobile: " + PanelUserManager.gsonToString(result));
                            // Returning null from the mapper makes RxJava signal a
                            // NullPointerException, which onError below ignores, so the
                            // not-registered status posted in this branch is not overwritten by
                            // the generic failure text.
                            if (result.isResult() == false) {
                                return panelUserManager.sendSmsCaptchaNoCheck(account);
                            } else {
                                showTostOnUi("发送失败, 手机号未注册");

                                // update captcha state
                                Message message = new Message();
                                message.obj = "手机号未注册";
                                messageHandler.sendMessage(message);
                                return null;
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult booleanResult) {
                            // A false send result shows the server's own message in the status
                            // view, unlike the email branch, which shows fixed failure text.
                            if (booleanResult.isResult()) {
                                // update captcha state
                                Message message = new Message();
                                message.obj = "验证码已发送至手机";
                                messageHandler.sendMessage(message);
                            } else {
                                // update captcha state
                                Message message = new Message();
                                message.obj = booleanResult.getMsg();
                                messageHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Only errors other than the NullPointerException produced by the
                            // unregistered branch are logged and reported as a send failure.
                            if (e instanceof NullPointerException == false) {
                                XLog.error("send sms captcha", e);

                                // update captcha state
                                Message message = new Message();
                                message.obj = "发送验证码失败";
                                messageHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else if (isEmailAccount) {
            // check email
            panelUserManager.checkEmailAccount(this.account)
                    .flatMap(new Function<BooleanResult, ObservableSource<BooleanResult>>() {
                        @Override
                        public ObservableSource<BooleanResult> apply(BooleanResult result) throws Exception {
                            // a true check result is reported as an unregistered account
                            if (result.isResult() == false) {
                                // Same scheme as the mobile branch: a false check result sends the
                                // email captcha, and the null returned otherwise ends in an
                                // ignored NullPointerException.
                                return panelUserManager.sendEmailCapthca(account);
                            } else {
                                showTostOnUi("发送失败，邮箱未注册");

                                // update captcha state
                                Message message = new Message();
                                message.obj = "邮箱未注册";
                                messageHandler.sendMessage(message);
                                return null;
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BooleanResult booleanResult) {
                            if (booleanResult.isResult()) {
                                // update captcha state
                                Message message = new Message();
                                message.obj = "验证码已发送至邮箱";
                                messageHandler.sendMessage(message);
                            } else {
                                // update captcha state
                                Message message = new Message();
                                message.obj = "发送验证码失败";
                                messageHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e instanceof NullPointerException == false) {
                                XLog.error("send email captcha", e);

                                // update captcha state
                                Message message = new Message();
                                message.obj = "发送验证码失败";
                                messageHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            // Reached when resend is pressed after the account was edited into neither format,
            // since the get-captcha button is only enabled for a phone or email format; no request
            // is made.
            showTost("账号不对");
        }
    }

    // fragment on create view
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().getApplicationContext();

        // get content view
        rootView = (ViewGroup)inflater.inflate(R.layout.forgot_password, container, false);

        // back
        rootView.findViewById(R.id.back).setOnClickListener(view -> onBackClick(view));

        // confirm
        this.confirmButton = (Button) rootView.findViewById(R.id.confirm);
        // Confirm starts disabled and is enabled only by checkEditText once both account and
        // captcha are non-empty.
        this.confirmButton.setEnabled(false);

        // edit text
        this.accountInput = (EditText) rootView.findViewById(R.id.account);

        // resend
        this.resendView = (TextView) rootView.findViewById(R.id.resend);
        // Resend starts disabled and is first enabled when a CaptchaTimer run finishes; the timer
        // created below counts 60000 ms in 1000 ms steps.
        this.resendView.setEnabled(false);

        // state
        this.sendStateView = (TextView) rootView.findViewById(R.id.send_state);

        // new password
        this.setPasswordLayout = (LinearLayout) rootView.findViewById(R.id.set_password_layout);

        // captcha timer
        this.captchaTimer = new CaptchaTimer(60 * 1000,1000);

        // get captcha
        this.getCaptchaButton = (Button) rootView.findViewById(R.id.get_captcha);
        // Get-captcha starts disabled; the account watcher enables it only while the text passes
        // Utils.isPhoneNumber or Utils.isEmailFormat.
        this.getCaptchaButton.setEnabled(false);

        this.accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // text changed
            @Override
            public void afterTextChanged(Editable s) {
                // get account
                String account = s.toString();

                // set state
                if (Utils.isPhoneNumber(account) || Utils.isEmailFormat(account)) {
                    getCaptchaButton.setEnabled(true);
                } else {
                    getCaptchaButton.setEnabled(false);
                }

                // checkEditText runs after the format check on every edit, so the stored account
                // and the confirm state always follow the latest text.
                checkEditText();
            }
        });

        // text
        this.captchaInput = (EditText) rootView.findViewById(R.id.captcha);
        this.captchaInput.addTextChangedListener(new TextWatcher() {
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

        // get captcha and set new password layout
        this.getCaptchaButton.setOnClickListener(view -> onGetCaptchaClick(view));

        // resend
        this.resendView.setOnClickListener(view -> onResendClick(view));

        // confirm
        this.confirmButton.setOnClickListener(view -> onConfirmClick(view));

        return rootView;
    }

    // back button pressed
    private void onBackClick(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    // view destroyed
    @Override
    public void onDestroyView() {
        // Disposing cancels the latest captcha check, so a result that arrives after the view is
        // gone cannot call goNext.
        if (captchaCheckDisposable != null) {
            captchaCheckDisposable.dispose();
        }
        super.onDestroyView();
    }

    // get captcha button on clicked
    private void onGetCaptchaClick(View view) {
        // request captcha
        requestCaptcha();
    }

    // resend button on clicked
    private void onResendClick(View view) {
        // request captcha
        requestCaptcha();
    }

    // confirm button on clicked
    private void onConfirmClick(View view) {
        // Without a panel manager or user manager the press does nothing; otherwise useSms, set by
        // the last requestCaptcha, picks the SMS or email verification call.
        if (panelManager == null) {
            return;
        }

        // user manager
        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }

        // check captcha
        if (this.useSms) {
            // sms captcha
            panelUserManager.checkSmsCaptcha(account, captcha)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Stored so onDestroyView can dispose a check still in flight; a
                            // second confirm press overwrites the reference with the newer
                            // subscription.
                            captchaCheckDisposable = d;
                        }

                        @Override
                        public void onNext(BooleanResult booleanResult) {
                            if (booleanResult.isResult()) {
                                // Only a captcha the server reports as valid moves on to the reset
                                // step.
                                goNext();
                            } else {
                                XLog.error("reset password, sms captcha:" + booleanResult.getMsg());
                                showTost("无效的验证码");

                                // update captcha state
                                Message message = new Message();
                                message.obj = "验证码输入出错";
                                messageHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("reset password, sms captcha", e);
                            showTost("连接错误");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            // email captcha
            panelUserManager.checkEmailCaptcha(account, captcha)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BooleanResult>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            captchaCheckDisposable = d;
                        }

                        @Override
                        public void onNext(BooleanResult booleanResult) {
                            if (booleanResult.isResult()) {
                                goNext();
                            } else {
                                XLog.error("reset password, email captcha:" + booleanResult.getMsg());
                                // On failure the email branch shows only the toast and leaves the
                                // status view unchanged.
                                showTost("无效的验证码");
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            XLog.error("reset password, email captcha", e);
                            showTost("连接错误");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }
}
