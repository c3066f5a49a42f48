/*
 * A three-button exit prompt: the left button cancels, the center button exits without saving and
 * the right button exits with saving. Both exit choices go to the Consumer set by setExitAction,
 * receiving false or true. Without a Consumer, either choice finishes the hosting activity, which
 * must be a BaseActivity.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.R;
import com.obtenor.paint.utils.Utils;

import io.reactivex.functions.Consumer;

public class ExitDialog extends AlertDialog {
    private BaseActivity mActivity;
    private Consumer<Boolean> mExitAction = null;

    public ExitDialog(Context context) {
        super(context, R.style.XDialog);
        mActivity = (BaseActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x_dialog);
        Button cancelButton = (Button) findViewById(R.id.button_left);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        Button button = findViewById(R.id.button_center);
        button.setText(R.string.exit_without_save);
        findViewById(R.id.button_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the action runs; the save button does not dismiss
                // it, so it stays open until the action or the activity closes it.
                dismiss();
                if (mExitAction != null) {
                    // Exceptions from the Consumer are caught and dropped, so a failed action
                    // leaves the app where it was.
                    try {
                        mExitAction.accept(false);
                    } catch (Exception e) {

                    }
                } else {
                    mActivity.finish();
                }

            }
        });
        button = findViewById(R.id.button_right);
        button.setText(R.string.exit_with_save);
        findViewById(R.id.button_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mExitAction != null) {
                    try {
                        mExitAction.accept(true);
                    } catch (Exception e) {

                    }
                } else {
                    mActivity.finish();
                }
            }
        });
        findViewById(R.id.button_right).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press on save clears two persistent touch-size system properties and
                // shows a toast.
                Utils.setSystemProperty("persist.sys.touch_size", "");
                Utils.setSystemProperty("persist.sys.std_touch_size", "");
                Toast.makeText(getContext(), "clear", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed, so the normal click, and with
                // it the save exit, still fires on release.
                return false;
            }
        });
    }

    public void setExitAction(Consumer<Boolean> exitAction) {
        mExitAction = exitAction;
    }
}
