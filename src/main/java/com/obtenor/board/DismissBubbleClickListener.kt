/*
 * Closes the wrapped bubble dialog when the view it listens to is clicked.
 */
package com.obtenor.board

import android.view.View

import com.xujiaji.happybubble.BubbleDialog

class DismissBubbleClickListener(private val dialog: BubbleDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
