/*
 * Handles a pen-curve pick. The entry value is parsed to a level, written to NoteUserData and
 * broadcast under KEY_PEN_CURVE, and then the list's summary is set to the label at the matching
 * index.
 */
package com.obtenor.draw.file.activity

import androidx.preference.ListPreference
import androidx.preference.Preference
import com.obtenor.draw.file.activity.SettingsActivity.Companion.KEY_PEN_CURVE
import com.obtenor.draw.file.activity.SettingsActivity.SettingsFragment
import com.obtenor.draw.gson.NoteUserData

internal class PenCurveChangeListener(
    private val listPreference: ListPreference,
    private val userData: NoteUserData,
    private val fragment: SettingsFragment,
    preference: ListPreference,
) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        try {
            val mode = (newValue as String).toIntOrNull()
            mode?.let {
                userData.setPenCurveLevel(mode)
                fragment.sendSetingsChange(KEY_PEN_CURVE, mode)
                // The index comes from the raw string: for example, "2" finds the position of "2"
                // among the entry values.
                val index: Int = listPreference.findIndexOfValue(newValue as String)
                listPreference.setSummary(listPreference.getEntries()[index])
            }
        } catch (e: Exception) {
        }
        // true tells the preference to keep the new value.
        return true
    }
}
