/*
 * Ties a page range text field to a radio group: all or current page disables it, custom page
 * enables it and asks for focus, and other ids change nothing.
 */
package com.obtenor.board

import android.widget.EditText
import android.widget.RadioGroup

internal class PageRangeCheckedListenerE(private val editText: EditText?) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.all -> editText?.isEnabled = false
            R.id.current_page -> editText?.isEnabled = false
            R.id.custom_page -> {
                // A null field makes every branch a no-op.
                editText?.let {
                    it.isEnabled = true
                    it.requestFocus()
                }
            }
        }
    }
}
