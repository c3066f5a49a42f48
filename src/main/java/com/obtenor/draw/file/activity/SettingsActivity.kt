/*
 * Shows the settings screen. The activity loads a NoteUserData from JSON and hands that one object
 * to the fragment, which builds the preference tree from root_preferences and copies each stored
 * value into its widget. Switches are written back in onPreferenceTreeClick, while list and
 * seek-bar preferences get separate listener classes that write to the same object. Each handled
 * change is also sent as a broadcast through one of the sendSetingsChange overloads. The activity
 * must set userData and activity on the fragment before its preferences are built, and
 * onSaveInstanceState writes the edited object out so that a re-created screen keeps the edits.
 */
package com.obtenor.draw.file.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.gson.NoteUserData
import com.obtenor.draw.toPanelSwipeOrientation
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils

/**
 * Hosts the SettingsFragment and owns the NoteUserData that the fragment edits.
 */
class SettingsActivity : BaseActivity() {

    /**
     * Created with the activity and installed in onCreate, which then fills in its userData and
     * activity fields.
     */
    private var settingsFragment = SettingsFragment()
    /**
     * Non-null once onCreate has run, because a missing or unreadable extra is replaced by a
     * default object.
     */
    private var userData: NoteUserData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // commit() only schedules the transaction, so onCreatePreferences runs after this method
        // has set userData and activity below. If those fields were set later, every userData?.let
        // binding in the fragment would be skipped.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, settingsFragment)
            .commit()

        // The action bar is hidden, so the back view below takes the place of its up button.
        supportActionBar?.hide()
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        findViewById<View>(R.id.back).setOnClickListener {
            finish()
        }

        // When the extra is absent or converts to null, a default NoteUserData stands in, so every
        // userData?.let block in the fragment still binds. A re-created screen (after a rotation)
        // takes the edited data it saved, not the extra it was started with.
        userData = Utils.stringToGson(savedInstanceState?.getString("data") ?: intent.getStringExtra("data"), NoteUserData::class.java) as NoteUserData?
        if (userData == null) {
            userData = NoteUserData()
        }

        settingsFragment.userData = userData
        settingsFragment.activity = this
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the edited object as JSON under the same "data" key that onCreate reads first, so
        // edits made on this screen survive re-creation.
        outState.putString("data", Utils.gsonToString(userData))
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The home/up item closes the screen; any other item goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Binds each preference to one NoteUserData field. Edits change that shared object in place
     * and are announced with a "com.britefen.settings_set" broadcast. Nothing here saves them.
     */
    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * Set by SettingsActivity before the preferences are built. The listeners and the switch
         * handlers all write into this same object, so the activity's copy sees every edit.
         */
        var userData: NoteUserData? = null
        /**
         * Used only to send broadcasts. While it is null, sendSetingsChange sends nothing.
         */
        var activity: Activity? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Each block below finds a preference by key and, when userData is set, copies the
            // stored value into it. A key absent from the XML makes findPreference return null,
            // and that block is skipped.
            setPreferencesFromResource(R.xml.root_preferences, rootKey)

            // auto shape
            findPreference<SwitchPreferenceCompat>(KEY_AUTOSHAPE)?.let {
                // Switch blocks only set the initial state; their changes are written back in
                // onPreferenceTreeClick.
                userData?.let { data ->
                    it.isChecked = data.isAutoShape()
                }
            }

            // eraser
            findPreference<SwitchPreferenceCompat>(KEY_ERASER)?.let {
                userData?.let { data ->
                    it.isChecked = data.isPressureErase()
                }
            }

            // pressure erase value
            findPreference<SeekBarPreference>(KEY_ERASER_VALUE)?.let { seekbar ->
                userData?.let { data ->
                    seekbar.value = (data.getPressureEraseThreshold() * 100).toInt()
                    // The bar shows the threshold times 100, so 0.35 shows as 35; the listener
                    // divides by 100 on the way back.
                    seekbar.setOnPreferenceChangeListener(PressureEraseThresholdListener(data, seekbar, this))
                }
            }

