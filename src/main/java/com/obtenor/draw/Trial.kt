/*
 * Writes a marker file holding "trial" followed by Utils.getUUID6() at each of four fixed paths. A
 * path where a file already exists is skipped, so an existing marker is never overwritten.
 */
package com.obtenor.draw

import android.content.Context
import android.os.Environment
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils
import java.io.File

/**
 * Marks the start of the trial: writes ut.n into the note folder, the storage root, Downloads and
 * the app's external cache wherever it is missing (the start screen calls it on every start).
 */
fun writeTrial(context: Context) {
    for (s in listOf("${PanelManager.NOTE_DIR}/ut.n", "${PanelManager.SD_DIR}/ut.n", "${PanelManager.SD_DIR}/${Environment.DIRECTORY_DOWNLOADS}/ut.n", "${context.externalCacheDir?.absolutePath}/ut.n")) {
        val f = File(s)
        // A failure at one path is swallowed, so the remaining paths are still tried.
        if (!f.exists()) {
            try {
                f.parentFile?.mkdirs()
                Utils.writeToFile(s, "trial ${Utils.getUUID6()}")
            } catch (e: Exception) {
            }

        }
    }
}
