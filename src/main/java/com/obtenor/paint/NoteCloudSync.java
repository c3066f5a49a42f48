/*
 * Keeps the local note directory and a cloud store in step through NetStorage. It uploads,
 * downloads, moves and deletes notes, their resource directories, their page USN files and a
 * shared notes.list index. Public entry points such as addNote, deleteNote, moveNote and uploadDir
 * start a background thread that tries the cloud at once; when offline or failing, the worker
 * appends a NoteActionRecord that syncAll replays later. syncNote and syncAll decide, per note or
 * for the whole tree, which side wins by comparing each note's USN and last-sync USN, and hand the
 * transfers to uploadNoteWithResources and downloadNote. Three AtomicBoolean flags and
 * lastSyncTime are shared by calls on one instance, and setNoteManager must be called before any
 * method that reads the context or note info.
 */
package com.obtenor.paint;

import android.content.Context;

import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.NoteWareInfoStore;
import com.obtenor.paint.gson.FileList;
import com.obtenor.paint.gson.NoteActionRecord;
import com.obtenor.paint.gson.NoteActionRecorder;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteWareFileInfo;
import com.obtenor.paint.gson.NoteWareInfo;
import com.obtenor.paint.gson.PageFileInfo;
import com.obtenor.paint.gson.PageFileInfoList;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import app.cloud.NetItem;
import app.cloud.NetStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance holds the guard flags and the last sync time; the list-file and action-record
 * helpers are static and need no instance.
 */
public class NoteCloudSync {
    /**
     * Supplies the context, note info reads and writes, and note copies; it stays null until
     * setNoteManager is called, and every worker that checks connectivity dereferences it.
     */
    private PanelManager noteManager;
    /**
     * Local copy of the shared index of notes and directories; with the note directory stripped,
     * the same name is the remote path of the shared list, so both sides use one path.
     */
    public static final String noteListPath = PanelManager.NOTE_FILE_DIR + "/notes.list";
    /**
     * Marker written and uploaded when uploadAllNotes finishes; syncAll skips the bulk background
     * upload when it finds this file in the cloud.
     */
    public static final String flagFilePath = PanelManager.NOTE_FILE_DIR + "/note.flag";

    /**
     * Set from Utils.currentTime when syncNote and syncAll start, not when they end, and read back
     * by getLastSyncTime.
     */
    private long lastSyncTime = 0;

    public void setNoteManager(PanelManager manager) {
        noteManager = manager;
    }

    /**
     * Set for the whole of syncNote and syncAll; both refuse to start while it is set, and
     * isSyncing reports it.
     */
    AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Stops a second uploadAllNotes run from starting while one is still in its loop.
     */
    AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * Lets only one checkNoteUpdate run at a time.
     */
    AtomicBoolean checking = new AtomicBoolean(false);

    /**
     * Maps each cloud listing entry to a list item, keeping its path and folder flag as given; an
     * empty listing gives an empty list.
     */
    public static List<FileList.NoteItem> toNoteItems(List<NetItem> nlist) {
        List<FileList.NoteItem> itemList = new ArrayList<>();
        for (NetItem netItem: nlist) {
            FileList.NoteItem item = new FileList.NoteItem();
            item.path = netItem.getPath();
            item.isDir = netItem.isFolder();
            itemList.add(item);
        }
        return itemList;
    }

