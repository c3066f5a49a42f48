/*
 * Stores a hand-writing mode picked from a list preference in the shared NoteUserData and
 * broadcasts it through the settings fragment, without changing the list's summary.
 */
package com.obtenor.draw.file.activity

import androidx.preference.ListPreference
import androidx.preference.Preference
import com.obtenor.draw.file.activity.SettingsActivity.Companion.KEY_HAND_WRITE_MODE
import com.obtenor.draw.file.activity.SettingsActivity.SettingsFragment
import com.obtenor.draw.gson.NoteUserData

internal class HandWriteModeListener(
    private val userData: NoteUserData,
    private val fragment: SettingsFragment,
    preference: ListPreference,
) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        try {
            // The entry value itself is the mode number; one that doesn't parse is ignored.
            val index = (newValue as String).toIntOrNull()
            index?.let {
                userData.setHandWriteMode(index)
                fragment.sendSetingsChange(KEY_HAND_WRITE_MODE, index)
            }
        } catch (e: Exception) {
        }
        // true keeps the new selection even when nothing was stored.
        return true
    }
}
