/*
 * Handles account-and-password login through PanelUserManager and links to registration, password
 * recovery, WeChat login, and web-page dialogs for the privacy policy and user agreement. The
 * login button is enabled only while both trimmed fields are non-empty, and a one-second guard
 * drops repeated taps. A successful login closes the activity, and so does a RESULT_OK returned
 * from the WeChat login screen. The two dialog helpers are static and receive a bounding width and
 * height, taken from the login layout's current size.
 */
package com.britefen.user.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.NoteConstants;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.PanelUserManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.xujiaji.happybubble.BubbleDialog;

import app.fragment.ForgotPasswordFragment;
import app.fragment.WechatLoginFragment;

import io.reactivex.functions.Consumer;

public class MobileLoginActivity extends BaseActivity {
    private EditText accountInput = null;
    private EditText passwordInput = null;
    private Button loginButton = null;
    private String account = "";
    private String password = "";
    /**
     * Defaults that each dialog click overwrites with the measured size of the login layout.
     */
    private int layoutWidth = 1920;
    private int layoutHeight = 1080;
    /**
     * Time of the last login request actually sent; 0 lets the first tap through.
     */
    private long lastLoginTime = 0;

    private void onUserAgreementClick(View view) {
        View alertLayout = findViewById(R.id.mobile_user_login);
        layoutWidth = alertLayout.getWidth();
        layoutHeight = alertLayout.getHeight();
        showUserAgreementDialog(this, layoutWidth, layoutHeight);
    }