    /**
     * Compares the file's note-dir-relative path with item.getPath(), while hasCloudItem below
     * reads item.path directly; both stop at the first exact match and do not normalize the item
     * side.
     */
    private boolean containsNoteItem(List<FileList.NoteItem> itemList, File file) {
        boolean contains = false;
        String path = PanelManager.removeNoteDir(file.getAbsolutePath());
        for (FileList.NoteItem item: itemList) {
            if (item.getPath().equals(path)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Static form of the same test over a FileList; syncAll first runs normalizeItemPaths on the
     * list so that stored paths written in another form still match.
     */
    public static boolean hasCloudItem(FileList itemList, File file) {
        boolean contains = false;
        String path = PanelManager.removeNoteDir(file.getAbsolutePath());
        for (FileList.NoteItem item: itemList.files) {
            if (item.path.equals(path)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Read-modify-write of the shared notes.list: it downloads the list to a temp file, appends
     * the item if its normalized path is absent, writes the list back into the same temp file and
     * uploads it. It returns true when nothing needs changing, which includes an empty or
     * unparsable list. It returns false when the download fails, the upload fails or any step
     * throws. The temp file is removed in every case.
     */
    public boolean addItem(NetStorage netSyncManager, String itemPath, boolean dir) {
        boolean result = false;
        // The temp name carries the current time, so calls made at different times use different
        // files.
        final String localTempFilePath = PanelManager.TEMP_DIR + "/list" + Utils.currentTime();
        File localTemp = new File(localTempFilePath);
        try {
            String path = PanelManager.removeNoteDir(noteListPath);
            boolean downloaded = downloadRemoteFileWithRetry(netSyncManager, path, localTemp);
            if (downloaded) {
                String content = Utils.readFromFile(localTempFilePath);
                // An empty downloaded list is left as it is and reported as success, so nothing is
                // uploaded over it.
                if (!content.isEmpty()) {
                    Object o = Utils.stringToGson(content, FileList.class);
                    if (o instanceof FileList) {
                        // The item path is normalized the same way entries are normalized when
                        // written, so a caller passing an absolute or unnormalized path still
                        // matches the stored entry.
                        String itemP = normalizePath(itemPath);
                        FileList itemList = (FileList)o;
                        boolean contains = false;
                        for (FileList.NoteItem item: itemList.files) {
                            if (item.path.equals(itemP)) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            FileList.NoteItem item = new FileList.NoteItem();
                            item.isDir = dir;
                            item.path = normalizePath(itemPath);

                            itemList.files.add(item);
                            XLog.dbg("addItem: " + itemPath);
                            // The updated list overwrites the downloaded copy in the temp file,
                            // which then serves as the upload source.
                            Utils.writeToFile(localTemp.getAbsolutePath(), Utils.gsonToString(itemList));
                            // The upload decides the result; if all three attempts fail, the
                            // server list stays as it was and false goes back to the caller.
                            result = uploadFileWithRetry(netSyncManager, path, localTemp);
                        } else {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                } else {
                    result = true;
                }
            }
        } catch (Exception e) {

        } finally {
            if (localTemp.exists())  {
                localTemp.delete();
            }
        }
        return result;
    }

    /**
     * Same download-edit-upload cycle as addItem, removing the first entry whose path equals the
     * normalized item path. An absent entry, an empty list or an unparsable one counts as success
     * without an upload.
     */
    public boolean removeItem(NetStorage netSyncManager, String itemPath) {
        boolean result = false;
        final String localTempFilePath = PanelManager.TEMP_DIR + "/list" + Utils.currentTime();
        File localTemp = new File(localTempFilePath);
        try {
            String path = PanelManager.removeNoteDir(noteListPath);
            boolean downloaded = downloadRemoteFileWithRetry(netSyncManager, path, localTemp);
            if (downloaded) {
                String content = Utils.readFromFile(localTempFilePath);
                if (!content.isEmpty()) {
                    Object o = Utils.stringToGson(content, FileList.class);
                    if (o instanceof FileList) {
                        String itemP = normalizePath(itemPath);
                        FileList itemList = (FileList)o;
                        FileList.NoteItem foundItem = null;
                        for (FileList.NoteItem item: itemList.files) {
                            if (item.path.equals(itemP)) {
                                foundItem = item;
                                break;
                            }
                        }
                        if (foundItem != null) {
                            XLog.dbg("removeItem: " + foundItem.path);
                            itemList.files.remove(foundItem);
                            Utils.writeToFile(localTemp.getAbsolutePath(), Utils.gsonToString(itemList));
                            result = uploadFileWithRetry(netSyncManager, path, localTemp);
                        } else {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                } else {
                    result = true;
                }
            }
        } catch (Exception e) {

        } finally {
            if (localTemp.exists())  {
                localTemp.delete();
            }
        }
        return result;
    }

    /**
     * Replaces the entry for the old path with one for the new path, using a single upload. The
     * loop stops once both paths are found. The old entry is dropped when present, and a new entry
     * is appended only when the new path is missing, with del stored as its directory flag.
     * Example: [a.note] with old a.note and new b.note becomes [b.note]; [a.note, b.note] also
     * becomes [b.note]. Nothing is uploaded when the old entry is absent and the new one is
     * already present.
     */
    public static boolean updateItem(NetStorage netSyncManager, String itemPathOld, String itemPath, boolean del) {
        boolean result = false;
        final String localTempFilePath = PanelManager.TEMP_DIR + "/list" + Utils.currentTime();
        File localTemp = new File(localTempFilePath);
        try {
            String path = PanelManager.removeNoteDir(noteListPath);
            boolean downloaded = downloadRemoteFileWithRetry(netSyncManager, path, localTemp);
            if (downloaded) {
                String content = Utils.readFromFile(localTempFilePath);
                if (!content.isEmpty()) {
                    Object o = Utils.stringToGson(content, FileList.class);
                    if (o instanceof FileList) {
                        String itemPOld = normalizePath(itemPathOld);
                        String itemP = normalizePath(itemPath);
                        FileList itemList = (FileList)o;
                        FileList.NoteItem foundItem = null;
                        FileList.NoteItem foundItem2 = null;
                        for (FileList.NoteItem item: itemList.files) {
                            if (item.path.equals(itemPOld)) {
                                foundItem = item;
                                if (foundItem2 != null) {
                                    break;
                                }
                            }
                            if (item.path.equals(itemP)) {
                                foundItem2 = item;
                                if (foundItem != null) {
                                    break;
                                }
                            }
                        }
                        boolean needUpdate = false;
                        if (foundItem != null) {
                            itemList.files.remove(foundItem);
                            needUpdate = true;
                        }
                        if (foundItem2 == null) {
                            FileList.NoteItem item2 = new FileList.NoteItem();
                            item2.isDir = del;
                            item2.path = normalizePath(itemPath);
                            itemList.files.add(item2);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            Utils.writeToFile(localTemp.getAbsolutePath(), Utils.gsonToString(itemList));
                            result = uploadFileWithRetry(netSyncManager, path, localTemp);
                        } else {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                } else {
                    result = true;
                }
            }
        } catch (Exception e) {

        } finally {
            if (localTemp.exists())  {
                localTemp.delete();
            }
        }
        return result;
    }

    /**
     * Rewrites every entry that equals the old path or lies under it, keeping the rest of each
     * path. Example: old "x" and new "y" turn "x" into "y" and "x/n.note" into "y/n.note".
     * "xz/n.note" is left alone because the prefix test requires a "/" after the old path. The
     * list is uploaded only when at least one entry changed.
     */
    public static boolean renameItems(NetStorage netSyncManager, String itemPathOld, String itemPath) {
        boolean result = false;
        final String localTempFilePath = PanelManager.TEMP_DIR + "/list" + Utils.currentTime();
        File localTemp = new File(localTempFilePath);
        try {
            String path = PanelManager.removeNoteDir(noteListPath);
            boolean downloaded = downloadRemoteFileWithRetry(netSyncManager, path, localTemp);
            if (downloaded) {
                String content = Utils.readFromFile(localTempFilePath);
                boolean needUpdate = false;
                if (!content.isEmpty()) {
                    Object o = Utils.stringToGson(content, FileList.class);
                    if (o instanceof FileList) {
                        String itemPOld = normalizePath(itemPathOld);
                        String itemP = normalizePath(itemPath);
                        FileList itemList = (FileList)o;
                        for (FileList.NoteItem item: itemList.files) {
                            if (item.path.equals(itemPOld) || item.path.startsWith(itemPOld + "/")) {
                                // substring from the old path's length keeps the suffix starting
                                // at its separator, so the new prefix is joined without doubling
                                // or losing the "/".
                                item.path = itemP + item.path.substring(itemPOld.length());
                                needUpdate = true;
                            }
                        }
                        if (needUpdate) {
                            Utils.writeToFile(localTemp.getAbsolutePath(), Utils.gsonToString(itemList));
                            result = uploadFileWithRetry(netSyncManager, path, localTemp);
                        } else {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                } else {
                    result = true;
                }
            }
        } catch (Exception e) {

        } finally {
            if (localTemp.exists())  {
                localTemp.delete();
            }
        }
        return result;
    }

    /**
     * Runs on a worker thread. With a cloud connection it uploads the note and its resources and,
     * if that works, adds the note to the shared list. If either step fails, or there is no
     * connection, an ADD record is queued for syncAll and the local note is marked unsynced.
     */
    private void uploadNoteToNet(String path, Object paramData) throws Exception {
        NetStorage netSyncManager = PanelManager.getNetSyncManager();
        boolean synced = false;
        if (netSyncManager != null && netSyncManager.isConnected(noteManager.getContext())) {
            NoteInfo info = syncNoteAuto(netSyncManager, path);
            synced = (info != null);
            XLog.dbg("uploadNoteTonet: " + synced);
            if (synced) {
                synced = addItem(netSyncManager, path, false);
            }
        }
        // Only the path is recorded, so a replay re-sends the whole note with its resources, not
        // just the step that failed.
        if (!synced) {
            NoteActionRecord record = new NoteActionRecord();
            record.action = NoteActionRecord.ADD;
            record.actionNote = path;
            recordAction(record);
            NoteInfo info = noteManager.getNoteInfo(path);
            if (info != null) {
                info.setSynced(false);
                noteManager.updateNoteInfo(info, path);
            }
        }
    }

    /**
     * Returns at once. Paths outside the note directory are ignored; otherwise the upload runs in
     * a new thread, and its outcome shows only through the note's synced flag or a queued record.
     */
    public void addNote(final String path) {
        XLog.dbg("netAddNote: " + path);
        if (!PanelManager.isInNoteDir(path)) {
            return ;
        }
        Utils.runInNewThread(paramData -> {
            uploadNoteToNet(path, paramData);
        });
    }

    /**
     * Creates the directory remotely and, on success, adds its entry to the note ware info store.
     * A missing connection or a failed creation queues an ADD record, which syncAll replays with
     * createDirectory if the local path is still a directory.
     */
    private void createNoteDirRemote(String path, Object param) throws Exception {
        NetStorage netSyncManager = PanelManager.getNetSyncManager();
        boolean synced = false;
        if (netSyncManager != null && netSyncManager.isConnected(noteManager.getContext())) {
            synced = netSyncManager.createDirectory(PanelManager.removeNoteDir(path));
            if (synced) {
                NoteWareInfoStore.addFileEntry(netSyncManager, NoteFileUtils.getNoteWareFileInfo(path));
            }
        }
        if (!synced) {
            NoteActionRecord record = new NoteActionRecord();
            record.action = NoteActionRecord.ADD;
            record.actionNote = path;
            recordAction(record);
        }
    }

    /**
     * Starts the remote creation on a new thread and returns immediately.
     */
    public void createNoteDir(String path) {
        Utils.runInNewThread(paramData -> {
            createNoteDirRemote(path, paramData);
        });
    }

    /**
     * Without a connection the result stays false and a DELETE record is queued. With a
     * connection, a record is queued only when deleteNoteFromCloud reports failure.
     */
    private void deleteNoteActionRemote(String path, Object paramData) throws Exception {
        NetStorage netSyncManager = PanelManager.getNetSyncManager();
        boolean synced = false;
        if (netSyncManager != null && netSyncManager.isConnected(noteManager.getContext())) {
            synced = true;
        }
        boolean res = false;
        XLog.dbg("synced: " + synced);
        if (synced) {
            res = deleteNoteFromCloud(netSyncManager, path);
        } else {
            res = synced;
        }
        if (!res) {
            NoteActionRecord record = new NoteActionRecord();
            record.action = NoteActionRecord.DELETE;
            record.actionNote = path;
            recordAction(record);
        }
    }

    /**
     * Deletes the note file and then its resource directory from the cloud, each only if it exists
     * there, and finally drops the entry from the shared list. A failed delete returns false
     * before the list is touched, so the note stays listed and the queued DELETE can run again. A
     * note already gone from the cloud still has its list entry removed.
     */
    public boolean deleteNoteFromCloud(NetStorage netSyncManager, String path) {
        String rPath = PanelManager.removeNoteDir(path);
        String rPath2 = PanelManager.removeNoteDir(NoteInfo.getResDir(path));
        XLog.dbg("delete rPath: " + rPath + ", " + rPath2);
        if (netSyncManager.exists2(rPath) && !deleteRemoteFileWithRetry(netSyncManager, rPath)) {
            XLog.error("net delete note file error");
            return false;
        }
        if (netSyncManager.exists2(rPath2) && !deleteRemoteFileWithRetry(netSyncManager, rPath2)) {
            return false;
        }
        return removeItem(netSyncManager, path);
    }

    /**
     * Returns immediately; the delete and any queued record happen on a new thread.
     */
    public void deleteNote(final String path) {
        if (!PanelManager.inNoteDir(path)) {
            return ;
        }
        XLog.dbg("netDelte: " + path);
        Utils.runInNewThread(paramData -> {
            deleteNoteActionRemote(path, paramData);
        });
    }

    /**
     * Moves a whole directory in the cloud and then rewrites the list entries under it; the list
     * rewrite runs only after a successful move. When the move cannot be made, a MOVE record is
     * queued and every non-empty note file now under the target is marked unsynced.
     */
    private void moveDirRemote(NetStorage netSyncManager, String path, String targetNote, Object paramData) throws Exception {
        boolean synced = false;
        if (netSyncManager != null && netSyncManager.isConnected(noteManager.getContext())) {
            synced = true;
        }
        if (synced) {
            synced = netSyncManager.move(PanelManager.removeNoteDir(path), PanelManager.removeNoteDir(targetNote));
            if (synced) {
                renameItems(netSyncManager, path, targetNote);
            }
        }
        if (!synced) {
            NoteActionRecord record = new NoteActionRecord();
            record.action = NoteActionRecord.MOVE;
            record.actionNote = path;
            record.targetNote = targetNote;
            recordAction(record);

            // Notes are read from the target path, so the local move must already be done when
            // this runs.
            File tFile = new File(targetNote);
            List<File> fileList = NoteFileUtils.listNoteFiles(tFile);
            for (File f: fileList) {
                if (f.exists() && f.length() > 0 && PanelManager.isNoteFile(f)) {
                    NoteInfo info = NoteFileUtils.getNoteInfo(f.getAbsolutePath());
                    info.setSynced(false);
                    NoteFileUtils.updateNoteInfo(info, f.getAbsolutePath(), noteManager);
                }
            }
        }
    }

    /**
     * The NetStorage is fetched on the calling thread and passed in, while the other workers fetch
     * it on their own thread.
     */
    public void moveDir(final String path, final String targetDir) {
        if (!PanelManager.isInNoteDir(path)) {
            return ;
        }
        XLog.dbg("netMoveDir: " + path + " -> " + targetDir);
        NetStorage netSyncManager = PanelManager.getNetSyncManager();
        Utils.runInNewThread(paramData -> {
            moveDirRemote(netSyncManager, path, targetDir, paramData);
        });
    }

    /**
     * Moves the note file and then its resource directory; the list entry is replaced only when
     * both moves succeed. If either move fails, or there is no connection, a MOVE record is queued
     * and the note at its new path is marked unsynced. When only the second move fails, the cloud
     * keeps the note file at the new path and the resources at the old one.
     */
    private void moveNoteRemote(String path, String targetNote, Object parmaData) throws Exception {
        NetStorage netSyncManager = PanelManager.getNetSyncManager();
        boolean synced = false;
        if (netSyncManager != null && netSyncManager.isConnected(noteManager.getContext())) {
            synced = true;
        }
        boolean res = false;
        if (synced) {
            XLog.dbg("netMoveNote# " + path + " -> " + targetNote);
            res = netSyncManager.move(PanelManager.removeNoteDir(path), PanelManager.removeNoteDir(targetNote));
            XLog.dbg("move result: " + res);
            if (res) {
                String resDir1 = NoteInfo.getResDir(path);
                String resDir2 = NoteInfo.getResDir(targetNote);
                XLog.dbg("netMoveNote@ " + resDir1 + " -> " + resDir2);
                res = netSyncManager.move(PanelManager.removeNoteDir(resDir1), PanelManager.removeNoteDir(resDir2));
            }
            if (res) {
                updateItem(netSyncManager, path, targetNote, false);
            }
        } else {
            res = synced;
        }
        if (!res) {
            NoteActionRecord record = new NoteActionRecord();
            record.action = NoteActionRecord.MOVE;
            record.actionNote = path;
            record.targetNote = targetNote;
            recordAction(record);
            NoteInfo info = noteManager.getNoteInfo(targetNote);
            if (info != null) {
                info.setSynced(false);
                noteManager.updateNoteInfo(info, targetNote);
            }
        }
    }

    /**
     * Paths outside the note directory are ignored; the move runs on a new thread.
     */
    public void moveNote(String path, final String targetNote) {
        XLog.dbg("netMoveNote: " + targetNote);
        if (!PanelManager.isInNoteDir(path)) {
            return ;
        }
        Utils.runInNewThread(paramData -> {
            moveNoteRemote(path, targetNote, paramData);
        });
    }

    /**
     * Runs synchronously on the caller's thread and does network work. It downloads the shared
     * note ware info and checks whether the note's relative path is listed. It then either uploads
     * the note normally or, for a note with a negative last-sync USN, keeps the cloud copy under a
     * new name before uploading the local file. The ware info is written back only when an entry
     * was added to it.
     */
    public void syncNoteWare(String path) {
        if (!PanelManager.isInNoteDir(path)) {
            return ;
        }
        NetStorage netSyncManager = PanelManager.getNetSyncManager();
        if (netSyncManager != null && netSyncManager.isConnected(noteManager.getContext())) {
            String tempFilePath = PanelManager.getNetSyncTempFilePath();
            String rPath = PanelManager.removeNoteDir(path);
            File noteFile = new File(path);
            File tempFile = new File(tempFilePath);
            tempFile.getParentFile().mkdirs();
            NoteInfo info = NoteFileUtils.getNoteInfo(path);
            if (info == null) {
                return ;
            }
            // A temp file left from an earlier call is removed before the download writes into it;
            // errors while recreating it are ignored.
            tempFile.delete();
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
            }
            NoteWareInfo wareInfo = null;
            boolean downloaded = downloadRemoteFile(netSyncManager, PanelManager.getNoteWareInfoFileRelativePath(), tempFilePath);
            boolean listed = false;
            if (downloaded) {
                wareInfo = NoteFileUtils.getNoteWareInfoFromFile(tempFilePath);
                if (wareInfo != null) {
                    for (NoteWareFileInfo entry: wareInfo.files) {
                        if (entry.path.equals(rPath)) {
                            listed = true;
                            break;
                        }
                    }
                }
            }
            NoteWareFileInfo fileInfo = NoteFileUtils.getNoteWareFileInfo(path);
            boolean needUpload = true;
            // A last-sync USN of zero or more sends the note through the normal upload; a negative
            // one takes the copy-and-replace path below.
            if (info.getLastSyncUSN() >= 0) {
                syncNoteAuto(netSyncManager, path);
                needUpload = false;
                if (!listed && wareInfo != null) {
                    wareInfo.files.add(fileInfo);
                    needUpload = true;
                }
            } else {
                // keep the cloud copy under a new name, then upload the local note in its place
                String copyPath = noteFile.getParent() + "/" + NoteFileUtils.generateNoteFileName();
                downloadNote(netSyncManager, rPath, copyPath, SyncMode.download);
                netSyncManager.move(rPath, PanelManager.removeNoteDir(copyPath));
                netSyncManager.upload(rPath, noteFile);
                NoteWareFileInfo copyInfo = NoteFileUtils.getNoteWareFileInfo(copyPath);
                if (wareInfo != null) {
                    wareInfo.files.add(copyInfo);
                }
                NoteWareInfo localWareInfo = NoteFileUtils.getLocalNoteWareInfo();
                localWareInfo.files.add(copyInfo);
                NoteFileUtils.saveNoteWareInfo(localWareInfo);
            }
            // Save errors are swallowed, so a failed write leaves the cloud ware info without the
            // new entry.
            if (needUpload && wareInfo != null) {
                try {
                    NoteWareInfoStore.saveNoteWareInfo(netSyncManager, wareInfo);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * With a connection, it creates the remote directory and then starts a separate thread for
     * each child: uploadDir for subdirectories and addNote for files. It therefore returns before
     * those uploads finish, and the directory's ware entry is added right away. A path that is not
     * a directory ends the call without a record, while a missing connection queues an ADD record.
     */
    private void uploadDirToNet(String path, Object paramData) throws Exception {
        NetStorage netSyncManager = PanelManager.getNetSyncManager();
        boolean synced = false;
        if (netSyncManager != null && netSyncManager.isConnected(noteManager.getContext())) {
            synced = true;
        }
        if (synced) {
            File file = new File(path);
            if (file.isDirectory()) {
                File[] list = file.listFiles();
                // listFiles gives null on an I/O error, so an empty array makes the loop run zero
                // times.
                if (list == null) {
                    list = new File[0];
                }
                netSyncManager.createDirectory(PanelManager.removeNoteDir(path));
                for (int i = 0; i < list.length; ++i) {
                    File f = list[i];
                    if (f.isDirectory()) {
                        uploadDir(f.getAbsolutePath());
                    } else {
                        addNote(f.getAbsolutePath());
                    }
                }
                NoteWareFileInfo info = NoteFileUtils.getNoteWareFileInfo(path);
                NoteWareInfoStore.addFileEntry(netSyncManager, info);
            } else {
                return ;
            }
        }
        if (!synced) {
            NoteActionRecord record = new NoteActionRecord();
            record.action = NoteActionRecord.ADD;
            record.actionNote = path;
            recordAction(record);
        }
    }

    /**
     * Creates the remote directory for file and uploads its tree depth first, trying each file up
     * to three times. It stops at the first file that still fails, which makes the call return
     * false. A path that does not exist returns true without any transfer. Each directory is
     * created remotely before its contents, so files are uploaded into an existing parent.
     */
    private boolean uploadDirRecursive(NetStorage storage, File file) {
        boolean upload = true;
        XLog.dbg("uploadDir: " + file.getAbsolutePath() + ", " + file.exists());
        if (file.exists()) {
            File[] list = file.listFiles();
            storage.createDirectory(PanelManager.removeNoteDir(file.getAbsolutePath()));
            for (File f: list) {
                if (f.isDirectory()) {
                    storage.createDirectory(PanelManager.removeNoteDir(f.getAbsolutePath()));
                    upload = uploadDirRecursive(storage, f);
                    if (!upload) {
                        break;
                    }
                } else if (f.isFile()) {
                    String fp = f.getAbsolutePath();
                    String rp = PanelManager.removeNoteDir(fp);
                    upload = storage.upload(rp, f);
                    if (!upload) {
                        upload = storage.upload(rp, f);
                    }
                    if (!upload) {
                        upload = storage.upload(rp, f);
                    }
                    if (!upload) {
                        break;
                    }
                }
            }
        }
        return upload;
    }

    /**
     * Ignored for paths outside the note directory; the recursive upload starts on a new thread.
     */
    public void uploadDir(final String path) {
        if (!PanelManager.isInNoteDir(path)) {
            return ;
        }
        XLog.dbg("nteUploadDir: " + path);
        Utils.runInNewThread(paramData -> {
            uploadDirToNet(path, paramData);
        });
    }

    /**
     * Syncs one note in either direction. If one side is missing or its note info is unreadable,
     * the other side is taken directly; otherwise the USN rule for the mode chooses between
     * upload, download and keeping both. The return value says whether the chosen transfer
     * succeeded. On every path past the guards, the finally block deletes the temp copy, reports
     * the end to the handle and listeners, and clears the syncing flag.
     */
    public boolean syncNote(NetStorage netSyncManager, PanelManager.SyncNoteConflictHandle handle, String path, SyncMode mode) {
        if (!PanelManager.isInNoteDir(path)) {
            return false;
        }
        // A second call while a sync runs returns false at once, without reporting a start or an
        // end.
        if (syncing.get()) {
            XLog.error("synchronizing");
            return false;
        }
        // Holds the downloaded cloud copy, so its note info can be read without touching the local
        // note.
        final String localTempFilePath = PanelManager.TEMP_DIR + "/cloud" + Utils.currentTime();
        boolean syncResult = true;
        try {
            syncing.set(true);
            // Recorded before any network check, so it marks the last attempt, successful or not.
            lastSyncTime = Utils.currentTime();
            if (handle != null) {
                handle.onSyncStart();
            }
            PanelManager.dispatchCloudSyncStart();
            Context context = noteManager.getContext();
            if (Utils.isNetworkConnected(context) && netSyncManager.isConnected(context)) {
                String rPath = PanelManager.removeNoteDir(path);
                boolean cloudHasNote = netSyncManager.exists2(rPath);
                File localFile = new File(path);
                // The cloud lacks the note: upload it if it exists locally; otherwise there is
                // nothing to sync and false is returned.
                if (!cloudHasNote) {
                    if (localFile.exists()) {
                        NoteInfo info = syncNoteAuto(netSyncManager, path);
                        boolean upload = (info != null);
                        syncResult = upload;
                        return upload;
                    } else {
                        syncResult = false;
                        return false;
                    }
                } else {
                    // The local file is missing: the cloud copy is downloaded in its place.
                    if (!localFile.exists()) {
                        boolean result = downloadNote(netSyncManager, rPath, path, SyncMode.download);
                        syncResult = result;
                        return result;
                    }

                    boolean downloaded = downloadRemoteFileWithRetry(netSyncManager, rPath, new File(localTempFilePath));
                    if (downloaded) {
                        NoteInfo tNoteInfo = NoteFileUtils.getNoteInfo(localTempFilePath);
                        // An unreadable cloud copy is overwritten by the local note.
                        if (tNoteInfo == null) {
                            NoteInfo info = syncNoteAuto(netSyncManager, path);
                            boolean upload = (info != null);
                            syncResult = upload;
                            return upload;
                        }
                        long cloudLastUSN = tNoteInfo.getLastSyncUSN();
                        long cloudUsn = tNoteInfo.getUsn();

                        NoteInfo localNoteInfo = NoteFileUtils.getNoteInfo(path);
                        // An unreadable local note is replaced by the cloud copy.
                        if (localNoteInfo == null) {
                            boolean downloaded2 = downloadNote(netSyncManager, PanelManager.removeNoteDir(path), path, SyncMode.download);
                            syncResult = downloaded2;
                            return downloaded2;
                        }
                        long localLastUSN = localNoteInfo.getLastSyncUSN();
                        long localUsn = localNoteInfo.getUsn();

                        XLog.dbg("local: %d, %d, server: %d, %d. " + mode, localLastUSN, localUsn, cloudLastUSN, cloudUsn);
                        boolean hasConflict = false;
                        boolean usnOk = true;

                        // Only auto compares USNs. The other modes leave hasConflict false: upload
                        // uploads the local note, download fetches the cloud one. In auto, equal
                        // USNs upload.
                        switch (mode) {
                            case auto:
                                if (localUsn == cloudUsn) {
                                    XLog.dbg("localUsn == cloudUsn");
                                }
                                // Example in auto mode: local USN 10, last-sync 5 and cloud USN 8
                                // give 10 > 8 and |5 - 8| = 3 > 2, which is a conflict. With
                                // last-sync 7 instead, |7 - 8| = 1, so the local note is simply
                                // uploaded.
                                hasConflict = localUsn > cloudUsn && Math.abs(localLastUSN - cloudUsn) > 2;
                                // When the cloud is ahead, a conflict needs the local note to have
                                // moved more than 2 since its last sync and the two last-sync
                                // values to differ. Example: local 5/2 against cloud 9/7 gives |5
                                // - 2| = 3 and 2 ≠ 7. The conflict is cleared when neither side
                                // changed since its own last sync. Without a conflict, the cloud
                                // copy is downloaded.
                                if (localUsn < cloudUsn) {
                                    if (Math.abs(localUsn - localLastUSN) > 2 && localLastUSN != cloudLastUSN) {
                                        hasConflict = true;
                                    }
                                    if (localLastUSN == localUsn && cloudUsn == cloudLastUSN) {
                                        hasConflict = false;
                                    }
                                    usnOk = false;
                                }
                                break;
                            case download:
                                usnOk = false;
                                break;
                            default:
                                break;
                        }
                        if (!hasConflict) {
                            XLog.dbg("" + (usnOk ? "upload" : "download") + ": " + path + ", " + localNoteInfo.getName());
                            if (usnOk) {
                                NoteInfo info = syncNoteAuto(netSyncManager, path);
                                boolean upload = (info != null);
                                syncResult = upload;
                                return upload;
                            } else {
                                boolean downloaded2 = downloadNote(netSyncManager, PanelManager.removeNoteDir(path), path, SyncMode.download);
                                syncResult = downloaded2;
                                return downloaded2;
                            }
                        } else {
                            XLog.dbg("hasConflict: " + path + ", " + localNoteInfo.getName());
                            String conflictCopy = noteManager.getContext().getResources().getString(R.string.conflict_hint);
                            try {
                                XLog.dbg(" download: " + tNoteInfo.name);
                                // The new USN sits above both sides; local 10 and cloud 8 give 13.
                                // The local note is copied beside itself with the conflict hint
                                // appended to its name and uploaded first. Then the original is
                                // raised to the same USN and uploaded over the cloud copy.
                                long newUsn = Math.max(localNoteInfo.getUsn(), tNoteInfo.getUsn()) + 3;
                                String destPath = noteManager.copyNotes(path, localFile.getParent());
                                NoteInfo destNoteInfo = NoteFileUtils.getNoteInfo(destPath);
                                if (destNoteInfo != null) {
                                    destNoteInfo.setUsn(newUsn);
                                    destNoteInfo.setLastSyncUSN(newUsn);
                                    destNoteInfo.setName(destNoteInfo.getName() + conflictCopy);
                                    NoteFileUtils.updateNoteInfo(destNoteInfo, destPath, noteManager);

                                    syncNoteAuto(netSyncManager, destPath);

                                    localNoteInfo.setLastSyncUSN(newUsn);
                                    localNoteInfo.setUsn(newUsn);
                                    noteManager.updateNoteInfo(localNoteInfo, path);

                                    syncNoteAuto(netSyncManager, path);
                                    return true;
                                } else {
                                    XLog.error("dest path info null");
                                }
                            } catch (Exception e) {
                                XLog.error("copy net note(both)", e);
                                return true;
                            }
                            return false;
                        }
                    } else {
                        XLog.error("down note file error");
                        syncResult = false;
                        return false;
                    }
                }
            } else {
                syncResult = false;
                return false;
            }
        } finally {
            File file = new File(localTempFilePath);
            if (file.exists()) {
                file.delete();
            }
            if (handle != null) {
                handle.onSyncEnd(syncResult);
            }
            PanelManager.dispatchCloudSyncEnd(syncResult, true);
            syncing.set(false);
        }
    }


    /**
     * Auto-mode upload with no prefetched cloud listing. Returns the updated note info, or null
     * when the path is outside the note directory, the note info is unreadable or a required
     * upload failed.
     */
    public NoteInfo syncNoteAuto(NetStorage netSyncManager, String path) {
        return uploadNoteWithResources(netSyncManager, path, null, SyncMode.auto);
    }

    /**
     * Tries the upload up to three times in a row without a pause and stops at the first success;
     * the last attempt's result is returned.
     */
    private static boolean uploadFileWithRetry(NetStorage netSyncManager, String cloudPath, File localFile) {
        boolean res = netSyncManager.upload(cloudPath, localFile);
        if (!res) {
            res = netSyncManager.upload(cloudPath, localFile);
        }
        if (!res) {
            res = netSyncManager.upload(cloudPath, localFile);
        }
        return res;
    }

    /**
     * Same three-attempt pattern for remote deletes; the path must already be note-dir-relative.
     */
    private boolean deleteRemoteFileWithRetry(NetStorage netSyncManager, String rPath) {
        boolean res = netSyncManager.delete2(rPath);
        if (!res) {
            res = netSyncManager.delete2(rPath);
        }
        if (!res) {
            res = netSyncManager.delete2(rPath);
        }
        return res;
    }

    /**
     * Strips the note directory prefix itself and ignores the delete outcome, always reporting
     * true.
     */
    private boolean deleteRemoteFile(NetStorage netSyncManager, String rPath) {
        netSyncManager.delete2(PanelManager.removeNoteDir(rPath));
        return true;
    }

    /**
     * Mirrors a remote directory into dir. Each entry of the recursive listing is mapped back
     * under the note directory; folders are created and files downloaded with retries. Entries
     * whose canonical local path falls outside the note directory are skipped. Download failures
     * are ignored, and the method returns true even when the remote directory is absent.
     */
    private boolean downloadDir(NetStorage netSyncManager, String rPath, File dir) {
        if (netSyncManager.exists2(rPath)) {
            dir.mkdirs();
            List<NetItem> list = netSyncManager.listRecursive(rPath);
            for (NetItem localPath: list) {
                String absPath = PanelManager.addNoteDir(localPath.getPath());
                File f = new File(absPath);
                if (!isInsideNoteDir(f)) {
                    continue;
                }
                if (localPath.isFolder()) {
                    f.mkdirs();
                } else {
                    File p = f.getParentFile();
                    if (!p.exists()) {
                        p.mkdirs();
                    }
                    downloadRemoteFileWithRetry(netSyncManager, localPath.getPath(), f);
                }
            }
        }
        return true;
    }

    /**
     * Resolves both paths canonically, so ".." segments and links are resolved before the
     * comparison, and accepts only an equal path or one with a separator right after the base.
     * Example: with base /b/notes, /b/notes/../x resolves to /b/x and is rejected; /b/notes2/a
     * fails because the next character is not a separator. An I/O error while resolving rejects
     * the file.
     */
    private static boolean isInsideNoteDir(File file) {
        try {
            String base = new File(PanelManager.NOTE_FILE_DIR).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same three-attempt pattern for downloads; each attempt writes to the same local file.
     */
    private static boolean downloadRemoteFileWithRetry(NetStorage netSyncManager, String resPath, File file) {
        boolean res = netSyncManager.download(resPath, file);
        if (!res) {
            res = netSyncManager.download(resPath, file);
        }
        if (!res) {
            res = netSyncManager.download(resPath, file);
        }
        return res;
    }

    /**
     * Exact path match over the listing, first match wins; a null path finds nothing.
     */
    private NetItem findCloudEntry(List<NetItem> cloudEntries, String rPath) {
        if (rPath == null) {
            return null;
        }
        NetItem foundEntry = null;
        for (NetItem entry: cloudEntries) {
            if (rPath.equals(entry.getPath())) {
                foundEntry = entry;
                break;
            }
        }
        return foundEntry;
    }

    /**
     * Linear search by page id; a null id or list finds nothing.
     */
    private PageFileInfo findPageInfo(List<PageFileInfo> list, String pageId) {
        if (pageId == null || list == null) {
            return null;
        }
        for (PageFileInfo info: list) {
            if (pageId.equals(info.id)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Uploads one note with its resource directory and registers it in the shared list. First the
     * USNs are aligned: when last-sync is ahead of the USN, the USN is raised by one, and
     * last-sync is then set equal to it. Examples: last-sync 7 and USN 5 become 6 and 6; last-sync
     * 3 and USN 5 become 5 and 5. The info is written locally before any transfer, so it already
     * reads as synced even if the upload fails and null is returned. netItems is an optional
     * prefetched listing handed to existsIn.
     */
    public NoteInfo uploadNoteWithResources(NetStorage netSyncManager, String path, List<NetItem> netItems, SyncMode mode) {
        if (!PanelManager.isInNoteDir(path)) {
            return null;
        }
        NoteInfo info = NoteFileUtils.getNoteInfo(path);
        if (info != null) {
            long lastSyncUSN = info.getLastSyncUSN();
            long usn = info.getUsn();
            if (lastSyncUSN > usn) {
                usn += 1;
                info.setUsn(usn);
            }
            lastSyncUSN = usn;
            info.setLastSyncUSN(lastSyncUSN);
            info.setNetDirty(false);
            noteManager.updateNoteInfo(info, path);
            XLog.dbg("upload note to net: " + path);
            XLog.dbg("lastUSN=%d, USN=%d, result=true", info.getLastSyncUSN(), info.getUsn());
            info.setSynced(true);
            noteManager.updateNoteInfo(info, path);
            File imgDir;

            String resWithDir = info.getResWithDir();
            String resRelativeDir = PanelManager.removeNoteDir(resWithDir);
            XLog.dbg("resRelativeDir: " + resRelativeDir);

            String usnPath = NoteFileUtils.getPageUsnPath(resWithDir);
            File usnPathFile = new File(usnPath);
            XLog.dbg("usnPath: " + usnPath);

            // With no resource directory in the cloud, the whole local one is uploaded, and a
            // failure aborts with null. Otherwise only the differences are sent, page by page.
            if (!netSyncManager.existsIn(resRelativeDir, netItems)) {
                XLog.dbg("has no res");
                if (!uploadDirRecursive(netSyncManager, new File(resWithDir))) {
                    return null;
                }
            } else {
                XLog.dbg("has res");
                // A document note's PDF is uploaded only when it exists locally and is not yet in
                // the cloud; a failed upload aborts with null.
                if (noteManager.isDocumentNote(info)) {
                    //upload pdf file
                    String pdfPath = info.getPdfPath();
                    File pdfFile = new File(pdfPath);
                    if (pdfFile.exists() && !netSyncManager.existsIn(PanelManager.removeNoteDir(pdfPath), netItems)
                            && !uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(pdfPath), pdfFile)) {
                        return null;
                    }
                }
                if (usnPathFile.exists()) {
                    PageFileInfoList pageFileInfoList = NoteFileUtils.parsePageFileInfo(usnPath);
                    XLog.dbg("pageFileInfoList: " + pageFileInfoList);
                    if (pageFileInfoList != null) {
                        List<PageFileInfo> infos = pageFileInfoList.infos;
                        XLog.dbg("infos: " + infos.size());

                        String tempPath2 = PanelManager.TEMP_DIR + "/page" + Utils.currentTime();
                        File file2 = new File(tempPath2);
                        // The cloud page USN file is fetched for comparison. A failed download is
                        // only logged, and the parse below then decides whether any cloud pages
                        // are known.
                        boolean downloaded = downloadRemoteFileWithRetry(netSyncManager, PanelManager.removeNoteDir(usnPath), file2);

                        if (!downloaded) {
                            XLog.error("down usn file failure");
                        }
                        PageFileInfoList pageFileInfoList2 = NoteFileUtils.parsePageFileInfo(tempPath2);
                        if (pageFileInfoList2 == null) {
                            XLog.error("server PageFileInfoList error");
                        }

                        // The cloud listing of the resource directory is taken once, so each image
                        // lookup is a list search.
                        int i = 0;
                        List<NetItem> cloudEntries = netSyncManager.listRecursive(PanelManager.removeNoteDir(resWithDir));
                        while (i < infos.size()) {
                            PageFileInfo infoFile = infos.get(i++);
                            PageFileInfo infoFile2 = null;

                            if (pageFileInfoList2 != null) {
                                infoFile2 = findPageInfo(pageFileInfoList2.infos, infoFile.id);
                            }
                            // A page missing from the cloud list is new: its page file and then
                            // its page directory are uploaded.
                            if (infoFile2 == null) {
                                String infoFilePath = resWithDir + "/" + infoFile.id + NotePage.fileExtension;
                                uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(infoFilePath), new File(infoFilePath));
                                String localPageDir = resWithDir + "/" + infoFile.id;
                                uploadDirRecursive(netSyncManager, new File(localPageDir));
                            } else {
                                // Removing each match means that, after the loop, only pages that
                                // exist in the cloud but no longer locally are left.
                                pageFileInfoList2.infos.remove(infoFile2);
                                // Only a changed page USN sends the page file, a changed custom
                                // background and any images the cloud listing lacks; equal USNs
                                // send nothing for the page.
                                if (infoFile2.usn != infoFile.usn) {
                                    String infoFilePath = resWithDir + "/" + infoFile.id + NotePage.fileExtension;
                                    uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(infoFilePath), new File(infoFilePath));

                                    if (!infoFile.customPage.isEmpty()) {
                                        XLog.dbg("local customPage: " + infoFile.customPage);
                                        XLog.dbg("cloud customPage: " + infoFile2.customPage);
                                        if (!infoFile2.customPage.equals(infoFile.customPage)) {
                                            String customPath = resWithDir + "/" + infoFile.id + "/" + NotePage.customBackgroundFileName;
                                            File customFile = new File(customPath);
                                            uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(customFile.getAbsolutePath()), customFile);
                                        }
                                    }

                                    String imageDirPath = resWithDir + "/" + infoFile.id + "/image";
                                    imgDir = new File(imageDirPath);
                                    if (imgDir.exists()) {
                                        File[] imgFiles = imgDir.listFiles();
                                        for (File imgFile: imgFiles) {
                                            String rPath3 = PanelManager.removeNoteDir(imgFile.getAbsolutePath());
                                            NetItem cloudEntry = findCloudEntry(cloudEntries, rPath3);
                                            if (cloudEntry == null) {
                                                uploadFileWithRetry(netSyncManager, rPath3, imgFile);
                                            }
                                            cloudEntries.remove(cloudEntry);
                                        }
                                        for (NetItem ci: cloudEntries) {
                                            if (!ci.isFolder() && ci.getPath().equals(".png")) {
                                                deleteRemoteFileWithRetry(netSyncManager, ci.getPath());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Cloud-only pages left in the list are deleted remotely, page file and
                        // page directory.
                        if (pageFileInfoList2 != null) {
                            for (PageFileInfo file3: pageFileInfoList2.infos) {
                                String infoFilePath = resWithDir + "/" + file3.id + NotePage.fileExtension;
                                String localPageDir = resWithDir + "/"  + file3.id;
                                deleteRemoteFileWithRetry(netSyncManager, infoFilePath);
                                deleteRemoteFile(netSyncManager, localPageDir);
                            }
                        }
                        if (file2.exists()) {
                            file2.delete();
                        }
                    }
                }
            }
            XLog.dbg("update usn file");
            // The page USN file goes after the pages and the note file goes last; of these two
            // uploads, only the note upload can fail the call.
            if (usnPathFile.exists()) {
                uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(usnPath), usnPathFile);
            }
            if (!uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(path), new File(path))) {
                return null;
            }
            // Up to five rounds. In each, if the shared list exists and can be downloaded, this
            // note is appended when absent, the list is uploaded, and the loop stops. A round in
            // which the list is missing or the download fails simply tries again. Errors inside
            // are logged and do not change the result.
            int wait = 5;
            while (wait-- > 0) {
                boolean netFileListExist =  netSyncManager.exists2(PanelManager.removeNoteDir(noteListPath));
                if (netFileListExist) {
                    final String localTempFilePath = PanelManager.TEMP_DIR + "/list" + Utils.currentTime();
                    File localTemp = new File(localTempFilePath);
                    if (netFileListExist) {
                        boolean downloaded = downloadRemoteFileWithRetry(netSyncManager, PanelManager.removeNoteDir(noteListPath), localTemp);
                        if (downloaded) {
                            try {
                                String content = Utils.readFromFile(localTempFilePath);
                                if (!content.isEmpty()) {
                                    Object o = Utils.stringToGson(content, FileList.class);
                                    if (o instanceof FileList) {
                                        FileList itemList = (FileList)o;
                                        if (!containsNoteItem(itemList.files, new File(path))) {
                                            FileList.NoteItem item = new FileList.NoteItem();
                                            item.isDir = false;
                                            item.path = normalizePath(path);
                                            itemList.files.add(item);
                                            Utils.writeToFile(localTemp.getAbsolutePath(), Utils.gsonToString(itemList));
                                            uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(noteListPath), localTemp);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                XLog.error("read cloud note items error", e);
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            XLog.error("upload null note");
        }
        return info;
    }

    /**
     * Single download attempt into localPath; returns the storage's result.
     */
    public boolean downloadRemoteFile(NetStorage netSyncManager, String path, String localPath) {
        boolean downloaded = true;
        File localFile = new File(localPath);
        downloaded = netSyncManager.download(path, localFile);
        if (!downloaded) {
            return false;
        }
        return true;
    }

    /**
     * Brings the cloud version of one note into myDest, using myDest's own note info to find the
     * resource paths. A note file whose local info cannot be read returns false, and a path that
     * is not a note file returns true without any transfer. For note files it checks that the
     * resource directory exists in the cloud, reconciles pages through the page USN files, and
     * then swaps in the downloaded note file.
     */
    public boolean downloadNote(NetStorage netSyncManager, String path, String myDest, SyncMode mode) {
        boolean res = false;
        XLog.dbg("download note: " + myDest);
        File myFile = new File(myDest);
        boolean downloaded = true;

        // Two temp names: n1 receives the downloaded note, and n2 holds the current local note
        // during the swap.
        final String tempPath1 = PanelManager.TEMP_DIR + "/n1" + Utils.currentTime();
        final String tempPath2 = PanelManager.TEMP_DIR + "/n2" + Utils.currentTime();
        NoteInfo downInfo = null;
        NoteInfo localInfo = null;
        File tFile = new File(tempPath1);
        File bakFile = new File(tempPath2);
        tFile.getParentFile().mkdirs();

        if (PanelManager.isNoteFile(myFile)) {
            downInfo = noteManager.getNoteInfo(myDest);
            String resPath = downInfo != null ? downInfo.getResWithDir() : null;
            if (resPath != null && !netSyncManager.exists2(PanelManager.removeNoteDir(resPath)) &&
                    !netSyncManager.exists2(PanelManager.removeNoteDir(resPath))) {
                XLog.dbg("cloud is not complete");
                return false;
            }
        }
        if (PanelManager.isNoteFile(myFile)) {
            XLog.dbg(" ##: " + (downInfo != null ? downInfo.getName() : null));
            if (downInfo != null) {
                // The local info is marked clean and synced before the transfers, so a later
                // failure leaves it marked synced.
                downInfo.setNetDirty(false);
                downInfo.setSynced(true);
                noteManager.updateNoteInfo(downInfo, myDest);

                if (noteManager.isDocumentNote(downInfo)) {
                    String pdfPath = downInfo.getPdfPath();
                    File pFile = new File(pdfPath);
                    // The PDF is fetched only when it is absent locally; an existing file is not
                    // replaced here.
                    if (!pFile.exists()) {
                        downloadRemoteFileWithRetry(netSyncManager, PanelManager.removeNoteDir(pdfPath), pFile);
                    }
                }

                String resPath = downInfo.getResWithDir();
                String usnPath = NoteFileUtils.getPageUsnPath(resPath);
                File usnPathFile = new File(usnPath);

                boolean customBgUpdated = false;
                boolean pagesChecked = false;
                boolean local = false;

                // Pages are reconciled only when a local page USN file exists and parses;
                // otherwise the whole resource directory is mirrored from the cloud further down.
                if (usnPathFile.exists()) {
                    PageFileInfoList pageFileInfoList = NoteFileUtils.parsePageFileInfo(usnPath);

                    if (pageFileInfoList != null) {
                        List<PageFileInfo> infos = pageFileInfoList.infos;
                        String pageTempPath = PanelManager.TEMP_DIR + "/page" + Utils.currentTime();
                        File file2 = new File(pageTempPath);
                        // A missing or unparsable cloud USN file aborts with false here, before
                        // the note file is touched.
                        boolean downloaded2 = downloadRemoteFileWithRetry(netSyncManager, PanelManager.removeNoteDir(usnPath), file2);
                        if (!downloaded2) {
                            XLog.error("down usn file failure");
                            return false;
                        }
                        PageFileInfoList pageFileInfoList2 = NoteFileUtils.parsePageFileInfo(pageTempPath);
                        if (pageFileInfoList2 == null) {
                            XLog.error("server PageFileInfoList error");
                            return false;
                        }

                        int i = 0;
                        while (i < infos.size()) {
                            PageFileInfo infoFile = infos.get(i++);
                            PageFileInfo infoFile2 = findPageInfo(pageFileInfoList2.infos, infoFile.id);
                            // A page known only locally is sent to the cloud, page file first and
                            // then page directory.
                            if (infoFile2 == null) {
                                String infoFilePath = resPath + "/" + infoFile.id + NotePage.fileExtension;
                                downloaded = uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(infoFilePath), new File(infoFilePath));
                                String localPageDir = resPath + "/" + infoFile.id;
                                downloaded = uploadDirRecursive(netSyncManager, new File(localPageDir));
                            } else {
                                pageFileInfoList2.infos.remove(infoFile2);
                                String infoFilePath = resPath + "/" + infoFile.id + NotePage.fileExtension;
                                File localPageFile = new File(infoFilePath);
                                // A page that differs in USN, or is missing locally, goes one way
                                // according to the mode. upload always sends the local page;
                                // download and pure always fetch the cloud one; auto fetches only
                                // when the cloud USN is higher. Example in auto: cloud 4 and local
                                // 3 fetches, while cloud 3 and local 4 sends.
                                if (infoFile2.usn != infoFile.usn || !localPageFile.exists()) {
                                    switch (mode) {
                                        case upload:
                                            local = true;
                                            break;
                                        case auto:
                                            if (infoFile2.usn > infoFile.usn) {
                                                local = false;
                                            } else {
                                                local = true;
                                            }
                                            break;
                                        case download:
                                        default:
                                            local = false;
                                            break;
                                    }
                                    if (!local) {
                                        XLog.dbg("download>>>>>>");
                                        downloaded = downloadRemoteFileWithRetry(netSyncManager, PanelManager.removeNoteDir(infoFilePath), localPageFile);
                                        // Set for any fetched page, so the open note is refreshed
                                        // at the end.
                                        customBgUpdated = true;
                                    } else {
                                        XLog.dbg("upload<<<<<");
                                        downloaded = uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(infoFilePath), localPageFile);
                                    }

                                    // A changed custom background is fetched whenever the cloud
                                    // page names one, whichever direction was chosen for the page
                                    // file.
                                    if (!infoFile2.customPage.isEmpty()) {
                                        if (!infoFile2.customPage.equals(infoFile.customPage)) {
                                            String customPath = resPath + "/" + infoFile.id + "/" + NotePage.customBackgroundFileName;
                                            File customFile = new File(customPath);
                                            downloaded = downloadRemoteFileWithRetry(netSyncManager, PanelManager.removeNoteDir(customFile.getAbsolutePath()), customFile);
                                        }
                                    }

                                    String imageDirPath = resPath + "/" + infoFile.id + "/image";
                                    File imgDir = new File(imageDirPath);
                                    // Images are merged by name: local images absent from the
                                    // cloud listing are uploaded, and cloud images left unmatched
                                    // are deleted remotely.
                                    if (imgDir.exists()) {
                                        List<NetItem> cloudEntries = netSyncManager.listChildren(imageDirPath);
                                        File[] imgFiles = imgDir.listFiles();
                                        for (File imgFile: imgFiles) {
                                            String rPath = PanelManager.removeNoteDir(imgFile.getAbsolutePath());
                                            NetItem cloudEntry = findCloudEntry(cloudEntries, rPath);
                                            if (cloudEntry == null) {
                                                uploadFileWithRetry(netSyncManager, rPath, imgFile);
                                            } else {
                                                cloudEntries.remove(cloudEntry);
                                            }
                                        }
                                        for (NetItem ci: cloudEntries) {
                                            deleteRemoteFileWithRetry(netSyncManager, ci.getPath());
                                        }
                                    }
                                }
                            }
                        }
                        // Pages still left in the cloud list after matching exist only in the
                        // cloud and are downloaded.
                        for (PageFileInfo file3: pageFileInfoList2.infos) {
                            String infoFilePath = resPath + "/" + file3.id + NotePage.fileExtension;
                            String localPageDir = resPath + "/"  + file3.id;
                            downloadRemoteFileWithRetry(netSyncManager, PanelManager.removeNoteDir(infoFilePath), new File(infoFilePath));
                            downloadDir(netSyncManager, PanelManager.removeNoteDir(localPageDir), new File(localPageDir));
                            customBgUpdated = true;

                        }
                        pagesChecked = true;
                    }
                }

                if (!pagesChecked) {
                    downloadDir(netSyncManager, PanelManager.removeNoteDir(resPath), new File(resPath));
                }

                // The note file is downloaded to a temp file first, so the local note is untouched
                // if the transfer fails.
                downloaded = downloadRemoteFileWithRetry(netSyncManager, path, tFile);
                if (!downloaded) {
                    XLog.error("download note error: " + path);
                    return false;
                } else {
                    if (bakFile.exists()) {
                        FileUtils.deleteFile(bakFile);
                    }
                    //backup note
                    boolean renamed = myFile.renameTo(bakFile);
                    if (!renamed) {
                        XLog.error("rename temp file error");
                        return false;
                    } else {
                        renamed = tFile.renameTo(myFile);
                        if (!renamed) {
                            XLog.error("rename new file error");
                            bakFile.renameTo(myFile);
                            tFile.delete();
                            return false;
                        }
                    }
                }
                res = downloaded;
                tFile.delete();
                bakFile.delete();
                XLog.dbg("download usn file");
                // The cloud page USN file replaces the local one only after the note swap, so an
                // earlier failure leaves the old page state for the next comparison.
                downloadRemoteFileWithRetry(netSyncManager, PanelManager.removeNoteDir(usnPath), usnPathFile);
                localInfo = NoteFileUtils.getNoteInfo(myDest);
                // For a note flagged as a cloud file, the last-sync USN is set to its USN, so the
                // next auto comparison sees no local change since the sync.
                if (localInfo.isCloudFile()) {
                    localInfo.setLastSyncUSN(localInfo.getUsn());
                    NoteFileUtils.updateNoteInfo(localInfo, myDest, noteManager);
                }
                XLog.dbg("cur: " + noteManager.getNotePath());
                XLog.dbg("loc: " + myFile.getAbsolutePath());
                // Only the note open in the panel is reloaded, and only when page content or a
                // background was fetched.
                if (customBgUpdated) {
                    if (noteManager.getNotePath().equals(myFile.getAbsolutePath())) {
                        noteManager.updateCurrentNoteContent();
                    }
                }
            }
        } else {
            res = downloaded;
        }
        return res;
    }

    /**
     * Appends by rewriting the whole record file: load, add, write. If the write fails, the error
     * is logged and the new record is not kept.
     */
    public static void recordAction(NoteActionRecord record) {
        XLog.dbg("add note action record: " + record.action);
        NoteActionRecorder recorder = loadActionRecorder();
        recorder.actions.add(record);
        try {
            Utils.writeToFile(PanelManager.getNoteActionRecorderFilePath(), Utils.gsonToString(recorder));
        } catch (Exception e) {
            XLog.error("write NoteActionRecorder", e);
        }
    }

    /**
     * Applies the double-separator removal, then the trailing-separator removal, then strips the
     * note directory prefix. Every list entry written in this class goes through it, so absolute
     * local paths and stored entries compare as plain strings.
     */
    public static String normalizePath(String path) {
        return PanelManager.removeNoteDir(FileUtils.removeLastSeparator(FileUtils.removeDoubleSeparator(path)));
    }

    /**
     * Overwrites the record file with an empty recorder; syncAll calls it after a replay pass,
     * whatever each replayed action returned.
     */
    public static void clearActionRecords() {
        try {
            Utils.writeToFile(PanelManager.getNoteActionRecorderFilePath(), Utils.gsonToString(new NoteActionRecorder()));
        } catch (Exception e) {
            XLog.error("write NoteActionRecorder", e);
        }
    }

    /**
     * A missing, unreadable or unparsable record file gives an empty recorder, so callers get a
     * usable object.
     */
    public static NoteActionRecorder loadActionRecorder() {
        String path = PanelManager.getNoteActionRecorderFilePath();
        if (!new File(path).exists()) {
            return new NoteActionRecorder();
        }
        try {
            String content = Utils.readFromFile(path);
            Object o = Utils.stringToGson(content, NoteActionRecorder.class);
            if (o instanceof NoteActionRecorder) {
                return (NoteActionRecorder)o;
            }
        } catch (Exception e) {

        }
        return new NoteActionRecorder();
    }

    /**
     * Reads the local copy of the shared list. A list without an id gets one generated in memory
     * but not saved here, and any failure returns an empty FileList.
     */
    public static FileList loadCloudList() {
        try {
            String path = noteListPath;
            if (new File(path).exists()) {
                String content = Utils.readFromFile(path);
                Object o = Utils.stringToGson(content, FileList.class);
                if (o instanceof FileList) {
                    FileList list = (FileList)o;
                    if (list.id == null || list.id.isEmpty()) {
                        list.generalId();
                    }
                    return list;
                }
            }
        } catch (Exception e) {

        }
        return new FileList();
    }

    /**
     * Write errors are ignored without logging.
     */
    public static void saveCloudList(FileList fileList) {
        try {
            String path = noteListPath;
            Utils.writeToFile(path, Utils.gsonToString(fileList));
        } catch (Exception e) {

        }
    }

    /**
     * Checks one note for a newer cloud version and lets the handle decide. False means the check
     * could not be made: a guard failed, another check is running, there is no connection, either
     * copy is missing, or the cloud copy is unreadable. On every path past the guards,
     * handle.onEnd runs in the finally block.
     */
    public boolean checkNoteUpdate(NetStorage netSyncManager,
                                   PanelManager.SyncNoteCheckHandle handle,
                                   String path) {
        if (!PanelManager.isInNoteDir(path) || handle == null || netSyncManager == null) {
            return false;
        }
        if (checking.get()) {
            XLog.error("one synchronizing");
            return false;
        }
        final String localTempFilePath = PanelManager.TEMP_DIR + "/cloud" + Utils.currentTime();
        File file = null;
        try {
            checking.set(true);
            Context context = noteManager.getContext();
            if (Utils.isNetworkConnected(context) && netSyncManager.isConnected(context)) {
                String rPath = PanelManager.removeNoteDir(path);
                boolean cloudHasNote = netSyncManager.exists2(rPath);
                File localFile = new File(path);
                if (!cloudHasNote) {
                    return false;
                } else {
                    if (!localFile.exists()) {
                        return false;
                    }

                    file = new File(localTempFilePath);
                    boolean downloaded = downloadRemoteFileWithRetry(netSyncManager, rPath, file);
                    if (downloaded) {
                        NoteInfo tNoteInfo = NoteFileUtils.getNoteInfo(localTempFilePath);
                        if (tNoteInfo == null) {
                            return false;
                        }
                        long cloudLastUSN = tNoteInfo.getLastSyncUSN();
                        long cloudUsn = tNoteInfo.getUsn();

                        NoteInfo localNoteInfo = NoteFileUtils.getNoteInfo(path);
                        long localLastUSN = localNoteInfo.getLastSyncUSN();
                        long localUsn = localNoteInfo.getUsn();
                        XLog.dbg("check local: %d, %d, server: %d, %d", localLastUSN, localUsn, cloudLastUSN, cloudUsn);
                        PanelManager.SyncNoteCheckSelection selection = PanelManager.SyncNoteCheckSelection.nothing;
                        // Only a strictly higher cloud USN counts as an update. Equal or lower
                        // USNs, or any answer other than update, return true with no transfer.
                        if (localUsn < cloudUsn) {
                            selection = handle.hasUpdate(path);
                        }
                        if (selection != PanelManager.SyncNoteCheckSelection.update) {
                            return true;
                        }
                        // After the user chooses update, the manager is marked busy and the note
                        // is downloaded in auto mode; the download result is returned.
                        noteManager.setBusy(true);
                        return downloadNote(netSyncManager, PanelManager.removeNoteDir(path), path, SyncMode.auto);
                    }
                    XLog.error("down note file error");
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            File tFile = new File(localTempFilePath);
            if (tFile.exists()) {
                tFile.delete();
            }
            if (handle != null) {
                handle.onEnd(path);
            }
            checking.set(false);
        }
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public boolean isSyncing() {
        return syncing.get();
    }

    /**
     * Full two-way sync of the tree, in a fixed order. It replays queued offline actions, obtains
     * the cloud list and reconciles list ids. It then downloads cloud notes missing locally, marks
     * unlisted local notes unsynced, uploads new local notes, deletes local notes the cloud
     * dropped, and writes and uploads the merged list. It returns true when it ran with a
     * connection or another sync is already running, and false otherwise; handle must be non-null.
     * If the cloud has no flag file afterwards, every note is uploaded once in the background.
     */
    public boolean syncAll(NetStorage netSyncManager, PanelManager.SyncNoteConflictHandle handle, boolean forceRefresh) {
        if (syncing.get()) {
            //already starting
            return true;
        }
        final String localTempFilePath = PanelManager.TEMP_DIR + "/list" + Utils.currentTime();
        File localTemp = new File(localTempFilePath);
        boolean hasUpdate = false;
        String listId = "";
        boolean sharedList = false;
        boolean cloudHasFlag = false;
        try {
            syncing.set(true);
            lastSyncTime = Utils.currentTime();
            handle.onSyncStart();
            PanelManager.dispatchCloudSyncStart();
            Context context = noteManager.getContext();
            if (Utils.isNetworkConnected(context) && netSyncManager.isConnected(context)) {
                NoteActionRecorder actionRecorder = NoteCloudSync.loadActionRecorder();

                // Up to five existence checks for the shared list, aborting with false as soon as
                // the connection drops; five misses mean there is no shared list yet.
                int check = 5;
                while (check-- > 0) {
                    sharedList = netSyncManager.exists2(PanelManager.removeNoteDir(noteListPath));
                    if (sharedList) {
                        break;
                    }
                    if (!netSyncManager.isConnected(context)) {
                        return false;
                    }
                }

                String flagFile = NoteCloudSync.flagFilePath;
                if (netSyncManager.exists2(PanelManager.removeNoteDir(flagFile))) {
                    cloudHasFlag = true;
                } else {
                    cloudHasFlag = netSyncManager.exists2(PanelManager.removeNoteDir(flagFile));
                }
                // Queued actions are replayed only when a shared list exists, in the order they
                // were recorded.
                if (sharedList) {
                    if (!actionRecorder.actions.isEmpty()) {
                        for (NoteActionRecord action: actionRecorder.actions) {
                            if (NoteActionRecord.ADD.equals(action.action)) {
                                XLog.dbg("record ADD: " + action.actionNote);
                                String path = action.actionNote;
                                File localF = new File(path);
                                if (localF.exists()) {
                                    // An ADD for a note marks it synced before the upload and
                                    // reverts the flag if the upload fails; an ADD for a directory
                                    // recreates it remotely.
                                    if (PanelManager.isNotePath(path)) {
                                        NoteInfo info = NoteFileUtils.getNoteInfo(path);
                                        boolean res = false;
                                        if (info != null) {
                                            info.setSynced(true);
                                            noteManager.updateNoteInfo(info, path);
                                            res = syncNoteAuto(netSyncManager, path) != null;
                                        }
                                        if (!res && info != null) {
                                            info.setSynced(false);
                                            noteManager.updateNoteInfo(info, path);
                                        }
                                        continue;
                                    } else {
                                        if (localF.isDirectory()) {
                                            netSyncManager.createDirectory(path);
                                        }
                                    }
                                }
                            } else if (NoteActionRecord.DELETE.equals(action.action)) {
                                XLog.dbg("record DELETE: " + action.actionNote);
                                deleteNoteFromCloud(netSyncManager, action.actionNote);
                            } else if (NoteActionRecord.MOVE.equals(action.action)) {
                                // A MOVE is replayed with note-dir-relative paths; for a
                                // directory, the list entries under it are rewritten as well.
                                String action_local = PanelManager.removeNoteDir(action.actionNote);
                                String target_local = PanelManager.removeNoteDir(action.targetNote);
                                XLog.dbg("record MOVE: " + Utils.gsonToString(action));
                                netSyncManager.move(action_local, target_local);
                                if (PanelManager.isNotePath(action.actionNote)) {
                                    NoteFileUtils.getNoteWareFileInfo(target_local);
                                } else {
                                    renameItems(netSyncManager, PanelManager.addNoteDir(action_local), PanelManager.addNoteDir(target_local));
                                }
                            }
                        }
                        // The queue is cleared after one pass, even when some replayed actions
                        // failed.
                        clearActionRecords();
                    }
                }

                List<FileList.NoteItem> cloudItems = null;
                FileList fileList2 = null;
                // With a shared list, its downloaded entries and id become the cloud side. Without
                // one, a list is built from the local files, saved locally and used as the cloud
                // side; the merged list uploaded at the end then becomes the first shared list.
                if (sharedList && downloadRemoteFileWithRetry(netSyncManager, PanelManager.removeNoteDir(noteListPath), localTemp)) {
                    try {
                        String content2 = Utils.readFromFile(localTempFilePath);
                        if (!content2.isEmpty()) {
                            Object o2 = Utils.stringToGson(content2, FileList.class);
                            if (o2 instanceof FileList) {
                                fileList2 = (FileList)o2;
                                cloudItems = fileList2.files;
                                listId = fileList2.id;
                            }
                        }
                    } catch (Exception e) {
                        XLog.error("read cloud note items error", e);
                    }
                } else {
                    List<File> fileList = NoteFileUtils.listNoteFiles(new File(PanelManager.NOTE_FILE_DIR));
                    FileList fileL = new FileList();
                    for (File f: fileList) {
                        FileList.NoteItem item = new FileList.NoteItem();
                        item.isDir = f.isDirectory();
                        item.path = normalizePath(f.getAbsolutePath());
                        fileL.files.add(item);
                    }
                    NoteCloudSync.saveCloudList(fileL);
                    cloudItems = fileL.files;
                }

                FileList fileLocal = loadCloudList();
                final List<FileList.NoteItem> localItems = fileLocal.files;
                String localId = fileLocal.id;
                // needBeliver is set whenever the local and cloud list ids are missing or differ.
                // It blocks the deletion step below from removing local synced notes that the
                // cloud list lacks, so that deletion runs only when both ids match.
                boolean needBeliver = false;
                if (localId.isEmpty() && !listId.isEmpty()) {
                    needBeliver = true;
                } else if (!localId.isEmpty() && listId.isEmpty()) {
                    listId = localId;
                    needBeliver = true;
                } else if (localId.isEmpty() && listId.isEmpty()) {
                    fileLocal.generalId();
                    listId = fileLocal.id;
                    fileList2.id = listId;
                    needBeliver = true;
                } else if (!localId.equals(listId)) {
                    listId = fileList2.id;
                    fileLocal.id = listId;
                    needBeliver = true;
                } else {
                    listId = localId;
                }

                // If the shared list existed but could not be read, the full cloud listing from
                // the root takes its place.
                if (cloudItems == null) {
                    cloudItems = toNoteItems(netSyncManager.listRecursive("/"));
                }

                XLog.dbg("localItems: " + localItems.size());
                XLog.dbg("cloudItems: " + cloudItems.size());

                try {
                    // Each entry is mapped back to an absolute local path, and entries resolving
                    // outside the note directory are skipped. A note missing locally is downloaded
                    // and flagged as a cloud file, and a missing directory is created.
                    for (int i = 0; i < cloudItems.size(); ++i) {
                        FileList.NoteItem item = cloudItems.get(i);
                        String path = PanelManager.addNoteDir(item.getPath());
                        File file2 = new File(path);
                        if (!isInsideNoteDir(file2)) {
                            continue;
                        }
                        if (PanelManager.isNotePath(path)) {
                            boolean fileExist = file2.exists();
                            if (!fileExist) {
                                boolean success = downloadRemoteFileWithRetry(netSyncManager, item.getPath(), file2);
                                if (success) {
                                    NoteInfo info = NoteFileUtils.getNoteInfo(path);
                                    info.setCloudFile();
                                    NoteFileUtils.updateNoteInfo(info, path, noteManager);
                                }
                            }
                        } else {
                            if (item.isDirectory() && !file2.exists()) {
                                file2.mkdirs();
                            }
                        }
                    }

                    // Local notes missing from the previous local list, after its paths are
                    // normalized, are marked unsynced, so the next step treats them as new.
                    List<File> localFiles = NoteFileUtils.listNoteFiles(new File(PanelManager.NOTE_FILE_DIR));
                    FileList list = loadCloudList();
                    normalizeItemPaths(list);
                    for (File f: localFiles) {
                        if (PanelManager.isNoteFile(f)) {
                            boolean inCloud = hasCloudItem(list, f);
                            if (!inCloud) {
                                NoteInfo info = NoteFileUtils.getNoteInfo(f.getAbsolutePath());
                                if (info != null) {
                                    info.setSynced(false);
                                    NoteFileUtils.updateNoteInfo(info, f.getAbsolutePath(), noteManager);
                                }
                            }
                        }
                    }

                    FileList fileL = new FileList();

                    // Builds the new list from local files. A note absent from the cloud list is
                    // uploaded when unsynced, or deleted locally when synced and the ids match;
                    // every other file keeps an entry.
                    for (File f: localFiles) {
                        if (!containsNoteItem(cloudItems, f)) {
                            String path = f.getAbsolutePath();
                            if (PanelManager.isNotePath(path)) {
                                //cloud has not note
                                XLog.dbg("cloud:" + path);
                                NoteInfo info = NoteFileUtils.getNoteInfo(path);
                                if (!info.isSynced()) {
                                    //new note
                                    XLog.dbg("upload");
                                    uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(path), f);
                                    FileList.NoteItem item = new FileList.NoteItem();
                                    item.isDir = f.isDirectory();
                                    item.path = normalizePath(path);
                                    fileL.files.add(item);
                                } else if (!needBeliver) {
                                    XLog.dbg("delete");
                                    noteManager.deleteNote(path);
                                    continue;
                                }
                            }
                        }
                        FileList.NoteItem item = new FileList.NoteItem();
                        item.isDir = f.isDirectory();
                        item.path = normalizePath(f.getAbsolutePath());
                        fileL.files.add(item);
                    }

                    // The tree is listed again because the downloads and deletions above changed
                    // it; any file not yet in the new list is appended.
                    List<File> localFiles2 = NoteFileUtils.listNoteFiles(new File(PanelManager.NOTE_FILE_DIR));
                    for (File f: localFiles2) {
                        FileList.NoteItem item = new FileList.NoteItem();
                        String path = normalizePath(f.getAbsolutePath());
                        boolean found = false;
                        for (FileList.NoteItem item2: fileL.files) {
                            if (item2.path.equals(path)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            item.isDir = f.isDirectory();
                            item.path = path;
                            fileL.files.add(item);
                        }
                    }
                    // The merged list carries the reconciled id and is saved locally before being
                    // uploaded as the shared list.
                    fileL.id = listId;
                    NoteCloudSync.saveCloudList(fileL);
                    uploadFileWithRetry(netSyncManager, PanelManager.removeNoteDir(noteListPath), new File(noteListPath));
                } catch (Exception e) {
                    XLog.error("list cloud items", e);
                }
                // Reached even when the merge above threw and was logged, so the result reports
                // that a sync ran, not that it completed.
                hasUpdate = true;
            }
        } finally {
            syncing.set(false);
            handle.onSyncEnd(hasUpdate);
            PanelManager.dispatchCloudSyncEnd(hasUpdate, true);
            if (localTemp.exists()) {
                localTemp.delete();
            }
        }
        if (!hasUpdate) {
            return false;
        }
        XLog.dbg("cloudHasFlag=" + cloudHasFlag);
        // Runs after the finally block has cleared the syncing flag, so the bulk upload on its own
        // thread does not see this sync as still running.
        if (!cloudHasFlag) {
            uploadAllInBackground(netSyncManager);
        }
        return true;
    }

    /**
     * Normalizes stored entries in place, so they compare equal to normalizePath output.
     */
    public static void normalizeItemPaths(FileList fileList) {
        for (FileList.NoteItem item: fileList.files) {
            item.path = normalizePath(item.path);
        }
    }

    /**
     * Starts uploadAllNotes on a new thread and returns at once.
     */
    private void uploadAllInBackground(NetStorage netSyncManager) {
        Utils.runInNewThread(1, arg -> {
            uploadAllNotes(netSyncManager, arg);
        });
    }

    /**
     * Uploads every note not yet in the cloud, working from the last listed note backwards, pacing
     * transfers and pausing after failures. It then writes and uploads the flag file that syncAll
     * checks. A second call while one run is active returns at once.
     */
    private void uploadAllNotes(NetStorage netSyncManager, Object param) throws Exception {
        if (uploading.get()) {
            return ;
        }
        try {
            uploading.set(true);
            File file = new File(PanelManager.NOTE_FILE_DIR);
            List<File> noteFiles = NoteFileUtils.listNoteFiles(file);
            int i = noteFiles.size() - 1;
            XLog.dbg("start upload all: " + i);
            // pause for five minutes once about this many transfers were made
            int fc = 50;
            int netUsed = 0;
            XLog.dbg("################: " + syncing.get());
            while (i >= 0) {
                try {
                    File f = noteFiles.get(i);
                    String path = f.getAbsolutePath();
                    NoteInfo noteInfo = NoteFileUtils.getNoteInfo(path);
                    XLog.dbg("noteInfo: " + noteInfo);
                    if (noteInfo != null) {
                        List<File> files = FileUtils.listFileDeep(new File(noteInfo.getResWithDir()));
                        // A note costs its resource file count plus one transfer, and a note
                        // already in the cloud costs 1. Example: with 45 used, a note with 9
                        // resource files costs 10; 55 exceeds 50, so the thread sleeps five
                        // minutes and the count restarts at 0.
                        int net = files.size() + 1;
                        XLog.dbg("all: [%d] " + netUsed + ", " + path, i);
                        if (netUsed + net > fc) {
                            Thread.sleep(1000 * 60 * 5);
                            netUsed = 0;
                        }
                        if (netSyncManager.exists2(PanelManager.removeNoteDir(path))) {
                            --i;
                            ++netUsed;
                        } else if (syncNote(netSyncManager, null, f.getAbsolutePath(), SyncMode.pure)) {
                            XLog.dbg("sync ok");
                            --i;
                            netUsed += net;
                        } else {
                            // A failed note is retried at the same index after a five-minute
                            // pause, so the loop waits instead of moving on.
                            Thread.sleep(1000 * 60 * 5);
                            netUsed = 0;
                            XLog.error("sync error");
                        }
                        continue;
                    } else {
                        --i;
                        continue;
                    }
                } catch (IndexOutOfBoundsException e) {
                    XLog.error("upload note", e);
                } catch (Exception e) {
                    XLog.error("upload note", e);
                    --i;
                    continue;
                }
                --i;
            }
            // The flag is written and uploaded only after the whole loop. If this upload fails,
            // the cloud has no flag, and the next syncAll starts the bulk upload again.
            File file2 = new File(flagFilePath);
            if (!file2.exists()) {
                file2.createNewFile();
            }
            Utils.writeToFile(file2.getAbsolutePath(), "1");
            netSyncManager.upload(PanelManager.removeNoteDir(flagFilePath), file2);
        } finally {
            uploading.set(false);
        }
    }

    /**
     * Direction rule for syncNote and downloadNote: auto compares USNs, upload favours local pages
     * and download favours the cloud. pure takes the default branches: in syncNote it uploads like
     * upload, and in downloadNote it fetches cloud pages like download.
     */
    public enum SyncMode {
        auto,
        upload,
        download,
        pure,
    }
}
