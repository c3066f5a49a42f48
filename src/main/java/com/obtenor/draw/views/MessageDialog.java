/*
 * Dialog that stores its button labels, listeners, title and message in fields and applies them to
 * the message_dialog layout only in onCreate, so setters must be called before the dialog is first
 * created to change the layout. Resource ids use -1 to mean "not set" and strings use null. Button
 * clicks go through fixed wrappers that forward to whichever listener is stored at that moment, so
 * a missing listener makes a click do nothing.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.R;

public class MessageDialog extends AlertDialog {
    private View.OnClickListener mLeftListener;
    private View.OnClickListener mRightListener;

    private String mTitleString;
    private int mLeftText;
    private int mRightText;
    private int mTitle;
    private int mMessage;
    private String mMessageString;

    /**
     * Every id starts at -1 and every listener and string at null, so onCreate keeps the layout's
     * own texts until a setter supplies one.
     */
    public MessageDialog(@NonNull Context context) {
        super(context, R.style.XDialog);
        mLeftListener = null;
        mRightListener = null;
        mLeftText = -1;
        mRightText = -1;
        mTitle = -1;
        mTitleString = null;
        mMessage = -1;
        mMessageString = null;
    }

    public ViewGroup getRootView() {
        return findViewById(R.id.root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_dialog);
        ((Button) findViewById(R.id.button_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wrapper reads the field at click time, so a listener swapped in after
                // onCreate is still used, though its new label is not shown.
                if (mLeftListener != null) {
                    mLeftListener.onClick(v);
                }
            }
        });
        if (mLeftText != -1) {
            ((Button) findViewById(R.id.button_left)).setText(mLeftText);
        }

        ((Button) findViewById(R.id.button_right)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRightListener != null) {
                    mRightListener.onClick(v);
                }
            }
        });
        if (mRightText != -1) {
            ((Button) findViewById(R.id.button_right)).setText(mRightText);
        }
        if (mMessage != -1) {
            ((TextView) findViewById(R.id.message)).setText(mMessage);
        }
        // Applied after the resource message, so when both are set the string wins; neither
        // setMessage overload clears the other field.
        if (mMessageString != null) {
            ((TextView) findViewById(R.id.message)).setText(mMessageString);
        }
        if (mTitle != -1) {
            ((TextView) findViewById(R.id.title)).setText(mTitle);
            ((TextView) findViewById(R.id.title)).setVisibility(View.VISIBLE);
        }
        // setTitle(int) and setTitle(String) each clear the other field, so only the most recent
        // title call has a value here, and the title view becomes visible only when a title was
        // set.
        if (mTitleString != null) {
            ((TextView) findViewById(R.id.title)).setText(mTitleString);
            ((TextView) findViewById(R.id.title)).setVisibility(View.VISIBLE);
        }
    }

    public void setButtonLeftOnClickListener(int id, View.OnClickListener listener) {
        mLeftText = id;
        mLeftListener = listener;
    }

    public void setButtonRightOnClickListener(int id, View.OnClickListener listener) {
        mRightText = id;
        mRightListener = listener;
    }

    public void setMessage(String string) {
        mMessageString = string;
    }

    /**
     * Overrides AlertDialog.setTitle without calling super, so the title goes only into this
     * layout's title view, in onCreate.
     */
    @Override
    public void setTitle(int titleId) {
        mTitle = titleId;
        mTitleString = null;
    }

    public void setMessage(int messageId) {
        mMessage = messageId;
    }

    public void setTitle(String string) {
        mTitleString = string;
        mTitle = -1;
    }
}
