/*
 * Drops focus from the text view when an Enter key event arrives or the keyboard's Done action
 * fires.
 */
package com.obtenor.board

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

internal object ClearFocusOnEditorAction : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && v != null) {
            v.clearFocus()
        }
        if (actionId == EditorInfo.IME_ACTION_DONE && v != null) {
            v.clearFocus()
        }
        // Returning false leaves the action unconsumed, so default editor handling still runs.
        return false
    }
}