            // erase back
            findPreference<SwitchPreferenceCompat>(KEY_ERASE_BACK)?.let {
                userData?.let { data ->
                    it.isChecked = data.isEraseBack()
                }
            }

            findPreference<SwitchPreferenceCompat>(KEY_AUTO_SYNC_NOTE_LATEST)?.let {
                userData?.let { data ->
                    it.isChecked = data.isAutoSyncNoteLatest()
                }
            }

            // Like the other switches, this one has a matching branch in onPreferenceTreeClick
            // that writes the new state back.
            findPreference<SwitchPreferenceCompat>(KEY_ADD_PAGE_AND_SET)?.let {
                userData?.let { data ->
                    it.isChecked = data.isAddPageAndSet()
                }
            }

            // 双击撤销
            findPreference<SwitchPreferenceCompat>(KEY_DOUBLE_CLICK_FOR_UNDO)?.let {
                userData?.let { data ->
                    it.isChecked = data.isDoubleClickForUndo()
                }
            }

            findPreference<SwitchPreferenceCompat>(KEY_BEYOND_THE_PAPER)?.let {
                userData?.let { data ->
                    it.isChecked = data.isBeyondPaper()
                }
            }

            // double click zoom
            findPreference<SwitchPreferenceCompat>(KEY_DOUBLE_CLICK_ZOOM)?.let {
                userData?.let { data ->
                    it.isChecked = data.isEnableDoubleClickZoom()
                }
            }

            // 点击跳转
            findPreference<SwitchPreferenceCompat>(KEY_CLICK_JUMP_LINK)?.let {
                userData?.let { data ->
                    it.isChecked = data.isClick4Jump()
                }
            }

            // launch bookshelf
            findPreference<SwitchPreferenceCompat>(KEY_LAUNCH_BOOTSHELF)?.let {
                userData?.let { data ->
                    it.isChecked = data.isLaunchBookshelf()
                }
            }

            // 连续页面
            findPreference<SwitchPreferenceCompat>(KEY_CONTINOUS_PAGES)?.let {
                userData?.let { data ->
                    it.isChecked = data.isContinousPages()
                }
            }

            // 面板翻页方向
            findPreference<SwitchPreferenceCompat>(KEY_PANEL_SWIPE_ORIENTATION)?.let {
                // Checked means HORIZONTAL; any other orientation shows as unchecked.
                userData?.let { data ->
                    it.isChecked = toPanelSwipeOrientation(data.getPanelSwipeOrientation()) ==
                            PanelManager.SwipeOrientation.HORIZONTAL
                }
            }

            // 边缘翻页
            findPreference<SwitchPreferenceCompat>(KEY_SWITCH_PAGE_ON_EDGE)?.let {
                // The switch shows the inverse of isMoveAnyWhere: a stored true shows the switch
                // off.
                userData?.let { data ->
                    it.isChecked = !data.isMoveAnyWhere()
                }
            }

            // capture notification
            findPreference<SwitchPreferenceCompat>(KEY_CAPTURE_NOTIFICATION)?.let {
                userData?.let { data ->
                    it.isChecked = data.isCaptureNotification()
                }
            }

            // page buttons
            findPreference<SwitchPreferenceCompat>(KEY_PAGE_BUTTONS)?.let {
                userData?.let { data ->
                    it.isChecked = data.isShowPageButtons()
                }
            }

            // 笔面板
            findPreference<SwitchPreferenceCompat>(KEY_PEN_FLOAT_MENU)?.let {
                userData?.let { data ->
                    it.isChecked = data.isShowPenMenu()
                }
            }

