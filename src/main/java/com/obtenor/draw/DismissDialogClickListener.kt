/*
 * Click listener that dismisses the MessageDialog given at construction, whichever view was
 * clicked, even a null one.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.draw.views.MessageDialog

internal class DismissDialogClickListener(private val dialog: MessageDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
