/*
 * Sends one drawn note up to a cloud store and brings it back into an empty notes folder, once on
 * a WebDAV server run by rclone on loopback and once on Huawei Drive. Both tests build and log in
 * a NetStorage and then share upAndDown. upAndDown draws and saves the note, registers the storage
 * as the sync manager and syncs that note. It then runs a full sync, waits for the flag file,
 * wipes the local folder and runs the full sync again to download the note. logOut undoes the sync
 * manager, the WebDAV address property and the rclone process after every test.
 */
package com.obtenor.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteWareInfo;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.cloud.HuaweiDriveStorage;
import app.cloud.NetStorage;
import app.cloud.WebDavStorage;
import standin.HuaweiAccounts;

/**
 * A note drawn on the board is synced up to the cloud the user chose (the drawing screen's sync),
 * then synced down into a fresh notes folder (the bookshelf's sync of all notes): on a real WebDAV
 * server on loopback, and on Huawei Drive through its stand-in.
 */
public class NoteCloudSyncTest extends BoardTestBase {
    /**
     * Set only by startWebDav; it stays null in the Huawei test, so logOut has no process to stop.
     */
    private Process rclone;

    /**
     * Answers every conflict without asking: keep both notes, merge the note ware, upload on a
     * delete conflict. The start and end callbacks do nothing, so the test judges the sync only by
     * the boolean that syncNote and syncAllNotes return.
     */
    private final PanelManager.SyncNoteConflictHandle handle = new PanelManager.SyncNoteConflictHandle() {
        public void onSyncStart() { }

        public void onSyncEnd(boolean result) { }

        public PanelManager.SyncNoteSelection onNoteConflict(NoteInfo localNote, NoteInfo srcNote) {
            return PanelManager.SyncNoteSelection.both;
        }

        public PanelManager.SyncNoteWareSelection onNoteWareConflict(NoteWareInfo localWare, NoteWareInfo srcWare) {
            return PanelManager.SyncNoteWareSelection.merge;
        }

        public PanelManager.SyncNoteDeleteSelection onNoteDeleteConflict(NoteInfo srcNote) {
            return PanelManager.SyncNoteDeleteSelection.upload;
        }
    };

    @After
    public void logOut() throws Exception {
        // Clears the storage registered in upAndDown and the address set in startWebDav, so
        // neither carries into the next test.
        PanelManager.setNetSyncManager(null, activity);
        System.clearProperty("draw.webdav.url");
        if (rclone != null) {
            // The wait is capped at 10 seconds, so a process that will not exit cannot stall
            // teardown for long.
            rclone.destroy();
            rclone.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void noteGoesUpToWebDavAndComesBackIntoAFreshFolder() throws Exception {
        startWebDav();
        WebDavStorage storage = new WebDavStorage();
        // startWebDav must run first: it sets the draw.webdav.url property, and the custom entry
        // points at that address.
        storage.setWebDavInfo(WebDavStorage.Presets.getCustom());
        // "u" and "p" match the --user and --pass given to rclone in startWebDav.
        storage.login("u", "p");
        upAndDown(storage);
    }

    @Test
    public void noteGoesUpToHuaweiDriveAndComesBackIntoAFreshFolder() throws Exception {
        // signIn yields the sign-in result intent; the union id and access token parsed from it
        // are all the drive storage needs before login.
        AuthHuaweiId account = HuaweiIdAuthManager.parseAuthResultFromIntent(HuaweiAccounts.signIn("union-sync")).getResult();
        HuaweiDriveStorage drive = new HuaweiDriveStorage();
        drive.setUnionId(account.getUnionId());
        drive.setAccessToken(account.getAccessToken());
        // login returns 0 here; any other code fails the test before a sync is tried.
        assertEquals(0, drive.login(activity));
        upAndDown(drive);
    }

    private void upAndDown(NetStorage storage) throws Exception {
        stroke(100, 100, 200, 150, 300, 200);
        assertTrue(pm.saveNote());
        PanelManager.setNetSyncManager(storage, activity);
        // Auto mode; any conflict the note meets is settled by handle.
        assertTrue(pm.syncNote(handle, notePath, NoteCloudSync.SyncMode.auto));
        // removeNoteDir turns the local note path into its path inside the cloud store, where
        // exists2 looks it up.
        assertTrue(storage.exists2(PanelManager.removeNoteDir(notePath)));

        // the bookshelf's sync of all notes writes the cloud's list of notes
        assertTrue(pm.syncAllNotes(storage, handle, true));
        // the first full sync uploads in the background and writes the flag file last: the next
        // sync downloads only once the flag is in the cloud
        for (int i = 0; i < 300 && !storage.exists2(PanelManager.removeNoteDir(NoteCloudSync.flagFilePath)); i++) {
            // Polls every 100 ms at most 300 times, about 30 seconds. If the flag never appears,
            // the loop just ends and the test goes on.
            Thread.sleep(100);
        }

        // a fresh notes folder: the bookshelf's sync lists the note, opening it brings it down
        File notes = new File(PanelManager.NOTE_FILE_DIR);
        // Deletes the folder and recreates it empty, so the note found afterwards can only have
        // come down from the cloud.
        delete(notes);
        notes.mkdirs();
        assertFalse(new File(notePath).exists());
        // This second full sync is the one that downloads the note listed in the cloud.
        assertTrue(pm.syncAllNotes(storage, handle, true));
        assertTrue(new File(notePath).exists());
        assertTrue(pm.restoreNote(notePath));
        idle();
        // The single pen stroke drawn at the start of upAndDown.
        assertEquals(1, materials().size());
    }

    /**
     * Deletes depth first, because a directory is only removed once it is empty. listFiles returns
     * null for a plain file, so the recursion stops there. Failed deletions are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** rclone serving a temp folder on a free loopback port; the custom-server entry points at it. */
    private void startWebDav() throws Exception {
        File served = Files.createTempDirectory("webdav").toFile();
        int port;
        // Binding port 0 on loopback lets the system pick a free port. The socket is closed at
        // once so rclone can bind the same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // rclone's stderr is merged into stdout, and both go to a log beside the served temp
        // folder, named after the port.
        rclone = new ProcessBuilder("rclone", "serve", "webdav", "--addr", "127.0.0.1:" + port,
                "--user", "u", "--pass", "p", served.getPath())
                .redirectErrorStream(true).redirectOutput(new File(served.getParentFile(), "rclone-" + port + ".log")).start();
        // Tries to connect every 50 ms. The first connection that succeeds means rclone is
        // listening. It gives up at once if the process has died, or after 30 seconds.
        for (long deadline = System.currentTimeMillis() + 30_000; ; Thread.sleep(50)) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException notYet) {
                if (!rclone.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new AssertionError("rclone did not start");
                }
            }
        }
        // The address is published only after the server has answered a connection.
        System.setProperty("draw.webdav.url", "http://127.0.0.1:" + port);
    }
}
