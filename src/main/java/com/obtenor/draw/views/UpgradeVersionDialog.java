/*
 * Dialog with a cancelable upgrade layout whose two buttons report the user's choice to the
 * Consumer given to setAction: the left button passes false and the right button passes true.
 * Tapping the root view or outside the dialog dismisses it, while the buttons do not dismiss it
 * themselves. Any exception the Consumer throws is caught.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;

import io.reactivex.functions.Consumer;

/**
 * @brief 升级提示对话框
 */
public class UpgradeVersionDialog extends AlertDialog {

    private BaseActivity mActivity;
    private Consumer<Boolean> mAction = null;

    public UpgradeVersionDialog(Context context) {
        super(context, R.style.XDialog);
        // The context must be a BaseActivity, or this cast throws ClassCastException.
        mActivity = (BaseActivity)context;
    }

    private void onRootClicked(View v) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_version_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        findViewById(R.id.root).setOnClickListener(this::onRootClicked);

        Button buttonLeft = findViewById(R.id.button_left);
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // No null check is made here, so setAction must be called before the left
                    // button can be tapped.
                    mAction.accept(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button buttonRight = findViewById(R.id.button_right);
        findViewById(R.id.button_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button does nothing when no action has been set.
                if(mAction != null) {
                    try {
                        mAction.accept(true);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    public void setAction(Consumer<Boolean> action) {
        mAction = action;
    }
}
