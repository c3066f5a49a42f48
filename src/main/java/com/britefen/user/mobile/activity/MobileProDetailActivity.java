/*
 * Shows the pro upgrade details and sends the user to payment if logged in, or to login otherwise.
 * The upgrade button is hidden and the title changed once the user is both logged in and already
 * pro, checked in onCreate and again on every resume.
 */
package com.britefen.user.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelUserManager;

public class MobileProDetailActivity extends BaseActivity {
    private Button upgradeButton = null;
    private TextView titleView = null;
    private PanelUserManager userManager = null;

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Login is started through the implicit USER_LOGIN action, so whichever activity handles that
     * action takes over.
     */
    private void onUpgradeClicked(View v) {
        if (getPanelManager() == null) {
            return;
        }

        if (getPanelManager().getPanelUserManager().isLogin()) {
            startActivity(new Intent(MobileProDetailActivity.this, MobilePayProActivity.class));
        } else {
            startActivity(new Intent("obtenor.intent.action.USER_LOGIN"));
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_pro_detail);
        findViewById(R.id.back).setOnClickListener((View v) -> onBackClicked(v));

        upgradeButton = (Button) findViewById(R.id.upgrade);
        titleView = (TextView) findViewById(butterknife.R.id.title);
        if (getActivatedPanelManager() == null) {
            return;
        }
        userManager = getPanelManager().getPanelUserManager();
        if (userManager == null) {
            return;
        }
        if (userManager.isLogin() && userManager.isPro()) {
            upgradeButton.setVisibility(View.GONE);
            titleView.setText("" + getResources().getString(R.string.already_vip_user));
        }
        // The listener is set even when the button was just hidden.
        upgradeButton.setOnClickListener((View v) -> onUpgradeClicked(v));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on each resume, so returning from payment or login updates the screen.
        // userManager stays null if onCreate returned early, which skips this check.
        if (userManager != null && userManager.isLogin() && userManager.isPro()) {
            upgradeButton.setVisibility(View.GONE);
            titleView.setText("" + getResources().getString(R.string.already_vip_user));
        }
    }
}
