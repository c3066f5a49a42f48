/*
 * A PopupWindow that always uses the DialogShow animation style and passes its other constructor
 * arguments on unchanged.
 */
package com.obtenor.board.dialog

import android.view.View
import android.widget.PopupWindow
import com.obtenor.board.R

class XPopupWindow(contentView: View?, width: Int, height: Int, focusable: Boolean) :
    PopupWindow(contentView, width, height, focusable) {
    init {
        setAnimationStyle(R.style.DialogShow)
    }
}
