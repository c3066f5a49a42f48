/*
 * Checks remainingTrialDays, which takes a list of possible trial files and a fixed now. The trial
 * lasts 7 days. The oldest file's modification time sets the start, and the remaining days never
 * go below 0. Missing files mean the trial has not begun.
 */
package com.obtenor.paint;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The evaluation days count down from the oldest trial file writeTrial left.
 */
public class TrialDaysTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void daysCountFromTheOldestTrialFile() throws Exception {
        File dir = Files.createTempDirectory("trial").toFile();
        // Three places a trial file may be; none exist yet.
        File noteDir = new File(dir, "CloudBoard/ut.n");
        File root = new File(dir, "ut.n");
        File downloads = new File(dir, "Download/ut.n");
        List<File> files = Arrays.asList(noteDir, root, downloads);
        // A fixed now makes each file's age exact.
        long now = 1_700_000_000_000L;

        // not begun yet: the whole period
        assertEquals(7, TrialDaysKt.remainingTrialDays(files, now));

        noteDir.getParentFile().mkdirs();
        Files.write(noteDir.toPath(), "trial abc123".getBytes());
        // Half a day old is 0 whole days, so all 7 remain.
        noteDir.setLastModified(now - DAY / 2);
        assertEquals(7, TrialDaysKt.remainingTrialDays(files, now));

        // an older copy elsewhere decides
        Files.write(root.toPath(), "trial def456".getBytes());
        // 2 days and 1 second old is 2 whole days: 7 - 2 = 5. This older file outweighs the
        // half-day one.
        root.setLastModified(now - 2 * DAY - 1000);
        assertEquals(5, TrialDaysKt.remainingTrialDays(files, now));

        // 7 days old gives 0, and 30 days still gives 0 rather than a negative count.
        root.setLastModified(now - 7 * DAY);
        assertEquals(0, TrialDaysKt.remainingTrialDays(files, now));
        root.setLastModified(now - 30 * DAY);
        assertEquals(0, TrialDaysKt.remainingTrialDays(files, now));
    }
}
