/*
 * Closes the MessageDialog passed at construction on any click and ignores the clicked view.
 */
package com.obtenor.board.file.activity

import android.view.View
import com.obtenor.board.views.MessageDialog

internal class DismissOnClickListener(private val dialog: MessageDialog)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