    /**
     * Height is the privacy_policy_height dimen capped at the given height, and width is the
     * smaller of the dimen and the given width: a dimen width of 800 with width 600 gives 600.
     */
    public static void showPrivacyPolicyDialog(Context context, int width, int height) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight);
        LayoutInflater inflater = LayoutInflater.from(context);

        Resources resources = context.getResources();

        View tipLayout = inflater.inflate(R.layout.privacy_policy_dialog, null);
        final Dialog dialog = builder.setTitle(resources.getString(R.string.app_name)
                + resources.getString(R.string.privacy_policy)).setView(tipLayout).setCancelable(true).create();
        dialog.show();

        int dialogHeight = resources.getDimensionPixelOffset(R.dimen.privacy_policy_height);
        if (dialogHeight > height) {
            dialogHeight = height;
        }
        int dialogWidth = resources.getDimensionPixelOffset(R.dimen.privacy_policy_width);
        // Both branches below overwrite this starting value.
        int newsWidth = width;
        if (dialogWidth > width) {
            newsWidth = width;
        } else {
            newsWidth = dialogWidth;
        }

        dialog.getWindow().setLayout(newsWidth, dialogHeight);
        WebView privacyView = (WebView) tipLayout.findViewById(R.id.webview);
        privacyView.loadUrl("http://log.app.example/board/board_privacy.html");
        // Any link inside the page reloads the same policy page; returning true stops the WebView
        // from handling the request itself.
        privacyView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl("http://log.app.example/board/board_privacy.html");
                return true;
            }
        });

        Button exitButton = (Button) tipLayout.findViewById(R.id.cancel);
        // Only OK is kept, relabelled with the confirm string.
        exitButton.setVisibility(View.GONE);
        Button okButton = (Button) tipLayout.findViewById(R.id.ok);
        okButton.setText(R.string.confirm);
        okButton.setOnClickListener((view) -> {
            dialog.dismiss();
        });
    }

    /**
     * Uses the same layout, sizing and link handling as the privacy dialog; it differs in title
     * and page, keeps the layout's own OK label and hides cancel.
     */
    public static void showUserAgreementDialog(Context context, int width, int height) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight);
        LayoutInflater inflater = LayoutInflater.from(context);
        View tipLayout = inflater.inflate(R.layout.privacy_policy_dialog, null);
        Resources resources = context.getResources();
        final Dialog dialog = builder.setTitle(resources.getString(R.string.app_name)
                + resources.getString(R.string.user_agreement)).setView(tipLayout).setCancelable(true).create();
        dialog.show();

        int dialogHeight = resources.getDimensionPixelOffset(R.dimen.privacy_policy_height);
        if (dialogHeight > height) {
            dialogHeight = height;
        }
        int dialogWidth = resources.getDimensionPixelOffset(R.dimen.privacy_policy_width);
        int newsWidth = width;
        if (dialogWidth > width) {
            newsWidth = width;
        } else {
            newsWidth = dialogWidth;
        }

        dialog.getWindow().setLayout(newsWidth, dialogHeight);
        WebView privacyView = (WebView) tipLayout.findViewById(R.id.webview);
        privacyView.loadUrl("http://log.app.example/board/board_user_agreement.html");
        privacyView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl("http://log.app.example/board/board_user_agreement.html");
                return true;
            }
        });

        Button okButton = (Button) tipLayout.findViewById(R.id.ok);
        okButton.setOnClickListener((view) -> {
            dialog.dismiss();
        });

        Button cancelButton = (Button) tipLayout.findViewById(R.id.cancel);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Trimming means whitespace-only input counts as empty, and the trimmed values are what login
     * sends.
     */
    private void updateLoginButton() {
        account = accountInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        loginButton.setEnabled(false);
        if (account.isEmpty()) {
            return;
        }

        if (password.isEmpty()) {
            return;
        }

        loginButton.setEnabled(true);
    }

    /**
     * A single watcher is shared by both inputs, so an edit to either one re-evaluates the button.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateLoginButton();
        }
    };

    private void onRegisterClick(View view) {
        startActivity(new Intent(this, MobileRegisterActivity.class));
    }

    /**
     * lastLoginTime is updated only after both managers are found, so taps made while they are
     * missing do not start the guard window. Example: last sent at 5000, tap at 5800, difference
     * 800 < 1000, ignored.
     */
    private void onLoginClick(View view) {
        long curTime = Utils.currentTime();
        if ((curTime - lastLoginTime) < 1000) {
            return;
        }

        PanelManager panelManager = getActivatedPanelManager();
        if (panelManager == null) {
            return;
        }

        PanelUserManager panelUserManager = panelManager.getPanelUserManager();
        if (panelUserManager == null) {
            return;
        }

        lastLoginTime = curTime;

        panelUserManager.login(account, password, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isLogin) throws Exception {
                if (isLogin) {
                    finish();
                } else {
                    String err = panelUserManager.getErrorInfo();
                    // A non-empty error that matches neither known server phrase shows the
                    // generic login failed toast.
                    if (err != null && !err.isEmpty()){
                        // The server error text is matched by substring: the first phrase maps to
                        // account_not_exists, the second to wrong_password.
                        if (err.contains("账号不存在")) {
                            showToast(R.string.account_not_exists);
                        }else if(err.contains("密码有误")){
                            showToast(R.string.wrong_password);
                        }else {
                            showTost(R.string.login_failed);
                        }
                    }else {
                        showTost(R.string.login_failed);
                    }
                    // Logs the error after the toast, calling getErrorInfo again.
                    XLog.dbg("登录失败：" + panelUserManager.getErrorInfo());
                }
            }
        });
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * The agreement checkbox must be ticked; the number of hints shown is stored under the
     * shared-preferences key guide_add_page2.
     */
    private void onWechatLoginClick(View view) {
        CheckBox agreement = findViewById(R.id.agree);
        if (!agreement.isChecked()) {
            showTostOnUi(R.string.need_agree_for_wechat);
            return;
        }


        SharedPreferences sharedPref = getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        int guideTimes = sharedPref.getInt("guide_add_page2", 0);

        // show the hint bubble for the first 30 times before opening the WeChat login
        if(guideTimes < 30){


                TextView textView=new TextView(this);
                textView.setTextColor(Color.BLACK);
                textView.setText(R.string.new_wechat_login_hint);

                BubbleDialog bubbleDialog=new BubbleDialog(this);
                bubbleDialog.setBubbleContentView(textView);
                bubbleDialog.setClickedView(view);
                bubbleDialog.autoPosition(com.xujiaji.happybubble.Auto.UP_AND_DOWN);
                bubbleDialog.setTransParentBackground();
                // WeChat login opens only when the bubble is dismissed, so the hint is seen first.
                bubbleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(MobileLoginActivity.this,MobileLoginByWechatActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
                bubbleDialog.show();

            // Counts from 0, so the bubble appears 30 times (counter values 0 to 29) and later
            // taps launch directly; commit writes synchronously.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("guide_add_page2", guideTimes +1);
            editor.commit();
        }
        else{
            Intent intent = new Intent(MobileLoginActivity.this,MobileLoginByWechatActivity.class);
            // Request code 1; onActivityResult does not check the code, so any RESULT_OK closes
            // this screen.
            startActivityForResult(intent, 1);
        }
    }

    private void onForgotPasswordClick(View view) {
        startActivity(new Intent(this, MobileForgotPasswordActivity.class));
    }

    private void onPrivacyPolicyClick(View view) {
        View alertLayout = findViewById(R.id.mobile_user_login);
        layoutWidth = alertLayout.getWidth();
        layoutHeight = alertLayout.getHeight();
        showPrivacyPolicyDialog(this, layoutWidth, layoutHeight);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_user_login);
        accountInput = findViewById(R.id.account);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.confirm);
        loginButton.setEnabled(false);
        passwordInput.addTextChangedListener(inputWatcher);
        accountInput.addTextChangedListener(inputWatcher);
        findViewById(R.id.register).setOnClickListener((view) -> {
            onRegisterClick(view);
        });

        loginButton.setOnClickListener((view) -> {
            onLoginClick(view);
        });

        findViewById(R.id.back).setOnClickListener((view) -> {
            onBackClick(view);
        });

        WechatLoginFragment weixinLocalFragment = new WechatLoginFragment();
        weixinLocalFragment.setPanelManager(getPanelManager());
        findViewById(R.id.login_wechat).setOnClickListener((view) -> {
            onWechatLoginClick(view);
        });

        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        forgotPasswordFragment.setPanelManager(getPanelManager());
        findViewById(R.id.forgot_password).setOnClickListener((view) -> {
            onForgotPasswordClick(view);
        });

        TextView privacyPolicy = (TextView) findViewById(R.id.privacy_policy);
        // setFlags replaces every paint flag with underline alone, so anti-aliasing is turned back
        // on in the next line.
        privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.getPaint().setAntiAlias(true);
        privacyPolicy.setOnClickListener((view) -> {
            onPrivacyPolicyClick(view);
        });

        TextView user_agreement = (TextView) findViewById(R.id.user_agreement);
        user_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Same underline setup as the privacy-policy link.
        user_agreement.getPaint().setAntiAlias(true);
        user_agreement.setOnClickListener((view) -> {
            onUserAgreementClick(view);
        });
    }
}
