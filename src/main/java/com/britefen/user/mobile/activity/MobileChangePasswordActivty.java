/*
 * Lets the signed-in user change their password by entering the old password and the new one
 * twice. One watcher on all three fields copies their text into fields and enables confirm only
 * when both new-password entries have lengths in the allowed range. The click handler then checks
 * that the two entries match and calls updatePassword on the panel user manager. Tips are posted
 * through a Handler, so each tip is set on the main thread.
 */
package com.britefen.user.mobile.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.utils.XLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MobileChangePasswordActivty extends BaseActivity
{

    private EditText newPasswordEdit = null;
    private EditText confirmPasswordEdit = null;
    private EditText oldPasswordEdit = null;

    private TextView tipsView = null;

    private String newPassword = "";
    private String confirmPassword = "";
    private String oldPassword = "";

    private Button confirmButton = null;

    /**
     * Shared by all three fields, so each edit re-runs refreshButtonState.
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
     * Applies the length rule to the new and confirm entries separately: at least 6 and at most
     * PanelUserManager.getMAxPassword_length(). The old password is cached but not checked, so it
     * can be empty. For example, a new entry of 8 characters with a confirm entry of 5 leaves
     * confirm disabled.
     */
    private void refreshButtonState()
    {
        newPassword = newPasswordEdit.getText().toString();
        confirmPassword = confirmPasswordEdit.getText().toString();
        oldPassword = oldPasswordEdit.getText().toString();

        confirmButton.setEnabled(false);
        int plen = newPassword.length();
        int p2len = PanelUserManager.getMAxPassword_length();
        if(plen < 6 || plen > p2len) return;
        plen = confirmPassword.length();
        if(plen < 6 || plen > p2len) return;
        confirmButton.setEnabled(true);
    }

    private void onBackClick(View view)
    {
        finish();
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds the
     * activity, which is the main thread. handleMessage shows msg.obj as text, and the HandlerLeak
     * lint warning is suppressed.
     */
    @SuppressLint("HandlerLeak")
    final Handler  messageHandler=new  Handler()
        {
                @Override
                public void handleMessage(Message msg) {
                    tipsView.setText("" + msg.obj);
                    super.handleMessage(msg);
                }
            };

    /**
     * The mismatch check happens here rather than in refreshButtonState, so two different entries
     * of valid length still enable confirm, and the click shows the mismatch tip. Uses the strings
     * cached by the watcher.
     */
    private void onConfirmClick(View view)
    {
        Message msg = null;
        if(!newPassword.equals(confirmPassword))
        {
            msg = new Message();
            msg.obj = getResources().getText(R.string.password_do_not_match);
            
            messageHandler.sendMessage(msg);
            return;
        }
        PanelManager panelManager = BaseActivity.getActivatedPanelManager();
        if(panelManager == null) return;
        PanelUserManager user = panelManager.getPanelUserManager();
        if(user == null) return;
        // The request runs on the io scheduler and its results arrive on the main thread.
        user.updatePassword(oldPassword, newPassword)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult>() {
                        @Override
                        public void onError(Throwable e) {
                            // Transport errors are logged and show the reset-failed tip.
                            XLog.error("reset password", e);
                            Message msg = new Message();
                            msg.obj = getResources().getText(R.string.reset_password_failed);
                            
                            messageHandler.sendMessage(msg);
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(BaseResult result) {
                            XLog.dbg("reset password: " + PanelUserManager.gsonToString(result));
                            // Any unsuccessful result shows the wrong-password tip, and the
                            // server's message goes only to the log.
                            if(result.isSuccess())
                            {
                                showTost(R.string.reset_password_done);
                                finish();
                            }
                            else
                            {
                                XLog.error("reset password:" +result.getMsg());
                                Message msg = new Message();
                                msg.obj = getResources().getText(R.string.join_room_wrong_password);
                                
                                messageHandler.sendMessage(msg);
                            }
                        }
                    });
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_user_change_password);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        // Confirm starts disabled until the watcher sees valid lengths.
        confirmButton = (Button)findViewById(R.id.confirm);
        confirmButton.setEnabled(false);

        oldPasswordEdit = (EditText)findViewById(R.id.old_password);
        oldPasswordEdit.addTextChangedListener(textWatcher);

        newPasswordEdit = (EditText)findViewById(R.id.new_password);
        newPasswordEdit.addTextChangedListener(textWatcher);

        confirmPasswordEdit = (EditText)findViewById(R.id.confirm_password);
        confirmPasswordEdit.addTextChangedListener(textWatcher);

        tipsView = (TextView) findViewById(R.id.tips_text);

        confirmButton.setOnClickListener(this::onConfirmClick);
    }


}
