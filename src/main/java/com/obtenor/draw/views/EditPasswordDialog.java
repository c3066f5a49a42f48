/*
 * A password prompt dialog built from the edit_password_dialog layout. Callers set the button
 * texts, button listeners and message as string resource IDs before the dialog is shown, because
 * onCreate reads these fields once when it builds the view. The buttons do not dismiss the dialog
 * themselves; their listeners must do it. getEditText returns the typed password.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;

public class EditPasswordDialog extends AlertDialog {
    private BaseActivity mActivity;
    private View.OnClickListener mLeftListener = null;
    private View.OnClickListener mRightListener = null;
    private int mLeftText = -1;
    private int mRightText = -1;
    private int mMessage = -1;
    private EditText mPasswordEt = null;

    public EditPasswordDialog(Context context) {
        super(context, R.style.XDialog);
        // The context must be a BaseActivity, or the cast throws ClassCastException.
        mActivity = (BaseActivity) context;
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the password field inside
        // an AlertDialog; onCreate clears it again once content is set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public String getEditText() {
        // Looks up the field lazily on first use, so call this only after the dialog has been
        // shown and its layout exists.
        if (null == mPasswordEt) {
            mPasswordEt = findViewById(R.id.password_editor);
        }

        return mPasswordEt.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_password_dialog);
        Button button = (Button) findViewById(R.id.button_left);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLeftListener != null) {
                    mLeftListener.onClick(view);
                }

            }
        });
        // -1 means unset, and the layout's own button text is kept.
        if (mLeftText != -1) {
            button.setText(mLeftText);
        }

        Button button1 = (Button) findViewById(R.id.button_right);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRightListener != null) {
                    mRightListener.onClick(view);
                }

            }
        });
        if (mRightText != -1) {
            button1.setText(mRightText);
        }

        TextView textView = (TextView) findViewById(R.id.message);
        // Without a message, the text view is removed from the layout rather than left blank.
        if (mMessage != -1) {
            textView.setText(mMessage);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

    }

    /**
     * text is a string resource ID; setting it after onCreate does not change the already built
     * button.
     */
    public void setButtonLeftOnClickListener(int text, View.OnClickListener onClickListener) {
        mLeftText = text;
        mLeftListener = onClickListener;
    }

    public void setButtonRightOnClickListener(int text, View.OnClickListener onClickListener) {
        mRightText = text;
        mRightListener = onClickListener;
    }

    public void setMessage(int message) {
        mMessage = message;
    }
}
