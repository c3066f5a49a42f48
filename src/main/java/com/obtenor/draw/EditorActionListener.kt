/*
 * Shared editor-action listener that drops focus from the text field when Enter is pressed or the
 * IME Done action fires, and reports the action as unhandled in every case.
 */
package com.obtenor.draw

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

internal object EditorActionListener : TextView.OnEditorActionListener {

    override fun onEditorAction(editText: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && editText != null) {
            editText.clearFocus()
        }

        if (actionId == EditorInfo.IME_ACTION_DONE && editText != null) {
            editText.clearFocus()
        }

        // Returning false leaves the event unconsumed, so the framework's default action for the
        // key or IME action still runs.
        return false
    }
}
