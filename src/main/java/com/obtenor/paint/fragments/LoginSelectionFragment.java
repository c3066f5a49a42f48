/*
 * Shows an account-and-password login screen that keeps the confirm button disabled until both
 * trimmed fields are non-empty, then passes the cached values to the panel user manager's login
 * call. One text watcher on both fields recomputes the cached strings after every edit, so
 * onLoginClick sends what the fields held after the last change. The login callback either sends
 * the login event or shows a failure toast and logs the manager's error info. Back pops the
 * fragment back stack, while the WeChat and forgot-password links push fragments prepared once in
 * onCreateView.
 */
package com.obtenor.paint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.paint.LayoutRes;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.StringRes;
import com.obtenor.paint.ViewIds;
import com.obtenor.paint.utils.XLog;

import io.reactivex.functions.Consumer;

import java.util.Locale;

public class LoginSelectionFragment extends BaseFragment {
    private ViewGroup mView = null;
    private EditText etAccount = null;
    private EditText etPassowrd = null;
    private Button btnCancel = null;
    private Button btnConfirm = null;
    private String strAccount = "";
    private String strPassword = "";

    /**
     * Runs after every edit and rewrites both cached strings. The button is disabled first and
     * re-enabled only when neither trimmed value is empty. For example, account "bob" with a
     * password of only spaces trims to "" and leaves the button disabled.
     */
    private void checkEditText() {
        strAccount = etAccount.getText().toString().trim();
        strPassword = etPassowrd.getText().toString().trim();

        btnConfirm.setEnabled(false);

        if (strAccount.isEmpty()) {
            return;
        }

        if (strPassword.isEmpty()) {
            return;
        }

        btnConfirm.setEnabled(true);
    }

    /**
     * Both fields share this watcher, so an edit in either one rechecks the pair; only
     * afterTextChanged does any work.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            checkEditText();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Sends the cached trimmed strings rather than rereading the fields. If the panel manager or
     * its user manager is null, the method returns with no message to the user.
     */
    private void onLoginClick(View view) {
        PanelManager panelManager = mPanelManager;
        if (panelManager == null) {
            return;
        }

        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }

        panelUserManager.login(strAccount, strPassword, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) throws Exception {
                // On success the only action here is sending the login event. On failure a toast
                // is shown and the manager's error info is written to the debug log.
                if(success) {
                    panelUserManager.sendLoginEvent();
                } else {
                    showTostOnUi(StringRes.login_failed);
                    XLog.dbg("登录失败：" + panelUserManager.getErrorInfo());
                }
            }
        });
    }

    private void onBackClick(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void openWechatLogin(LoginByWechatFragment fragment, View view) {
        transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
    }

    /**
     * Returns true only when the language code ends with "zh" and the country code equals "cn";
     * every other locale returns false.
     */
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language.endsWith("zh") && "cn".equals(country)) {
            return true;
        } else {
            return false;
        }
    }

    private void openForgotPassword(ForgotPasswordFragment fragment, View view) {
        transformFragment(getActivity().getSupportFragmentManager(), fragment, 0, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        // Pan mode shifts the window up when the keyboard opens instead of resizing it, which
        // keeps the focused field visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mView = (ViewGroup) inflater.inflate(LayoutRes.login_selection, container, false);
        etAccount = mView.findViewById(ViewIds.account);
        etPassowrd = mView.findViewById(ViewIds.password);
        btnCancel = mView.findViewById(ViewIds.back);
        btnConfirm = mView.findViewById(ViewIds.confirm);
        // Starts disabled because the watcher only runs after an edit, so an untouched form cannot
        // be submitted.
        btnConfirm.setEnabled(false);

        // halve the account label size outside of Chinese locales
        TextView label_account = mView.findViewById(ViewIds.label_account);
        float size = label_account.getTextSize();
         if (!isZh(context)) {
             label_account.setTextSize(size/2f);
         }

        etPassowrd.addTextChangedListener(mTextWatcher);
        etAccount.addTextChangedListener(mTextWatcher);
        btnConfirm.setOnClickListener(view -> onLoginClick(view));
        btnCancel.setOnClickListener(view -> onBackClick(view));

        // Each target fragment is built once per view creation and given the same panel manager,
        // so repeated taps push that same instance.
        LoginByWechatFragment wechatFragment = new LoginByWechatFragment();
        wechatFragment.setPanelManager(getPanelManager());
        mView.findViewById(ViewIds.login_wechat).setOnClickListener(view -> openWechatLogin(wechatFragment,view));

        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        forgotPasswordFragment.setPanelManager(getPanelManager());
        mView.findViewById(ViewIds.forgot_password).setOnClickListener(view -> openForgotPassword(forgotPasswordFragment,view));

        return mView;
    }
}
