/*
 * Dialog themed with XDialog that shows qr_password_setting_layout once created and exposes the
 * view with id root through getRootView.
 */
package com.obtenor.draw.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;

public class QrSettingsDialog extends Dialog {
    private BaseActivity mActivity;

    public QrSettingsDialog(@NonNull Context context) {
        super(context, R.style.XDialog);
        // The context must be a BaseActivity, otherwise this cast throws ClassCastException.
        mActivity = (BaseActivity)context;
        // Clearing this flag lets text fields in the dialog bring up the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public ViewGroup getRootView() {
        return findViewById(R.id.root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_password_setting_layout);
    }
}
