/*
 * Works out how many evaluation days are left by combining the app's install time with the trial
 * marker files. It first builds the four candidate marker paths. It then reads the install time
 * from the package manager, or takes it from the oldest marker when that fails.
 * NoteHelper.isTrialExpired judges the trial with that time, and only when the trial is still
 * running does remainingTrialDays count the days from the markers.
 */
package com.obtenor.paint

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Days left of the evaluation period, 0 when it is over. It follows NoteHelper.isTrialExpired:
 * any expiry marker, or trial files far from the install time, end it at once. Otherwise the
 * period (TRIAL_DAYS) runs from the oldest trial file writeTrial left (ut.n in the note folder,
 * the storage root, Downloads and the app's external cache).
 */
fun getTrialRemainingDays(context: Context): Int {
    // When externalCacheDir is null, the string template writes the word null into the fourth
    // path, giving a relative path that the exists checks normally find missing.
    val trialFiles = listOf(
            "${PanelManager.NOTE_DIR}/${PanelManager.TRIAL_FILE}",
            "${PanelManager.SD_DIR}/${PanelManager.TRIAL_FILE}",
            "${PanelManager.SD_DIR}/${Environment.DIRECTORY_DOWNLOADS}/${PanelManager.TRIAL_FILE}",
            "${context.externalCacheDir?.absolutePath}/${PanelManager.TRIAL_FILE}"
    ).map { File(it) }

    // Any failure, such as the package not being found, leaves 0 here, so the fallback below takes
    // over.
    var installTime = try {
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    } catch (e: Exception) {
        0L
    }
    // With no marker either, the current time is used, so the check below sees a trial that has
    // only just begun.
    if (installTime <= 0L) {
        // unknown install time: the trial files alone tell when the trial began
        installTime = trialFiles.filter { it.exists() }.minOfOrNull { it.lastModified() } ?: System.currentTimeMillis()
    }
    if (NoteHelper.isTrialExpired(context, installTime)) {
        return 0
    }
    return remainingTrialDays(trialFiles, System.currentTimeMillis())
}
