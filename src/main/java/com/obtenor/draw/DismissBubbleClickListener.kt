/*
 * Click listener that dismisses the given bubble dialog on every tap.
 */
package com.obtenor.draw

import android.view.View
import com.xujiaji.happybubble.BubbleDialog

class DismissBubbleClickListener(val dialog: BubbleDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