            // dark mode
            findPreference<ListPreference>("dark_mode")?.let { lp ->
                userData?.let { data ->
                    lp.setDefaultValue(data.getDarkMode())
                    // findIndexOfValue gives -1 when the stored value matches no entry value. The
                    // guard keeps getEntries() from being indexed out of range.
                    val index: Int = lp.findIndexOfValue(lp.value)
                    // lp.value is what the preference itself saved, and setDefaultValue above
                    // doesn't set it. With nothing saved it is null, findIndexOfValue gives -1,
                    // and no summary is shown.
                    if (index >= 0) {
                        lp.setSummary(lp.getEntries()[index])
                    }
                    // The list is found by "dark_mode", but its listener broadcasts under
                    // KEY_DARK_MODE, which is a different string.
                    lp.onPreferenceChangeListener = DarkModeChangeListener(lp, data, this, lp)
                }
            }

            // Pen curve
            findPreference<ListPreference>(KEY_PEN_CURVE)?.let { lp ->
                userData?.let { data ->
                    lp.value = data.getPenCurveLevel().toString()
                    // Same -1 guard: an unknown stored level skips the getEntries() lookup.
                    val index: Int = lp.findIndexOfValue(lp.value)
                    if (index >= 0) {
                        lp.setSummary(lp.getEntries()[index])
                    }
                    // lp.value was set from NoteUserData just above, so the list opens on the
                    // stored level: level 2 selects the entry whose value is "2".
                    lp.onPreferenceChangeListener = PenCurveChangeListener(lp, data, this, lp)
                }
            }

            // 笔压橡皮模式
            findPreference<ListPreference>("pen_pressure_erase")?.let { lp ->
                userData?.let { data ->
                    lp.value = data.getPenPressureEraseMode().toString()
                    // Setting lp.value above saves the stored mode as a string, for example 1 as
                    // "1", so findIndexOfValue can match it against the entry values.
                    val index: Int = lp.findIndexOfValue(lp.value)
                    if (index >= 0) {
                        lp.setSummary(lp.getEntries()[index])
                    }
                    // The list is looked up as "pen_pressure_erase", but its listener broadcasts
                    // under KEY_PEN_PRESSURE_MODE.
                    lp.onPreferenceChangeListener = PenPressureEraseModeListener(lp, data, this, lp)
                }
            }

            // 笔按钮模式
            findPreference<ListPreference>("pen_button_erase")?.let { lp ->
                userData?.let { data ->
                    lp.value = data.getPenButtonEraseMode().toString()
                    val index: Int = lp.findIndexOfValue(lp.value)
                    if (index >= 0) {
                        lp.setSummary(lp.getEntries()[index])
                    }
                    // The list is looked up as "pen_button_erase", but its listener broadcasts
                    // under KEY_PEN_BUTTON_MODE.
                    lp.onPreferenceChangeListener = PenButtonEraseModeListener(lp, data, this, lp)
                }
            }

            // 手写模式
            findPreference<ListPreference>("hand_write_mode")?.let { lp ->
                userData?.let { data ->
                    lp.setDefaultValue(data.getHandWriteMode())
                    // Only a default value is set and no summary, so the list shows whatever it
                    // saved; from here on the listener updates NoteUserData and sends the
                    // broadcast.
                    lp.onPreferenceChangeListener = HandWriteModeListener(data, this, lp)
                }
            }

