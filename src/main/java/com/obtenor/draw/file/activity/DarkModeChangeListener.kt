/*
 * Applies a dark-mode pick from a list preference. The chosen entry value is parsed as an integer,
 * stored in the shared NoteUserData and broadcast through the settings fragment, and then the
 * list's summary is set to the matching entry label.
 */
package com.obtenor.draw.file.activity

import androidx.preference.ListPreference
import androidx.preference.Preference
import com.obtenor.draw.file.activity.SettingsActivity.Companion.KEY_DARK_MODE
import com.obtenor.draw.file.activity.SettingsActivity.SettingsFragment
import com.obtenor.draw.gson.NoteUserData
import com.obtenor.paint.utils.XLog

internal class DarkModeChangeListener(
    private val listPreference: ListPreference,
    private val userData: NoteUserData,
    private val fragment: SettingsFragment,
    preference: ListPreference,
) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        try {
            // A value that doesn't parse gives null, so nothing is stored, sent or relabelled.
            val mode = (newValue as String).toIntOrNull()
            mode?.let {
                userData.setDarkMode(mode)
                XLog.dbg("### drak mode = ${mode}")
                fragment.sendSetingsChange(KEY_DARK_MODE, mode)
                val index: Int = listPreference.findIndexOfValue(newValue as String)
                listPreference.setSummary(listPreference.getEntries()[index])
            }
        } catch (e: Exception) {
        }
        // Returning true lets the preference keep the new value, even when parsing gave null or an
        // exception was caught.
        return true
    }
}
