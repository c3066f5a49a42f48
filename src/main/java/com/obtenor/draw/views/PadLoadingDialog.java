/*
 * Non-cancelable dialog showing pad_loading_dialog on a transparent window; back presses and
 * outside taps don't close it, so code must dismiss it.
 */
package com.obtenor.draw.views;

import android.app.Dialog;
import android.content.Context;

import com.obtenor.draw.R;

public class PadLoadingDialog extends Dialog {

    public PadLoadingDialog(Context context) {
        super(context, R.style.TransparentDialog);
        setContentView(R.layout.pad_loading_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(false);
    }
}
