/*
 * Reacts only after each edit: hides the tips label, then recomputes the confirm button state from
 * the name field.
 */
package com.obtenor.board

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * 监听笔记名称输入，名称非空时启用确认按钮
 */
class NoteTileTextWatcher internal constructor(private val mTipsText: TextView, private val mConfirm: Button, private val mNoteName: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        mTipsText.visibility = View.GONE
        // Reset to disabled first so an emptied field leaves the button off; for example, deleting
        // the last character disables it.
        mConfirm.isEnabled = false
        val newName = mNoteName.text.toString()
        if (newName.isNotEmpty() && newName != "") {
            mConfirm.isEnabled = true
        }
    }
}
