/*
 * Builds its single text button in code in onCreate, styled from resources, and forwards each
 * click to the listener. The listener is read at click time, so it may be set before or after
 * show; with none set, a click does nothing. A touch outside the button cancels the dialog.
 */
package com.obtenor.draw.crop.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obtenor.draw.R;

/**
 * The small "insert" button shown at a long-pressed picture of a web page; a click hands the
 * choice to the listener (SearchWebView downloads the picture into the note).
 */
public class InsertDialog extends Dialog {

    private View.OnClickListener listener;

    public InsertDialog(Context context) {
        super(context, R.style.TransparentDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView button = new TextView(getContext());
        button.setText(R.string.insert);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(getContext().getResources().getColor(R.color.text_color));
        button.setBackgroundResource(R.drawable.bg_dialog);
        button.setOnClickListener(v -> {
            if (listener != null) {
                // The listener receives the button view, and the dialog is not dismissed here, so
                // that is left to the listener.
                listener.onClick(v);
            }
        });
        setContentView(button);
        setCanceledOnTouchOutside(true);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
