/*
 * Counts the days left in the evaluation period from the modification times of the trial files,
 * rounding a day that has started up to a whole day.
 */
package com.obtenor.paint

import java.io.File

/** Length of the evaluation period in days (NoteHelper.isTrialExpired's EVAL_DAYS). */
const val TRIAL_DAYS = 7

/**
 * The L suffix makes the day a Long, so TRIAL_DAYS * DAY_MS below is computed in Long arithmetic.
 */
private const val DAY_MS = 24L * 60 * 60 * 1000

/**
 * Days left of a trial that began when the oldest of the existing trial files was written:
 * TRIAL_DAYS on that day, counting down to 0 (a day begun counts as left). With no trial file the
 * trial has not begun, so all TRIAL_DAYS are left.
 */
fun remainingTrialDays(trialFiles: List<File>, now: Long): Int {
    val start = trialFiles.filter { it.exists() }.minOfOrNull { it.lastModified() } ?: return TRIAL_DAYS
    val left = start + TRIAL_DAYS * DAY_MS - now
    if (left <= 0L) {
        return 0
    }
    // This is ceiling division. With the start at 0 and now 1.5 days later, 5.5 days are left and
    // 6 is returned. A start time in the future leaves more than TRIAL_DAYS, and the cap turns
    // that back into 7.
    return ((left + DAY_MS - 1) / DAY_MS).toInt().coerceAtMost(TRIAL_DAYS)
}
