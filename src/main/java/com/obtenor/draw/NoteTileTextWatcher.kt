/*
 * Text watcher for the note-name field. After each edit it hides the tips text and enables the
 * confirm button only while the name is non-empty; the other two callbacks are empty.
 */
package com.obtenor.draw

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class NoteTileTextWatcher internal constructor(private val mTipsText: TextView, private val mConfirm: Button, private val mNoteName: EditText) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
        mTipsText.visibility = View.GONE
        // The button is disabled first and enabled again below only for a non-empty name, so
        // clearing the field leaves it disabled.
        mConfirm.isEnabled = false
        // The name is read from mNoteName, not from the Editable passed in.
        val noteName = mNoteName.text.toString()
        if (noteName.isEmpty()) {
        } else if (noteName != "") {
            mConfirm.isEnabled = true
        }
    }
}