            // Others preference category
            findPreference<PreferenceCategory>("others")?.let { pc ->
                pc.removePreference(findPreference<Preference>(KEY_CONTINOUS_PAGES)!!)
                // Like the removals around it, this one needs its key in the XML, because !!
                // throws when findPreference returns null. The seven removed preferences were
                // bound above but no longer appear on the screen.
                pc.removePreference(findPreference<Preference>(KEY_BEYOND_THE_PAPER)!!)
                pc.removePreference(findPreference<Preference>(KEY_SWITCH_PAGE_ON_EDGE)!!)
                pc.removePreference(findPreference<Preference>(KEY_AUTO_SYNC_NOTE_LATEST)!!)
                pc.removePreference(findPreference<Preference>(KEY_PANEL_SWIPE_ORIENTATION)!!)
                pc.removePreference(findPreference<Preference>(KEY_CLICK_JUMP_LINK)!!)
                pc.removePreference(findPreference<Preference>(KEY_DOUBLE_CLICK_FOR_UNDO)!!)
            }
        }

        /**
         * Runs after a click has already toggled a switch, so isChecked holds the new state. Each
         * branch copies that state into NoteUserData and broadcasts the value read back from the
         * object. Each cast assumes that the key belongs to a SwitchPreferenceCompat in the XML.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            preference?.let { pref ->
                userData?.let { data ->
                    when (pref.key) {
                        KEY_AUTOSHAPE -> {
                            data.setAutoShape((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_AUTOSHAPE, data.isAutoShape())
                        }

                        KEY_ERASER -> {
                            data.setPressureErase((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_ERASER, data.isPressureErase())
                        }

                        // handled by the seek bar's change listener
                        KEY_ERASER_VALUE -> {
                        }

                        KEY_LAUNCH_BOOTSHELF -> {
                            data.setLaunchBookshelf((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_LAUNCH_BOOTSHELF, data.isLaunchBookshelf())
                        }

                        KEY_ERASE_BACK -> {
                            data.setEraseBack((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_ERASE_BACK, data.isEraseBack())
                        }

                        KEY_AUTO_SYNC_NOTE_LATEST -> {
                            data.setAutoSyncNoteLatest((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_AUTO_SYNC_NOTE_LATEST, data.isAutoSyncNoteLatest())
                        }

                        KEY_ADD_PAGE_AND_SET -> {
                            data.setAddPageAndSet((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_ADD_PAGE_AND_SET, data.isAddPageAndSet())
                        }

                        KEY_DOUBLE_CLICK_FOR_UNDO -> {
                            data.setDoubleClickForUndo((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_DOUBLE_CLICK_FOR_UNDO, data.isDoubleClickForUndo())
                        }

                        KEY_BEYOND_THE_PAPER -> {
                            data.setBeyondPaper((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_BEYOND_THE_PAPER, data.isBeyondPaper())
                        }

                        // This key and the others removed from the "others" category are not
                        // shown, so their branches don't run from this screen.
                        KEY_CONTINOUS_PAGES -> {
                            data.setContinousPages((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_CONTINOUS_PAGES, data.isContinousPages())
                        }

                        KEY_PANEL_SWIPE_ORIENTATION -> {
                            // The switch picks an enum ordinal, which is stored and then broadcast
                            // through the overload that matches the getter's type.
                            data.setPanelSwipeOrientation(
                                if ((pref as SwitchPreferenceCompat).isChecked)
                                    PanelManager.SwipeOrientation.HORIZONTAL.ordinal
                                else
                                    PanelManager.SwipeOrientation.VERTICAL.ordinal
                            )
                            sendSetingsChange(KEY_PANEL_SWIPE_ORIENTATION, data.getPanelSwipeOrientation())
                        }

                        KEY_SWITCH_PAGE_ON_EDGE -> {
                            // Inverted like its binding: turning the switch on stores false, and
                            // the broadcast carries that stored false rather than the switch
                            // state.
                            data.setMoveAnyWhere(!(pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_SWITCH_PAGE_ON_EDGE, data.isMoveAnyWhere())
                        }

                        KEY_DOUBLE_CLICK_ZOOM -> {
                            data.setEnableDoubleClickZoom((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_DOUBLE_CLICK_ZOOM, data.isEnableDoubleClickZoom())
                        }

                        KEY_CLICK_JUMP_LINK -> {
                            data.setClick4Jump((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_CLICK_JUMP_LINK, data.isClick4Jump())
                        }

                        KEY_CAPTURE_NOTIFICATION -> {
                            (pref as SwitchPreferenceCompat).isChecked
                            // Flips the stored flag on each click instead of copying the switch
                            // state; the binding in onCreatePreferences starts the two out equal.
                            data.setCaptureNotification(data.isCaptureNotification().not())
                            sendSetingsChange(KEY_CAPTURE_NOTIFICATION, data.isCaptureNotification())
                        }

                        KEY_PAGE_BUTTONS -> {
                            data.setShowPageButtons((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_PAGE_BUTTONS, data.isShowPageButtons())
                        }

                        KEY_PEN_FLOAT_MENU -> {
                            data.setShowPenMenu((pref as SwitchPreferenceCompat).isChecked)
                            sendSetingsChange(KEY_PEN_FLOAT_MENU, data.isShowPenMenu())
                        }
                    }
                }
            }
            // The base class handles preferences that name a fragment to open.
            return super.onPreferenceTreeClick(preference)
        }

        /**
         * The three overloads send the same action and differ only in the type of the "value"
         * extra (Int, Float or Boolean), so a receiver must read it with the getter for that key's
         * type.
         */
        internal fun sendSetingsChange(key: String, value: Int) {
            val intent = Intent("com.britefen.settings_set")
            intent.putExtra("key", key)
            intent.putExtra("value", value)
            activity?.sendBroadcast(intent)
        }

        /**
         * Float overload, called with the pressure-erase threshold.
         */
        internal fun sendSetingsChange(key: String, value: Float) {
            val intent = Intent("com.britefen.settings_set")
            intent.putExtra("key", key)
            intent.putExtra("value", value)
            activity?.sendBroadcast(intent)
        }

        /**
         * Boolean overload, used by the on/off switch branches.
         */
        internal fun sendSetingsChange(key: String, value: Boolean) {
            val intent = Intent("com.britefen.settings_set")
            intent.putExtra("key", key)
            intent.putExtra("value", value)
            activity?.sendBroadcast(intent)
        }
    }

    /**
     * These keys are shared by the preference XML and the broadcast's "key" extra. In the code
     * shown, KEY_DARK_MODE, KEY_PEN_BUTTON_MODE and KEY_PEN_PRESSURE_MODE are used only as
     * broadcast keys.
     */
    companion object {
        val KEY_AUTOSHAPE = "key_autoshape"
        val KEY_ERASER = "key_eraser"
        val KEY_ERASER_VALUE = "key_pressure_erase_value"
        val KEY_LAUNCH_BOOTSHELF = "key_launch"
        val KEY_PAGE_BUTTONS = "key_page_buttons"
        val KEY_PEN_FLOAT_MENU = "key_pen_float_menu"

        val KEY_PANEL_SWIPE_ORIENTATION = "key_panel_swipe_orientation"
        val KEY_CONTINOUS_PAGES = "key_continous_pages"
        val KEY_SWITCH_PAGE_ON_EDGE = "key_switch_page_on_edge"
        val KEY_DOUBLE_CLICK_ZOOM = "key_double_click_zoom"
        val KEY_CLICK_JUMP_LINK = "key_click_for_jump"
        val KEY_PEN_CURVE = "key_pen_curve"
        val KEY_CAPTURE_NOTIFICATION = "key_capture_notification"
        val KEY_DARK_MODE = "key_dark_mode"
        /**
         * Same string as the "hand_write_mode" literal that is used to find that list.
         */
        val KEY_HAND_WRITE_MODE = "hand_write_mode"
        val KEY_PEN_BUTTON_MODE = "pen_button_mode"
        val KEY_PEN_PRESSURE_MODE = "pen_pressure_mode"
        val KEY_ERASE_BACK = "key_erase_back"
        val KEY_AUTO_SYNC_NOTE_LATEST = "key_auto_sync_note_latest"
        val KEY_BEYOND_THE_PAPER = "key_beyond_the_paper"
        val KEY_DOUBLE_CLICK_FOR_UNDO = "key_double_click_for_undo"
        val KEY_ADD_PAGE_AND_SET = "key_add_page_and_set"
    }
}
