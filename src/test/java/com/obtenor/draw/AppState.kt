/*
 * Resets the shared statics and files that survive between Robolectric tests, and writes the user
 * data a test needs before the app starts. The tests call freshInstall first, then
 * launchBookshelfSetting if they need it, and only then launch the app.
 */
package com.obtenor.draw

import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.gson.NoteUserData
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import java.io.File

/**
 * What a fresh install has: no notes folder, no user data, and none of the app's process-wide
 * state (panel managers, the loaded user data, the last screen). Robolectric already gives each
 * test fresh preferences; the app's own statics and files outlive a test, so they are reset here.
 */
object AppState {

    fun freshInstall() {
        StandIns.start()
        BaseActivity.boardManager.panelManagers.clear()
        BaseActivity.boardManager.activatedPanel = 0
        BaseActivity.finishAll = false
        BaseActivity.killApp = false
        NoteBaseActivity.mUserData = null
        NoteBaseActivity.activityStatus = 0
        NoteBaseActivity._historyNote = null
        PanelManager.clearVip()
        // deleteRecursively does not throw when the folder is already gone, and its result is
        // ignored.
        File(PanelManager.NOTE_DIR).deleteRecursively()
    }

    /**
     * User data as the settings screen leaves it when the user turns on "open the bookshelf at
     * start": written where and how the app writes it (SaveNoteDataConsumer).
     */
    fun launchBookshelfSetting() {
        val data = NoteUserData()
        data.setLaunchBookshelf(true)
        // The safe call covers a path with no parent folder; mkdirs makes the folders so the write
        // has somewhere to go after freshInstall.
        File(NoteBaseActivity.mNoteUserDataFile).parentFile?.mkdirs()
        Utils.writeToFile(NoteBaseActivity.mNoteUserDataFile, Utils.gsonToString(data))
    }
}
