/*
 * Radio-group listener that enables the page-range field and gives it focus only when the
 * custom-page option is checked, and disables it for the all and current-page options.
 */
package com.obtenor.draw

import android.widget.EditText
import android.widget.RadioGroup

internal class PageRangeRadioListener(private val rangeEditText: EditText?) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(radioGroup: RadioGroup?, i: Int) {
        when (i) {
            // Any other checked id leaves the field unchanged, and a null field turns every branch
            // into a no-op.
            R.id.all -> rangeEditText?.isEnabled = false
            R.id.current_page -> rangeEditText?.isEnabled = false
            R.id.custom_page -> rangeEditText?.run {
                isEnabled = true
                requestFocus()
            }
        }
    }
}
