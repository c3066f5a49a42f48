/*
 * Turns a seek-bar position into a pressure-erase threshold: the integer is divided by 100 and
 * stored, and then the value read back from NoteUserData is broadcast.
 */
package com.obtenor.draw.file.activity

import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import com.obtenor.draw.file.activity.SettingsActivity.Companion.KEY_ERASER_VALUE
import com.obtenor.draw.file.activity.SettingsActivity.SettingsFragment
import com.obtenor.draw.gson.NoteUserData

internal class PressureEraseThresholdListener(
    private val userData: NoteUserData,
    preference: SeekBarPreference,
    private val fragment: SettingsFragment
) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val value: Int = newValue as Int
        // For example, 35 becomes 0.35. The fragment multiplies by 100 to set the bar, so both
        // directions use the same scale.
        userData.setPressureEraseThreshold(value.toFloat() / 100)
        fragment.sendSetingsChange(KEY_ERASER_VALUE, userData.getPressureEraseThreshold())
        return true
    }
}
