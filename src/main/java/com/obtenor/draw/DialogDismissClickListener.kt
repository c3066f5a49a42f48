/*
 * Click listener that dismisses the MessageDialog it was built with, whichever view was clicked.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.draw.views.MessageDialog

internal class DialogDismissClickListener(private val dialog: MessageDialog) : View.OnClickListener {
	override fun onClick(view: View) {
		dialog.dismiss()
	}
}
