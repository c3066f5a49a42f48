/*
 * Ticking powerFolderBox fills the server field with WebDavStorage.powerFolder.url and unticks
 * jianguoyunBox and cloudBox, so the presets exclude one another.
 */
package com.obtenor.draw.activity

import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import app.cloud.WebDavStorage

internal class PowerFolderCheckedListener(
    private val serverText: EditText?,
    private val jianguoyunBox: CheckBox?,
    private val cloudBox: CheckBox?,
    private val powerFolderBox: CheckBox?
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            serverText?.setText(WebDavStorage.powerFolder.url)
            jianguoyunBox!!.isChecked = false
            cloudBox!!.isChecked = false
        }
        if (serverText != null) {
            // Unticking the other boxes re-enters their listeners with false, and they only
            // recompute this flag. The field is editable only when all three boxes are off.
            val enabled = !(jianguoyunBox!!.isChecked
                    || cloudBox!!.isChecked
                    || powerFolderBox!!.isChecked)
            serverText.isEnabled = enabled
        }
    }
}
