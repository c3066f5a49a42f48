/*
 * Dialog that shows the loading layout over a transparent window background. Back presses cannot
 * dismiss it, so the code that shows it must also dismiss it.
 */
package com.obtenor.paint.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.obtenor.paint.LayoutRes;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        this.setContentView(LayoutRes.loading);
        
        // ColorDrawable(0) is fully transparent, so only the layout's own content is visible.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.setCancelable(false);
    }
}
