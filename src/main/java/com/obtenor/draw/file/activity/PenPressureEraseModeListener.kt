/*
 * Handles a pen-pressure erase mode pick the same way as the other list listeners. It parses the
 * entry value, stores it with setPenPressureEraseMode, broadcasts it under KEY_PEN_PRESSURE_MODE
 * and shows the chosen label as the summary.
 */
package com.obtenor.draw.file.activity

import androidx.preference.ListPreference
import androidx.preference.Preference
import com.obtenor.draw.file.activity.SettingsActivity.Companion.KEY_PEN_PRESSURE_MODE
import com.obtenor.draw.file.activity.SettingsActivity.SettingsFragment
import com.obtenor.draw.gson.NoteUserData

internal class PenPressureEraseModeListener(
    private val listPreference: ListPreference,
    private val userData: NoteUserData,
    private val fragment: SettingsFragment,
    preference: ListPreference,
) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        try {
            // The store, the broadcast and the summary only follow a value that parses as an
            // integer.
            val mode = (newValue as String).toIntOrNull()
            mode?.let {
                userData.setPenPressureEraseMode(mode)
                fragment.sendSetingsChange(KEY_PEN_PRESSURE_MODE, mode)
                val index: Int = listPreference.findIndexOfValue(newValue as String)
                // -1 means no entry matches, and then getEntries() is left unindexed.
                if (index >= 0) {
                    listPreference.setSummary(listPreference.getEntries()[index])
                }
            }
        } catch (e: Exception) {
        }
        // Exceptions inside the block are caught silently, and the change is accepted either way.
        return true
    }
}
