/*
 * Closes the message dialog it was built with whenever its view is clicked.
 */
package com.obtenor.board

import android.view.View

import com.obtenor.board.views.MessageDialog

class SyncNoteDismissClickListener(private val dialog: MessageDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }

}
