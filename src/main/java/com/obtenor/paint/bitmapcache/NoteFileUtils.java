/*
 * Reads, writes, moves and searches note files (.ncc) together with the files kept around them:
 * each note's res dir holding one file per page plus page_usn.json, a nodes.json per directory
 * that fixes the display order of its notes, and the note-ware info file. Saving runs
 * writeNoteContent into a temporary file, checks that its trailer can be read back with
 * readNoteStorageInfo, then renames it over the note; opening runs openNoteFile, restoreNote,
 * readNote and readNoteHead, and hands split-format notes to readNoteV2. A note file starts with a
 * header int, a format version, a flag, key bytes and a password flag, and ends with two offsets
 * and an end marker, from which readNoteStorageInfo and readNoteInfo seek back to their JSON
 * records. Three static fields are shared by all callers: savingPaths marks saves in progress,
 * readCount counts page files being read, and pendingSearchTasks holds the live recognition
 * request of each search listener.
 */
package com.obtenor.paint.bitmapcache;

import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.obtenor.ocr.NoteOcrModel;
import com.obtenor.ocr.NoteOcrResultModel;
import com.obtenor.ocr.PdfOcrModel;
import com.obtenor.paint.ActionRegistry;
import com.obtenor.paint.DocumentInfo;
import com.obtenor.paint.NoteConstants2;
import com.obtenor.paint.NoteHelper;
import com.obtenor.paint.NotePage;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.MaterialStorageInfo;
import com.obtenor.paint.gson.NoteFileNode;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteWareFileInfo;
import com.obtenor.paint.gson.NoteWareInfo;
import com.obtenor.paint.gson.PageFileInfo;
import com.obtenor.paint.gson.PageFileInfoList;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.user.NoteStorageInfo;
import com.obtenor.paint.gson.user.PageStorageInfo;
import com.obtenor.paint.gson.user.PasterMaterialsInfo;
import com.obtenor.paint.stream.BufferedFileOutputStream;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.FileSource;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * All members are static; the only state lives in the three static fields, which outlive any
 * single note or search.
 */
public class NoteFileUtils {
    /**
     * One recognition request per search listener; searchNotePages marks a listener's previous
     * request finished before storing the new one, so results of an earlier search stop being
     * delivered.
     */
    private static Map<PanelManager.OnSearchPageListener, NotePage.RecognitionRequest> pendingSearchTasks = new HashMap<>();
    /**
     * Incremented before and decremented in a finally around each page file read in readNoteV2, so
     * isReadingNote reports true only while such a read is running.
     */
    private static int readCount = 0;
    /**
     * Paths whose save is running; saveNote adds a path before writing and removes it in a
     * finally, and every access, including isSaving, synchronizes on the list itself.
     */
    private static List<String> savingPaths = new ArrayList<>();

    /**
     * Collects OCR hits for one page, so at most one block is returned. Only a document page whose
     * docIndex lies inside ocrModels is searched, which means ocrModels is dereferenced only for
     * such pages. Example: labels "a", "key1", "b", "key2" with keyword key give one block
     * carrying two regions. The listener's onNext returning true ends the scan before any match is
     * taken.
     */
    private static List<PdfOcrIndexer.OcrBlock> searchOcrMatches(PageInfo pageInfo, List<NoteOcrModel> ocrModels, int pageIndex, Pattern pattern, PanelManager.OnSearchPageListener onSearchPageListener) {
        List<PdfOcrIndexer.OcrBlock> fullResult = new ArrayList<>();
        if (pageInfo.type == NoteInfo.PageType.document && pageInfo.docIndex != null && pageInfo.docIndex >= 0 && pageInfo.docIndex < ocrModels.size()) {
            NoteOcrModel ocrModel = ocrModels.get(pageInfo.docIndex);
            List<NoteOcrResultModel> results = ocrModel.getResult();
            for (NoteOcrResultModel result : results) {
                // onNext is asked before each label with the page index; a true answer stops this
                // page's scan and leaves the result empty.
                if (onSearchPageListener != null && onSearchPageListener.onNext(pageIndex)) {
                    break;
                }
                String label = result.getLabel();
                // The pattern is ".*" plus the quoted keyword plus ".*", so matches() acts as a
                // substring test on the whole label.
                if (pattern.matcher(label).matches()) {
                    // the first match builds a single block holding every matching region of the page
                    PdfOcrIndexer.OcrBlock ocrBlock = new PdfOcrIndexer.OcrBlock();
                    ocrBlock.bounds = ocrModel.getRect();
                    result.getIndex();
                    for (NoteOcrResultModel result2 : ocrModel.getResult()) {
                        String label2 = result2.getLabel();
                        if (pattern.matcher(label2).matches()) {
                            PdfOcrIndexer.OcrRegion ocrRegion = new PdfOcrIndexer.OcrRegion();
                            result2.getLabel();
                            ocrRegion.points.addAll(result2.getPoints());
                            ocrBlock.regions.add(ocrRegion);
                        }
                    }
                    fullResult.add(ocrBlock);
                    // A second onNext after the block is added; its answer is ignored because the
                    // loop ends right after.
                    if (onSearchPageListener != null) {
                        onSearchPageListener.onNext(pageIndex);
                    }
                    break;
                }
            }
        }
        return fullResult;
    }

    /**
     * Returns false when the path is empty or not a note path, the temp directory can't be made,
     * the file on disk belongs to another note id, or the written data fails the read-back check;
     * returns true without writing for paths in the backup directory or a path whose save is
     * already running. The data goes to a temporary file first and replaces the note only by
     * rename, so the old note stays whole until the new one is written and verified. An exception
     * from the first write is thrown only when the retry also fails.
     */
    public static boolean saveNote(final PanelManager panelManager, DocumentInfo documentInfo, String path, String password) throws Exception {
        if (path == null || path.isEmpty()) {
            return false;
        }
        // Notes under the backup directory are never rewritten here, yet callers still see
        // success.
        if (isBackupNote(path)) {
            return true;
        }
        if (!PanelManager.isNotePath(path)) {
            XLog.error("not note path");
            return false;
        }
        // A concurrent save of the same path counts as success; it is neither queued nor waited
        // for.
        if (isSaving(path)) {
            XLog.dbg("is saving");
            return true;
        }
        File file = new File(path);
        String generateTempNotePath = panelManager.generateTempNotePath();
        File tempFile = new File(generateTempNotePath);
        // The temp note lives in a directory from generateTempNotePath that may not exist yet; it
        // is created here, and a failed mkdirs ends the save before anything is written.
        if (!tempFile.getParentFile().exists() && !tempFile.getParentFile().mkdirs()) {
            XLog.error("mkdir error failed");
            return false;
        }
        NoteInfo noteInfo = documentInfo.noteInfo;
        // currentPageIndex carries the format version here: writeNoteContent writes it as the
        // second header int, and readNoteHead reads the version from that spot.
        int version = documentInfo.currentPageIndex;
        // The identity check runs only for versions from base upward and only over an existing,
        // non-empty file, whose id getNoteInfo reads from the trailer.
        if (version >= NoteInfo.NoteVersion.base.ordinal() && file.exists() && file.length() > 0) {
            NoteInfo savedInfo = getNoteInfo(path);
            // Saving refuses to overwrite a file holding a different note: with id A on disk and
            // id B in memory the stack is dumped and false returned. An empty stored id, or "old",
            // which readNoteInfo sets when the JSON lacks an id key, lets the save go ahead.
            if (savedInfo != null && !savedInfo.id.isEmpty() && !"old".equals(savedInfo.id) && !savedInfo.id.equals(noteInfo.id)) {
                XLog.dbg("old: " + savedInfo.id + ", " + savedInfo.getName());
                XLog.dbg("cur: " + noteInfo.id + ", " + noteInfo.getName());
                Utils.dumpStack();
                return false;
            }
        }
        // A note still carrying the "old" marker gets a fresh id before it is written, so the file
        // always leaves this method with a generated id.
        if (noteInfo.id.equals("old")) {
            noteInfo.id = NoteInfo.generalId();
        }
        PanelUtils.startTime("save note");
        // The version in effect before the save is kept so it can be put back when nothing gets
        // saved; a successful save leaves the document at DataVersion.latest.
        int previousVersion = documentInfo.currentPageIndex;
        documentInfo.currentPageIndex = DataVersion.latest.getValue();
        System.currentTimeMillis();
        BufferedFileOutputStream outputStream = null;
        Exception exc = null;
        boolean saved = false;
        try {
            try {
                // The path is registered before the stream opens; the finally below removes it on
                // every exit, including the early return after the read-back check.
                synchronized (savingPaths) {
                    savingPaths.add(path);
                }
                outputStream = new BufferedFileOutputStream(tempFile);
                saved = writeNoteContent(panelManager, documentInfo, outputStream, password);
                outputStream.close();
                // The temp file is read back at once: if its trailer does not yield a
                // NoteStorageInfo, the method returns false before any rename, leaving the note on
                // disk as it was.
                if (readNoteStorageInfoFromFile(tempFile) == null) {
                    return false;
                }
            } catch (Exception e) {
                // write once more with a fresh stream
                XLog.error("save note Exception", e);
                outputStream = new BufferedFileOutputStream(tempFile);
                saved = writeNoteContent(panelManager, documentInfo, outputStream, password);
                // Only a failed retry keeps the first exception, which is thrown after cleanup; a
                // successful retry drops it.
                if (!saved) {
                    exc = e;
                }
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError gets the same single retry; if that fails it is wrapped in
                // an Exception so the caller sees one checked type.
                XLog.dbg("save note ooe");
                outputStream = new BufferedFileOutputStream(tempFile);
                saved = writeNoteContent(panelManager, documentInfo, outputStream, password);
                if (!saved) {
                    exc = new Exception(e);
                }
            }
        } finally {
            // Closing here covers attempts that threw before writeNoteContent reached its own
            // close of the sink.
            if (outputStream != null) {
                outputStream.close();
            }
            // Without a successful write the version goes back to its previous value, so the
            // in-memory document does not claim a format that was never stored.
            if (!saved) {
                documentInfo.currentPageIndex = previousVersion;
            }
            synchronized (savingPaths) {
                savingPaths.remove(path);
            }
        }
        // On success the modified flag is cleared, and the temp file's trailer is checked once
        // more so a file that can't be read back never replaces the note.
        if (saved) {
            documentInfo.modified = false;
            if (readNoteStorageInfoFromFile(tempFile) != null) {
                try {
                    // The target and its directory are created when missing, then the temp file is
                    // renamed over it; exceptions here and the boolean from renameTo do not change
                    // the value returned.
                    if (!file.exists()) {
                        new File(file.getParent()).mkdirs();
                        try {
                            file.createNewFile();
                        } catch (Exception ignored) {
                        }
                    }
                    tempFile.renameTo(file);
                } catch (Exception ignored) {
                }
            }
        } else {
            // A failed save deletes the temp file so no partial note is left behind.
            tempFile.delete();
        }
        PanelUtils.flagTime("end save");
        // The first-attempt exception is raised only after the temp file, the version and the
        // savingPaths entry have all been dealt with.
        if (exc != null) {
            throw exc;
        }
        return saved;
    }

    /**
     * Deletes the whole backup directory tree; a failure is logged and not reported to the caller.
     */
    public static void clearBackupNotes() {
        try {
            FileUtils.deleteDirectory(new File(PanelManager.BACKUP_NOTE_DIR));
        } catch (Exception e) {
            XLog.error("cleanRecyled", e);
        }
    }

    /**
     * Finds the pages of one note that match keyword, trying three sources per page in order: the
     * page name, the OCR models through searchOcrMatches, and the page text through
     * NotePage.searchText. A page is listed at most once, tracked by found, with its NotePage and
     * position. When documentInfo is null the note at notePath is opened first, and a note that
     * can't be opened gives an empty list. With findAll false the first hit from any source ends
     * the search with a single result; the listener can also stop it through onNext or onFound.
     */
    public static List<PanelManager.SearchPageResult> searchNotePages(final PanelManager panelManager, DocumentInfo documentInfo, String notePath, final String keyword, List<NoteOcrModel> ocrModels, final PanelManager.OnSearchPageListener onSearchPageListener, boolean findAll) throws Exception {
        ArrayList arrayList = new ArrayList();
        if (documentInfo == null && (documentInfo = openNote(panelManager, notePath)) == null) {
            return arrayList;
        }
        NoteInfo noteInfo = documentInfo.noteInfo;
        NotePage.RecognitionRequest recognitionRequest = null;
        if (onSearchPageListener != null) {
            // Only the newest search per listener may deliver later results: the old request is
            // removed and marked finished before the new one is registered.
            NotePage.RecognitionRequest previousRequest = pendingSearchTasks.get(onSearchPageListener);
            if (previousRequest != null) {
                pendingSearchTasks.remove(onSearchPageListener);
                previousRequest.finished = true;
            }
            recognitionRequest = new NotePage.RecognitionRequest();
            // Callback handed to each page's searchText for results that arrive later: a non-empty
            // list adds the regions to the page and reports it found, an empty one clears the
            // page's regions and tells the listener to clear the page.
            recognitionRequest.callback = new NotePage.RecognitionRequest.ResultCallback() {
                @Override
                public void onResult(NotePage notePage, List<PdfOcrIndexer.OcrBlock> result) {
                    if (result.size() > 0) {
                        notePage.addRecognizedRegions(result);
                        if (onSearchPageListener != null) {
                            onSearchPageListener.onFound(notePage);
                        }
                    } else {
                        notePage.clearRecognizedRegions();
                        if (onSearchPageListener != null) {
                            onSearchPageListener.clearPage(notePage);
                        }
                    }
                }
            };
            pendingSearchTasks.put(onSearchPageListener, recognitionRequest);
        }
        // A null noteInfo ends the search empty, after the new request has already been
        // registered.
        if (noteInfo == null) {
            return arrayList;
        }
        // Pattern.quote makes the keyword literal, so "a.b" matches only the text a.b, and the
        // surrounding ".*" turns matches() into a contains test: keyword "ab" matches name "cabd".
        Pattern compile = Pattern.compile(".*" + Pattern.quote(keyword) + ".*");
        int i = -1;
        for (NotePage notePage : documentInfo.pages) {
            // Regions from an earlier search are cleared first, so a page that no longer matches
            // keeps no stale highlights.
            notePage.clearRecognizedRegions();
            boolean found = false;
            i++;
            // i counts every page, read or not, so result indexes are positions in
            // documentInfo.pages.
            if (onSearchPageListener != null && onSearchPageListener.onNext(i)) {
                return arrayList;
            }
            String filePath = notePage.getFilePath();
            File file = new File(filePath);
            notePage.setNoteInfo(noteInfo);
            notePage.setFile(filePath);
            // Pages whose file is missing are skipped and never reported as hits.
            if (file.exists()) {
                if (!notePage.isInfoLoaded()) {
                    notePage.loadInfo();
                }
                // If the earlier loadInfo left the info unloaded, loading is tried once more here.
                // Line breaks are removed from the name because ".*" does not cross a line
                // terminator by default, so "ab", newline, "cd" would not match keyword cd.
                if ((notePage.isInfoLoaded() || notePage.loadInfo()) && compile.matcher(notePage.getName().replaceAll("\n", "")).matches()) {
                    PanelManager.SearchPageResult searchPageResult = new PanelManager.SearchPageResult();
                    searchPageResult.page = notePage;
                    searchPageResult.index = i;
                    arrayList.add(searchPageResult);
                    if (!findAll) {
                        return arrayList;
                    }
                    found = true;
                }
                PageInfo pageInfoCopy = notePage.getPageInfoCopy();
                if (pageInfoCopy != null) {
                    // OCR matching works on a copy of the page info; its hits are added to the
                    // page's regions and create a result only if the name did not already.
                    List<PdfOcrIndexer.OcrBlock> ocrMatches = searchOcrMatches(pageInfoCopy, ocrModels, i, compile, onSearchPageListener);
                    if (!ocrMatches.isEmpty()) {
                        notePage.addRecognizedRegions(ocrMatches);
                        if (!found) {
                            PanelManager.SearchPageResult searchPageResult2 = new PanelManager.SearchPageResult();
                            searchPageResult2.page = notePage;
                            searchPageResult2.index = i;
                            arrayList.add(searchPageResult2);
                            found = true;
                        }
                        if (!findAll) {
                            return arrayList;
                        }
                    }
                }
                // The text search receives the raw keyword rather than the compiled pattern, a
                // FileSource over the page file, and the recognition request whose callback may
                // report further results later.
                List<PdfOcrIndexer.OcrBlock> searchText = notePage.searchText(new FileSource(filePath), null, keyword, findAll, recognitionRequest);
                if (searchText.size() > 0) {
                    if (!found) {
                        PanelManager.SearchPageResult searchPageResult3 = new PanelManager.SearchPageResult();
                        searchPageResult3.page = notePage;
                        searchPageResult3.index = i;
                        arrayList.add(searchPageResult3);
                        found = true;
                    }
                    if (!findAll) {
                        return arrayList;
                    }
                    notePage.addRecognizedRegions(searchText);
                }
                // onFound is called once per matching page; a true answer stops the search with
                // the results so far.
                if (onSearchPageListener != null && found && onSearchPageListener.onFound(notePage)) {
                    return arrayList;
                }
            }
        }
        return arrayList;
    }

    /**
     * Deletes the whole recycled-notes directory tree; a failure is only logged.
     */
    public static void clearRecycledNotes() {
        try {
            FileUtils.deleteDirectory(new File(PanelManager.RECYCLED_NOTE_DIR));
        } catch (Exception e) {
            XLog.error("cleanRecyled", e);
        }
    }

    /**
     * Walks dirPath recursively and returns the absolute paths of .ncc notes whose name or pages
     * contain keyword. For document notes whose name does not match, OCR models are loaded from
     * the note's OCR file so recognized text can be searched; every note is then opened and
     * searched by searchNotePages with findAll false. The listener sees each note through onNext
     * and each hit through onFound, and a true answer from either ends the walk; after each
     * subdirectory, onNext(null) gives it the same chance.
     */
    public static List<String> searchNoteFiles(PanelManager panelManager, String dirPath, String keyword, PanelManager.OnSearchNoteListener onSearchNoteListener) {
        File file = new File(dirPath);
        ArrayList arrayList = new ArrayList();
        // Same literal substring pattern as in searchNotePages.
        Pattern compile = Pattern.compile(".*" + Pattern.quote(keyword) + ".*");
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File file2 : listFiles) {
                    List<NoteOcrModel> ocrModels = null;
                    if (file2.isFile()) {
                        String absolutePath = file2.getAbsolutePath();
                        // Only the .ncc suffix is checked; a file whose trailer holds no note info
                        // gives null and is skipped.
                        if (absolutePath.endsWith(".ncc")) {
                            NoteInfo noteInfo = getNoteInfo(absolutePath);
                            if (noteInfo != null) {
                                if (onSearchNoteListener != null && onSearchNoteListener.onNext(noteInfo)) {
                                    return arrayList;
                                }
                                if (compile.matcher(noteInfo.getName()).matches()) {
                                    arrayList.add(file2.getAbsolutePath());
                                    if (onSearchNoteListener != null && onSearchNoteListener.onFound(noteInfo)) {
                                        return arrayList;
                                    }
                                } else if (noteInfo.type == NoteInfo.NoteType.document) {
                                    NoteStorageInfo readNoteStorageInfoFromFile = readNoteStorageInfoFromFile(file2);
                                    ArrayList arrayList2 = new ArrayList();
                                    if (readNoteStorageInfoFromFile != null) {
                                        try {
                                            FileSource fileSource = new FileSource(file2.getAbsolutePath());
                                            // Each PageStorageInfo gives the start offset of a
                                            // page record; the source seeks there and parses a
                                            // PageInfo JSON string, and document pages contribute
                                            // their docIndex. An IOException abandons this scan
                                            // without a log.
                                            for (PageStorageInfo pageStorageInfo : readNoteStorageInfoFromFile.getPages()) {
                                                fileSource.seek(pageStorageInfo.getStart());
                                                Object stringToGson = Utils.stringToGson(Utils.readInputStreamString(fileSource), PageInfo.class);
                                                if (stringToGson instanceof PageInfo) {
                                                    PageInfo pageInfo = (PageInfo) stringToGson;
                                                    if (pageInfo.type == NoteInfo.PageType.document) {
                                                        arrayList2.add(pageInfo.docIndex);
                                                    }
                                                }
                                            }
                                        } catch (IOException ignored) {
                                        }
                                    }
                                    String pdfPath = noteInfo.getPdfPath();
                                    new File(pdfPath);
                                    String ocrPath = noteInfo.getOcrPath();
                                    File file4 = new File(ocrPath);
                                    // When the note's OCR path has no file, a second location is
                                    // tried: PDF_OCR_DOC_DIR plus the old PDF's file name plus
                                    // ".ocr", so an old PDF named book.pdf maps to book.pdf.ocr in
                                    // that directory.
                                    if (!file4.exists()) {
                                        File file5 = new File(noteInfo.getPdfOldPath());
                                        ocrPath = PanelManager.PDF_OCR_DOC_DIR + "/" + file5.getName() + ".ocr";
                                        file4 = new File(ocrPath);
                                    }
                                    if (file4.exists() && file4.isFile()) {
                                        try {
                                            // A broken OCR file is only logged, and ocrModels
                                            // stays null.
                                            Object stringToGson2 = Utils.stringToGson(Utils.readFromFile(ocrPath), PdfOcrModel.class);
                                            if (stringToGson2 instanceof PdfOcrModel) {
                                                ocrModels = ((PdfOcrModel) stringToGson2).getModels();
                                            }
                                        } catch (Exception e) {
                                            XLog.error("read ocr file", e);
                                        }
                                    }
                                }
                                try {
                                    // The note is reopened from its path and searched without a
                                    // listener; any exception is swallowed so one unreadable note
                                    // does not stop the walk.
                                    if (searchNotePages(panelManager, null, file2.getAbsolutePath(), keyword, ocrModels, null, false).size() > 0) {
                                        arrayList.add(file2.getAbsolutePath());
                                        if (onSearchNoteListener != null && onSearchNoteListener.onFound(noteInfo)) {
                                            return arrayList;
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } else {
                        // Subdirectories are searched recursively with the same listener, and
                        // their hits are merged into this list.
                        arrayList.addAll(searchNoteFiles(panelManager, file2.getAbsolutePath(), keyword, onSearchNoteListener));
                        if (onSearchNoteListener != null && onSearchNoteListener.onNext(null)) {
                            return arrayList;
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Rewrites an older note in the split format by opening it and saving it again. With
     * checkFormat the file must exist, and it is left alone, returning true, when a sibling
     * directory named like the file without suffix exists or its stored version is already split
     * or later. For document notes the OCR file found before saving is then moved into the note's
     * res dir as the file name without suffix plus ".ocr". Exceptions are logged and reported as
     * true.
     */
    public static boolean convertNoteFormat(PanelManager panelManager, String path, boolean checkFormat) {
        try {
            XLog.dbg("convert Note: " + path);
            if (checkFormat) {
                File file = new File(path);
                if (!file.exists()) {
                    return false;
                }
                if (new File(file.getParent() + "/" + FileUtils.getFileNameWithoutSuffix(path)).exists()) {
                    return true;
                }
                NoteInfo noteInfo = getNoteInfo(path);
                if (noteInfo != null) {
                    NoteInfo.NoteVersion noteVersion = noteInfo.version;
                    if (noteVersion != null && noteVersion.ordinal() >= NoteInfo.NoteVersion.split.ordinal()) {
                        return true;
                    }
                }
            }
            // Opening may already save the note once, since openNoteFile saves notes older than
            // split; the save below runs regardless.
            DocumentInfo documentInfo = openNote(panelManager, path);
            if (documentInfo == null) {
                XLog.dbg("convert: note null");
                return false;
            }
            documentInfo.noteInfo.getPdfPath();
            // The OCR location is captured before saveNote, because writeNoteContent can copy a
            // document note's PDF and OCR into the res dir and delete the originals.
            File file2 = new File(documentInfo.noteInfo.getOcrPath());
            // Marking the note unsynced makes the rewritten file count as changed for sync.
            documentInfo.noteInfo.setSynced(false);
            boolean saveNote = saveNote(panelManager, documentInfo, path, "");
            if (!panelManager.isDocumentNote(documentInfo.noteInfo)) {
                return saveNote;
            }
            // Non-document notes and notes without an OCR file return the save result directly.
            if (!file2.exists()) {
                return saveNote;
            }
            FileUtils.moveFile(file2, new File(NoteInfo.getResDir(path) + "/" + FileUtils.getFileNameWithoutSuffix(path) + ".ocr"));
            return saveNote;
        } catch (Exception e) {
            XLog.error("convert to new Note", e);
            return true;
        }
    }

    /**
     * Returns the sorted, distinct indexes of pages of an open note that match keyword, searching
     * with findAll true. For document notes the OCR models come from the note's OCR file or the
     * fallback under PDF_OCR_DOC_DIR; a missing file gives an empty model list, while a file that
     * exists but can't be parsed ends the search with no indexes. An exception from
     * searchNotePages is swallowed and leaves the list empty.
     */
    public static List<Integer> searchNotePageIndexes(PanelManager panelManager, DocumentInfo documentInfo, String keyword, PanelManager.OnSearchPageListener onSearchPageListener) {
        List<Integer> arrayList = new ArrayList<>();
        if (documentInfo == null) {
            return arrayList;
        }
        List<NoteOcrModel> ocrModels = null;
        Pattern.compile(".*" + Pattern.quote(keyword) + ".*");
        NoteInfo noteInfo = documentInfo.noteInfo;
        if (noteInfo == null) {
            return arrayList;
        }
        if (noteInfo.type == NoteInfo.NoteType.document) {
            String pdfPath = noteInfo.getPdfPath();
            new File(pdfPath);
            String ocrPath = noteInfo.getOcrPath();
            File file2 = new File(ocrPath);
            XLog.dbg("ocrFile: " + ocrPath);
            if (!file2.exists()) {
                File file3 = new File(noteInfo.getPdfOldPath());
                ocrPath = PanelManager.PDF_OCR_DOC_DIR + "/" + file3.getName() + ".ocr";
                file2 = new File(ocrPath);
            }
            if (file2.exists() && file2.isFile()) {
                PdfOcrModel pdfOcrModel = null;
                try {
                    String readFromFile = Utils.readFromFile(ocrPath);
                    XLog.dbg("ocrPath: " + ocrPath);
                    Object stringToGson = Utils.stringToGson(readFromFile, PdfOcrModel.class);
                    if (stringToGson instanceof PdfOcrModel) {
                        pdfOcrModel = (PdfOcrModel) stringToGson;
                    }
                } catch (IOException e) {
                    XLog.error("read ocr file", e);
                }
                if (pdfOcrModel == null) {
                    return arrayList;
                }
                new ArrayList();
                try {
                    ocrModels = pdfOcrModel.getModels();
                } catch (Exception ignored) {
                }
            } else {
                // No OCR file means an empty model list rather than null, so the docIndex range
                // check in searchOcrMatches just fails for every page.
                ocrModels = new ArrayList<>();
            }
        }
        try {
            List<PanelManager.SearchPageResult> searchNotePages = searchNotePages(panelManager, documentInfo, documentInfo.noteInfo.getNotePath(), keyword, ocrModels, onSearchPageListener, true);
            for (PanelManager.SearchPageResult searchPageResult : searchNotePages) {
                // The contains check keeps indexes distinct, and sorting orders them: hits at
                // pages 3 and 1 give [1, 3].
                if (!arrayList.contains(Integer.valueOf(searchPageResult.index))) {
                    arrayList.add(Integer.valueOf(searchPageResult.index));
                }
            }
            if (!searchNotePages.isEmpty()) {
                Collections.sort(arrayList);
            }
        } catch (Exception ignored) {
        }
        XLog.dbg("results: " + arrayList.size());
        return arrayList;
    }

    /**
     * Copies a note to destPath, refusing when destPath exists; any failure, including a source
     * with no readable note info, gives false. Notes older than split are copied byte for byte
     * with their sibling PDF and OCR files. Split notes are copied, then, if the source res dir
     * exists, the copy's stored note info is pointed at a res dir named after the destination
     * file, marked unsynced and rewritten in place by updateNoteInfo before the directory itself
     * is copied.
     */
    public static boolean copyNoteFile(PanelManager panelManager, String srcPath, String destPath, boolean newId) {
        try {
            File file = new File(destPath);
            if (file.exists()) {
                return false;
            }
            File file2 = new File(srcPath);
            NoteInfo noteInfo = getNoteInfo(srcPath);
            if (noteInfo.version.ordinal() < NoteInfo.NoteVersion.split.ordinal()) {
                Utils.copyFile(file2, file);
                copyNotePdf(file2.getAbsolutePath(), destPath);
                return true;
            }
            FileUtils.copyFile(file2, file);
            File file3 = new File(noteInfo.getResWithDir());
            if (file3.exists()) {
                String fileNameWithoutSuffix = FileUtils.getFileNameWithoutSuffix(destPath);
                String fileNameWithoutSuffix2 = FileUtils.getFileNameWithoutSuffix(srcPath);
                String resWithDir = file.getParent() + "/" + fileNameWithoutSuffix + NoteInfo.resSuffix;
                // Different file names always get a fresh note id so the two notes stay distinct;
                // with the same name, as when copying into another directory, a new id is given
                // only when newId asks for it.
                if (!fileNameWithoutSuffix.equals(fileNameWithoutSuffix2)) {
                    NoteInfo noteInfo2 = getNoteInfo(destPath);
                    noteInfo2.setResWithSuffix(fileNameWithoutSuffix);
                    noteInfo2.id = NoteInfo.generalId();
                    noteInfo2.setSynced(false);
                    updateNoteInfo(noteInfo2, destPath, panelManager);
                    resWithDir = noteInfo2.getResWithDir();
                } else {
                    NoteInfo noteInfo3 = getNoteInfo(destPath);
                    noteInfo3.setResWithSuffix(fileNameWithoutSuffix);
                    if (newId) {
                        noteInfo3.id = NoteInfo.generalId();
                    }
                    noteInfo3.setSynced(false);
                    resWithDir = noteInfo3.getResWithDir();
                    updateNoteInfo(noteInfo3, destPath, panelManager);
                }
                // The res dir is copied after the trailer update; if copying fails, the copied
                // note file is deleted so no note is left without its pages.
                if (!FileUtils.copyDirectory(file3, new File(resWithDir))) {
                    file.delete();
                    return false;
                }
            }
        } catch (Exception e) {
            XLog.error("copyNoteFile", e);
            return false;
        }
        return true;
    }

    /**
     * Overwrites the file with the node serialized as JSON; an IOException is logged and reported
     * as false.
     */
    public static boolean writeNodeFile(String path, NoteFileNode noteFileNode) {
        try {
            Utils.writeToFile(path, Utils.gsonToString(noteFileNode));
            return true;
        } catch (IOException e) {
            XLog.error("write note file node(insertFileToNode)", e);
            return false;
        }
    }

    /**
     * Copies the .pdf and .pdf.ocr siblings of the source note to the matching names beside the
     * destination.
     */
    public static boolean copyNotePdf(String srcPath, String destPath) {
        return copyOrMovePdf(srcPath, destPath, true);
    }

    /**
     * Replaces the note info stored in a note file without rewriting the rest. For end marker 92
     * or 85 it reads both offsets, truncates the file at the note info offset and appends the new
     * info as a 4-byte length plus JSON bytes, then the two offsets unchanged and marker 92.
     * Because the note info is the last record before the trailer, nothing else moves: a file with
     * note info at 900 and new JSON of 150 bytes ends at 900 + 4 + 150 + 12 = 1066 bytes. Other
     * markers leave the file alone and still return true.
     */
    public static boolean updateNoteInfo(NoteInfo noteInfo, String path, PanelManager panelManager) {
        if (!new File(path).exists()) {
            return false;
        }
        if (getNoteInfo(path) == null) {
            return false;
        }
        FileSource fileSource = null;
        RandomAccessFile randomAccessFile = null;
        try {
            FileSource source = new FileSource(path);
            fileSource = source;
            randomAccessFile = new RandomAccessFile(path, "rw");
            long length = source.length();
            source.seek(length - 4);
            byte[] buffer = new byte[4];
            int tail = Utils.readInputStreamInt(source, buffer);
            if (tail == 92 || tail == 85) {
                // the file ends with the storage info offset, the note info offset and the end marker
                source.seek(length - 12);
                int storageInfoOffset = Utils.readInputStreamInt(source, buffer);
                int noteInfoOffset = Utils.readInputStreamInt(source, buffer);
                // The read source is closed before truncation through the RandomAccessFile, and
                // nulled so the finally does not close it again.
                source.close();
                fileSource = null;
                long offset = noteInfoOffset;
                randomAccessFile.setLength(offset);
                randomAccessFile.seek(offset);
                byte[] bytes = Utils.gsonToString(noteInfo).getBytes();
                randomAccessFile.write(Utils.intToByteArray(bytes.length));
                randomAccessFile.write(bytes);
                randomAccessFile.write(Utils.intToByteArray(storageInfoOffset));
                randomAccessFile.write(Utils.intToByteArray(noteInfoOffset));
                randomAccessFile.write(Utils.intToByteArray(92));
                randomAccessFile.close();
                // When this path is the note open in the panel, the panel's copy of the info is
                // replaced too, keeping it in step with the file.
                if (panelManager != null && path.equals(panelManager.getNotePath())) {
                    panelManager.setNoteInfo(noteInfo);
                }
            }
            return true;
        } catch (Exception e) {
            XLog.error("updateNoteInfo: " + path, e);
            return false;
        } finally {
            // Both handles are closed here on every exit; close errors are ignored.
            try {
                if (fileSource != null) {
                    fileSource.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies a page file into destDir and returns the new absolute path, or null when the source
     * is missing or its directory copy fails. With newId the copy is named after a fresh PageInfo
     * id, and its stored page info is loaded, given that id and written back, so file name and
     * stored id agree; otherwise the copy keeps the source name. A directory beside the page named
     * like the page without suffix is copied too, under the new id or the old name, and a failed
     * directory copy deletes the copied page file.
     */
    public static String copyPageFile(PanelManager panelManager, String pagePath, String destDir, boolean newId) throws IOException {
        File file = new File(pagePath);
        if (file.exists()) {
            File file2 = new File(destDir);
            file2.mkdirs();
            String fileNameWithoutSuffix = FileUtils.getFileNameWithoutSuffix(pagePath);
            String generalId;
            File file3;
            if (newId) {
                generalId = PageInfo.generalId();
                file3 = new File(NotePage.buildPath(destDir, generalId));
            } else {
                file3 = new File(NotePage.buildPath(destDir, fileNameWithoutSuffix));
                generalId = "";
            }
            XLog.dbg("copy page file: " + file.getAbsolutePath() + " -> " + file3.getAbsolutePath());
            FileUtils.copyFile(file, file3);
            File file4 = new File(file.getParent() + "/" + fileNameWithoutSuffix);
            if (file4.exists()) {
                if (newId) {
                    if (!FileUtils.copyDirectory(file4, new File(destDir + "/" + generalId))) {
                        file3.delete();
                        return null;
                    }
                } else if (!FileUtils.copyDirectory(file4, new File(file2.getAbsolutePath() + "/" + fileNameWithoutSuffix))) {
                    file3.delete();
                    return null;
                }
            }
            if (newId) {
                NotePage createPage = NotePage.createPage(panelManager);
                createPage.setFile(file3.getAbsolutePath());
                createPage.loadInfo();
                createPage.getPageInfo().id = generalId;
                createPage.updateStoredInfo();
            }
            return file3.getAbsolutePath();
        }
        return null;
    }

    /**
     * Writes the note-ware info JSON to the path from PanelManager; the result of writeToFile is
     * returned, and an IOException gives false.
     */
    public static boolean saveNoteWareInfo(NoteWareInfo noteWareInfo) {
        try {
            return Utils.writeToFile(PanelManager.getNoteWareInfoFilePath(), Utils.gsonToString(noteWareInfo));
        } catch (IOException e) {
            XLog.error("write NoteWareInfo", e);
            return false;
        }
    }

    /**
     * Writes an empty node list to dirPath/nodes.json and returns it even when the write fails.
     */
    public static NoteFileNode createNodeFile(String dirPath) {
        NoteFileNode noteFileNode = new NoteFileNode();
        writeNodeFile(getNodeFilePath(dirPath), noteFileNode);
        return noteFileNode;
    }

    /**
     * Writes the page usn list to page_usn.json in resDir, creating resDir first.
     */
    public static boolean savePageFileInfo(String resDir, PageFileInfoList pageFileInfoList) {
        File file = new File(getPageUsnPath(resDir));
        file.getParentFile().mkdirs();
        try {
            Utils.writeToFile(file.getAbsolutePath(), Utils.gsonToString(pageFileInfoList));
            return true;
        } catch (IOException e) {
            XLog.error("write page file info", e);
            return false;
        }
    }

    /**
     * Linear search returning the first entry with an equal id; a null id gives null without
     * scanning.
     */
    public static PageFileInfo findPageFileInfo(PageFileInfoList pageFileInfoList, String id) {
        if (id == null) {
            return null;
        }
        for (PageFileInfo pageFileInfo : pageFileInfoList.infos) {
            if (id.equals(pageFileInfo.id)) {
                return pageFileInfo;
            }
        }
        return null;
    }

    /**
     * Builds a note file name from "N", Utils.currentTime() and the last six characters of
     * Utils.getUUID32(): a time of 123 and a UUID ending in a1b2c3 give N123a1b2c3.ncc.
     * moveNoteFile uses it to find a free name.
     */
    public static String generateNoteFileName() {
        String uuid32 = Utils.getUUID32();
        return "N" + Utils.currentTime() + uuid32.substring(uuid32.length() - 6) + ".ncc";
    }

    /**
     * Loads the node list of a directory, or of the directory holding path when path is an
     * existing file, such as an existing nodes.json. A read failure writes and returns a fresh
     * empty node; content that does not parse into a NoteFileNode gives null.
     */
    public static NoteFileNode loadNodeFile(String path) {
        Object stringToGson;
        if (new File(path).isFile()) {
            path = new File(path).getParent();
        }
        String nodeFilePath = getNodeFilePath(path);
        try {
            stringToGson = Utils.stringToGson(Utils.readFromFile(nodeFilePath), NoteFileNode.class);
        } catch (IOException e) {
            XLog.error("read file node", e);
            return createNodeFile(path);
        }
        if (stringToGson instanceof NoteFileNode) {
            return (NoteFileNode) stringToGson;
        }
        return null;
    }

    /**
     * Unlike loadNodeFile, returns null when nodes.json does not exist, so callers can rebuild the
     * list through syncNodeFiles; a read error still creates an empty one.
     */
    public static NoteFileNode loadExistingNodeFile(String dirPath) {
        Object stringToGson;
        String nodeFilePath = getNodeFilePath(dirPath);
        try {
            if (new File(nodeFilePath).exists()) {
                stringToGson = Utils.stringToGson(Utils.readFromFile(nodeFilePath), NoteFileNode.class);
            } else {
                return null;
            }
        } catch (IOException e) {
            XLog.error("read file node", e);
            return createNodeFile(dirPath);
        }
        if (stringToGson instanceof NoteFileNode) {
            return (NoteFileNode) stringToGson;
        }
        return null;
    }

    /**
     * Reads the note-ware info from its fixed path; any failure, including a missing file, is
     * logged and gives null.
     */
    public static NoteWareInfo getLocalNoteWareInfo() {
        try {
            Object stringToGson = Utils.stringToGson(Utils.readFromFile(PanelManager.getNoteWareInfoFilePath()), NoteWareInfo.class);
            if (stringToGson instanceof NoteWareInfo) {
                return (NoteWareInfo) stringToGson;
            }
            return null;
        } catch (Exception e) {
            XLog.error("getLocalNoteWareInfo", e);
            return null;
        }
    }

    /**
     * Every directory keeps its note order in nodes.json.
     */
    public static String getNodeFilePath(String dirPath) {
        return dirPath + "/nodes.json";
    }

    /**
     * Reads the note info JSON through the trailer: the format version must be at least
     * jsonVersion and the end marker 92 or 85, and the int eight bytes before the end gives the
     * offset where the JSON string starts. Info stored without an "id" key gets id "old", which
     * saveNote later replaces. The file pointer is left where the read stopped, and any failure
     * gives null.
     */
    public static NoteInfo readNoteInfo(FileSource fileSource) {
        try {
            if (getNoteVersion(fileSource).isAtLeast(DataVersion.jsonVersion)) {
                long length = fileSource.length();
                fileSource.seek(length - 4);
                byte[] buffer = new byte[4];
                int readInputStreamInt = Utils.readInputStreamInt(fileSource, buffer);
                if (readInputStreamInt == 92 || readInputStreamInt == 85) {
                    fileSource.seek(length - 8);
                    fileSource.seek(Utils.readInputStreamInt(fileSource, buffer));
                    String readInputStreamString = Utils.readInputStreamString(fileSource);
                    Object stringToGson = Utils.stringToGson(readInputStreamString, NoteInfo.class);
                    if (stringToGson instanceof NoteInfo) {
                        NoteInfo noteInfo = (NoteInfo) stringToGson;
                        if (!readInputStreamString.contains("\"id\":")) {
                            noteInfo.id = "old";
                        }
                        String path = fileSource.getPath();
                        // The note path is taken from the source only when PanelManager counts
                        // that path as a note path.
                        if (path != null && PanelManager.isNotePath(path)) {
                            noteInfo.setNotePath(path);
                        }
                        return noteInfo;
                    }
                }
            }
        } catch (Exception e) {
            XLog.error("getNoteInfo", e);
        }
        return null;
    }

    /**
     * Opens the file, reads its note info, sets its path and, for old versions, its name;
     * directories and missing files give null, and the source is closed on every exit.
     */
    public static NoteInfo getNoteInfo(String path) {
        File file = new File(path);
        if (file.exists() && !file.isDirectory()) {
            FileSource fileSource = null;
            try {
                fileSource = new FileSource(path);
                NoteInfo readNoteInfo = readNoteInfo(fileSource);
                if (readNoteInfo != null) {
                    readNoteInfo.setNotePath(path);
                    initNoteName(readNoteInfo, path);
                }
                return readNoteInfo;
            } catch (Exception e) {
                XLog.error("getNoteInfo", e);
                return null;
            } finally {
                if (fileSource != null) {
                    try {
                        fileSource.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the storage info through the trailer: the version must be at least onlyMaterials, the
     * end marker 92, 55 or 85, and the int twelve bytes before the end an offset between 0 and the
     * file length, whose JSON must parse into a NoteStorageInfo. Example: a 2000-byte file ending
     * in offsets 1500 and 1700 and marker 92 yields the JSON at 1500. The earlier file position is
     * restored afterwards only when it was above zero.
     */
    public static NoteStorageInfo readNoteStorageInfo(FileSource fileSource) {
        if (!getNoteVersion(fileSource).isAtLeast(DataVersion.onlyMaterials)) {
            return null;
        }
        long position = -1;
        try {
            try {
                position = fileSource.getFilePointer();
                long length = fileSource.length();
                fileSource.seek(length - 4);
                byte[] buffer = new byte[4];
                int readInputStreamInt = Utils.readInputStreamInt(fileSource, buffer);
                if (readInputStreamInt != 92 && readInputStreamInt != 55) {
                    if (readInputStreamInt != 85) {
                        return null;
                    }
                }
                fileSource.seek(length - 12);
                int readInputStreamInt2 = Utils.readInputStreamInt(fileSource, buffer);
                if (readInputStreamInt2 >= 0 && readInputStreamInt2 <= length) {
                    fileSource.seek(readInputStreamInt2);
                    Object stringToGson = Utils.stringToGson(Utils.readInputStreamString(fileSource), NoteStorageInfo.class);
                    if (stringToGson instanceof NoteStorageInfo) {
                        return (NoteStorageInfo) stringToGson;
                    }
                    XLog.dbg("not NoteStorageInfo");
                    return null;
                }
                // An offset outside the file is logged and gives null instead of seeking past the
                // end.
                XLog.dbg("note storage contentCount: " + readInputStreamInt2);
                return null;
            } catch (IOException e) {
                XLog.error("getNoteStorageInfo", e);
                return null;
            }
        } finally {
            if (position > 0) {
                try {
                    fileSource.seek(position);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Opens a new FileSource on the file; failure to open it gives null.
     */
    public static NoteStorageInfo readNoteStorageInfoFromFile(File file) {
        try {
            return readNoteStorageInfo(new FileSource(file.getAbsolutePath()));
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * The version is the second header int, valid only when the first int equals the header
     * constant writeNoteContent writes; any other first int, including the second header value
     * readNoteHead accepts, or a read error gives DataVersion.unknown. The pointer is moved to 0
     * and, when it was above zero, put back.
     */
    public static DataVersion getNoteVersion(FileSource fileSource) {
        long position = -1;
        try {
            try {
                position = fileSource.getFilePointer();
                fileSource.seek(0L);
                byte[] buffer = new byte[4];
                if (Utils.readInputStreamInt(fileSource, buffer) != 538510377) {
                    return DataVersion.unknown;
                }
                return DataVersion.fromValue(Utils.readInputStreamInt(fileSource, buffer));
            } catch (Exception e) {
                XLog.error("getNoteVersion", e);
                return DataVersion.unknown;
            }
        } finally {
            if (position > 0) {
                try {
                    fileSource.seek(position);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Describes a path for the note-ware list. A file must be a note path with readable note info,
     * else null; its date, id and name come from that info, and its path is made relative by
     * removeNoteDir. A directory, or any path ending in a slash, gets the current time,
     * isDirectory true, and the id and name of a newly built NoteInfo.
     */
    public static NoteWareFileInfo getNoteWareFileInfo(String path) {
        NoteWareFileInfo noteWareFileInfo = null;
        if (!new File(path).isDirectory() && !path.endsWith("/")) {
            if (!PanelManager.isNotePath(path)) {
                return null;
            }
            NoteInfo noteInfo = getNoteInfo(path);
            if (noteInfo != null) {
                noteWareFileInfo = new NoteWareFileInfo();
                noteWareFileInfo.date = noteInfo.date;
                noteWareFileInfo.isDirectory = false;
                noteWareFileInfo.path = PanelManager.removeNoteDir(path);
                if (noteInfo == null) {
                    noteInfo = new NoteInfo();
                    noteInfo.setUsn(0L);
                    noteInfo.setLastSyncUSN(0L);
                }
                noteWareFileInfo.id = noteInfo.id;
                noteWareFileInfo.name = noteInfo.getName();
            }
            return noteWareFileInfo;
        }
        NoteWareFileInfo noteWareFileInfo2 = new NoteWareFileInfo();
        noteWareFileInfo2.date = Utils.currentTime();
        noteWareFileInfo2.path = PanelManager.removeNoteDir(path);
        NoteInfo noteInfo2 = new NoteInfo();
        noteWareFileInfo2.id = noteInfo2.id;
        noteWareFileInfo2.name = noteInfo2.getName();
        noteWareFileInfo2.isDirectory = true;
        return noteWareFileInfo2;
    }

    /**
     * Reads note-ware info from any path; failures and JSON of another type give null.
     */
    public static NoteWareInfo getNoteWareInfoFromFile(String path) {
        try {
            Object stringToGson = Utils.stringToGson(Utils.readFromFile(path), NoteWareInfo.class);
            if (stringToGson != null && (stringToGson instanceof NoteWareInfo)) {
                return (NoteWareInfo) stringToGson;
            }
            return null;
        } catch (Exception e) {
            XLog.error("getNoteWareInfoFromFile", e);
            return null;
        }
    }

    /**
     * Per-page usn records live in page_usn.json inside the note's res dir.
     */
    public static String getPageUsnPath(String resDir) {
        return resDir + "/page_usn.json";
    }

    /**
     * MD5 of the password with a fixed suffix appended; readNoteHead and verifyNotePassword
     * compare the stored string against this value, so changing the suffix would make every stored
     * password stop matching.
     */
    public static String encryptPassword(String password) throws NoSuchAlgorithmException {
        return Utils.getMD5(password + "293");
    }

    /**
     * Adds the file's name to its directory's node list at position, appending when position is
     * negative or past the end: [a, b, c] with d at 1 becomes [a, d, b, c], and at 7 [a, b, c, d].
     * A name already listed returns true without writing. Without a nodes.json the list is rebuilt
     * from disk by syncNodeFiles, which picks the file up there.
     */
    public static boolean insertNoteFile(String path, int position) {
        File file = new File(path);
        file.getAbsolutePath();
        File parentFile = file.getParentFile();
        String nodeFilePath = getNodeFilePath(parentFile.getAbsolutePath());
        NoteFileNode loadExistingNodeFile = loadExistingNodeFile(parentFile.getAbsolutePath());
        if (loadExistingNodeFile != null) {
            String name = file.getName();
            List<String> files = loadExistingNodeFile.getFiles();
            if (files.contains(name)) {
                return true;
            }
            if (position < 0 || position >= files.size()) {
                files.add(name);
            } else {
                files.add(position, name);
            }
            return writeNodeFile(nodeFilePath, loadExistingNodeFile);
        }
        syncNodeFiles(parentFile.getAbsolutePath());
        return true;
    }

    /**
     * A plain prefix test against the absolute backup directory path, so a relative path never
     * counts as a backup.
     */
    public static boolean isBackupNote(String path) {
        return path.startsWith(new File(PanelManager.BACKUP_NOTE_DIR).getAbsolutePath());
    }

    /**
     * True when the note has a sibling directory named like the file without suffix, when its
     * stored version is split or later, or when its note info can't be read; false for a missing
     * file, an older version or an exception. Because unreadable info counts as new, moveNoteFile
     * never tries to convert such files.
     */
    public static boolean isNewNoteFormat(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            if (new File(file.getParent() + "/" + FileUtils.getFileNameWithoutSuffix(path)).exists()) {
                return true;
            }
            NoteInfo noteInfo = getNoteInfo(path);
            if (noteInfo == null) {
                return true;
            }
            NoteInfo.NoteVersion noteVersion = noteInfo.version;
            if (noteVersion != null && noteVersion.ordinal() >= NoteInfo.NoteVersion.split.ordinal()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            XLog.error("isNewNoteFormat", e);
            return false;
        }
    }

    /**
     * A snapshot taken under the list's lock; the answer can change as soon as it returns.
     */
    public static boolean isSaving(String path) {
        boolean contains;
        synchronized (savingPaths) {
            contains = savingPaths.contains(path);
        }
        return contains;
    }

    /**
     * Walks dirPath recursively and collects .ncc notes whose stored info has favor set; every
     * subdirectory is entered, res dirs included.
     */
    public static List<String> listFavoriteNotes(String dirPath) {
        File file = new File(dirPath);
        ArrayList arrayList = new ArrayList();
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File file2 : listFiles) {
                    if (file2.isFile()) {
                        String absolutePath = file2.getAbsolutePath();
                        if (absolutePath.endsWith(".ncc")) {
                            NoteInfo noteInfo = getNoteInfo(absolutePath);
                            if (noteInfo != null && noteInfo.favor) {
                                arrayList.add(file2.getAbsolutePath());
                            }
                        }
                    } else {
                        arrayList.addAll(listFavoriteNotes(file2.getAbsolutePath()));
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Lists .ncc files directly inside the backup directory, most recently modified first.
     */
    public static List<String> listBackupNotes() {
        File file = new File(PanelManager.BACKUP_NOTE_DIR);
        ArrayList arrayList = new ArrayList();
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File file2 : listFiles) {
                    if (file2.isFile() && file2.getAbsolutePath().endsWith(".ncc")) {
                        arrayList.add(file2.getAbsolutePath());
                    }
                }
            }
        }
        // The comparator uses only the sign of the long difference, so large gaps can't overflow
        // an int: modified at 200 against 100 gives -1, putting the newer file first.
        Collections.sort(arrayList, (first, second) -> {
            long lastModified = new File((String) first).lastModified() - new File((String) second).lastModified();
            if (lastModified > 0) {
                return -1;
            }
            return lastModified == 0 ? 0 : 1;
        });
        return arrayList;
    }

    /**
     * True while any page file read in readNoteV2 is in progress.
     */
    public static boolean isReadingNote() {
        return readCount > 0;
    }

    /**
     * Reconciles dirPath's nodes.json with the .ncc files found there and returns their absolute
     * paths in display order. Listed names are resolved against dirPath, kept if the file exists
     * and dropped otherwise; files on disk not in the list are put in front. The node is
     * rewritten, holding bare file names, only when something changed. Without a readable
     * nodes.json a new one is built from the files on disk in the order they were found.
     */
    public static List<String> syncNodeFiles(String dirPath) {
        List listFiles = Utils.listFiles(dirPath, ".ncc", true);
        if (listFiles == null) {
            listFiles = new ArrayList();
        }
        String nodeFilePath = getNodeFilePath(dirPath);
        XLog.dbg("local files: " + listFiles.size());
        ArrayList arrayList = new ArrayList();
        if (new File(nodeFilePath).exists()) {
            try {
                Object stringToGson = Utils.stringToGson(Utils.readFromFile(nodeFilePath), NoteFileNode.class);
                if (stringToGson instanceof NoteFileNode) {
                    NoteFileNode noteFileNode = (NoteFileNode) stringToGson;
                    Iterator<String> it = noteFileNode.getFiles().iterator();
                    boolean changed = false;
                    while (it.hasNext()) {
                        String next = it.next();
                        // Entries that are res dirs are never treated as notes.
                        if (NoteInfo.isResDir(next)) {
                            continue;
                        }
                        if (!next.startsWith("/")) {
                            next = new File(dirPath + "/" + next).getAbsolutePath();
                        }
                        if (new File(next).exists()) {
                            arrayList.add(next);
                            // Removing each listed path leaves in listFiles only the files
                            // nodes.json does not know.
                            listFiles.remove(next);
                        } else {
                            changed = true;
                        }
                    }
                    // local files missing from the node list go to the front
                    Iterator it2 = listFiles.iterator();
                    while (it2.hasNext()) {
                        String localPath = (String) it2.next();
                        if (!NoteInfo.isResDir(localPath)) {
                            // Each unknown file goes to index 0, so they end up reversed: unknown
                            // x then y before a listed a give [y, x, a].
                            arrayList.add(0, localPath);
                            changed = true;
                        }
                    }
                    if (changed) {
                        List<String> files = noteFileNode.getFiles();
                        files.clear();
                        Iterator it3 = arrayList.iterator();
                        while (it3.hasNext()) {
                            files.add(new File((String) it3.next()).getName());
                        }
                        Utils.writeToFile(nodeFilePath, Utils.gsonToString(noteFileNode));
                    }
                    return arrayList;
                }
            } catch (IOException e) {
                XLog.error("read node json file", e);
            }
        }
        // Reached when nodes.json is missing, unreadable or not a NoteFileNode.
        NoteFileNode noteFileNode2 = new NoteFileNode();
        Iterator it4 = listFiles.iterator();
        List<String> files2 = noteFileNode2.getFiles();
        ArrayList arrayList2 = new ArrayList();
        while (it4.hasNext()) {
            String localPath = (String) it4.next();
            if (!NoteInfo.isResDir(localPath)) {
                arrayList2.add(localPath);
                files2.add(new File(localPath).getName());
            }
        }
        try {
            Utils.writeToFile(nodeFilePath, Utils.gsonToString(noteFileNode2));
        } catch (IOException e2) {
            XLog.error("write note file node", e2);
        }
        return arrayList2;
    }

    /**
     * Every file under the directory, at any depth; empty when the directory is missing or holds
     * only empty directories.
     */
    public static List<File> listFiles(File dir) {
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(listFiles(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    /**
     * Collects note files below a directory: ordinary directories are entered recursively, while
     * files and res dirs are tested with PanelManager.isNoteFile, so a res dir is never searched
     * for nested notes.
     */
    public static List<File> listNoteFiles(File file) {
        ArrayList arrayList = new ArrayList();
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            return arrayList;
        }
        for (File file2 : listFiles) {
            String absolutePath = file2.getAbsolutePath();
            if (!file2.isDirectory() || NoteInfo.isResDir(absolutePath)) {
                if (PanelManager.isNoteFile(file2)) {
                    arrayList.add(file2);
                }
            } else {
                arrayList.addAll(listNoteFiles(file2));
            }
        }
        return arrayList;
    }

    /**
     * Lists the recycled directory's top-level .ncc files and any directories that are not res
     * dirs, most recently modified first with the same sign-based comparison as listBackupNotes.
     */
    public static List<String> listRecycledNotes() {
        File file = new File(PanelManager.RECYCLED_NOTE_DIR);
        ArrayList arrayList = new ArrayList();
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File file2 : listFiles) {
                    if (file2.isFile()) {
                        if (file2.getAbsolutePath().endsWith(".ncc")) {
                            arrayList.add(file2.getAbsolutePath());
                        }
                    } else if (file2.isDirectory() && !NoteInfo.isResDir(file2.getAbsolutePath())) {
                        arrayList.add(file2.getAbsolutePath());
                    }
                }
            }
        }
        Collections.sort(arrayList, (first, second) -> {
            long lastModified = new File((String) first).lastModified() - new File((String) second).lastModified();
            if (lastModified > 0) {
                return -1;
            }
            return lastModified == 0 ? 0 : 1;
        });
        return arrayList;
    }

    /**
     * Opens a note with its page content loaded.
     */
    public static DocumentInfo openNote(PanelManager panelManager, String path) throws Exception {
        return openNoteFile(panelManager, path, true);
    }

    /**
     * Opens the note at path into a DocumentInfo, or returns null when the file is missing or
     * can't be restored; exceptions from restoreNote, such as NotePasswordException thrown by
     * readNoteHead, propagate after the source is closed. On success the name and note path are
     * filled in, document notes older than split get their PDF and OCR copied from the old
     * location when only the old copy exists, and notes older than split are then saved once
     * through the panel manager.
     */
    public static DocumentInfo openNoteFile(PanelManager panelManager, String path, boolean loadContent) throws Exception {
        System.currentTimeMillis();
        if (!new File(path).exists()) {
            XLog.error("note file not exists: " + path);
            return null;
        }
        FileSource fileSource = null;
        DocumentInfo documentInfo = null;
        boolean restored = false;
        try {
            File file = new File(path);
            if (file.exists()) {
                // files under 100 MB are buffered
                fileSource = new FileSource(path, file.length() < 104857600, false);
                // mErrorNote is cleared before reading because readNote sets it when a page fails
                // under tolerateErrors.
                panelManager.mErrorNote = false;
                documentInfo = restoreNote(panelManager, fileSource, loadContent);
                restored = documentInfo != null;
                if (documentInfo != null) {
                    panelManager.mErrorNote = false;
                }
            }
        } finally {
            if (fileSource != null) {
                fileSource.close();
            }
        }
        if (restored) {
            NoteInfo noteInfo = documentInfo.noteInfo;
            initNoteName(noteInfo, path);
            noteInfo.setNotePath(path);
            // For document notes older than split, pdfOldPath's file and its .ocr are copied, not
            // moved, to the current names only when the current ones do not exist, so old.pdf.ocr
            // becomes new.pdf.ocr.
            if (noteInfo.type == NoteInfo.NoteType.document && (noteInfo.version == null || noteInfo.version.ordinal() < NoteInfo.NoteVersion.split.ordinal())) {
                String pdfPath = noteInfo.getPdfPath();
                String pdfOldPath = noteInfo.getPdfOldPath();
                File file2 = new File(pdfPath);
                File file3 = new File(pdfOldPath);
                if (!file2.exists() && file3.exists()) {
                    FileUtils.copyFile(file3, file2);
                }
                String newOcrPath = pdfPath + ".ocr";
                File file4 = new File(newOcrPath);
                String oldOcrPath = pdfOldPath + ".ocr";
                File file5 = new File(oldOcrPath);
                XLog.dbg("old ocr: " + oldOcrPath + ", " + file5.exists());
                XLog.dbg("new ocr: " + file4.exists());
                if (file5.exists() && !file4.exists()) {
                    FileUtils.copyFile(file5, file4);
                }
            }
            documentInfo.filePath = path;
            documentInfo.noteInfo.setNotePath(path);
            // Notes older than split are saved right after opening, so each opening of such a note
            // writes it back through the panel manager.
            if (noteInfo.version == null || noteInfo.version.ordinal() < NoteInfo.NoteVersion.split.ordinal()) {
                panelManager.saveNote(documentInfo, path);
            }
        }
        return documentInfo;
    }

    /**
     * Moves a listed file to position in its directory's node list: [a, b, c] moving c to 0 gives
     * [c, a, b]. Position must lie within the list as it is before the move; a missing file, no
     * nodes.json, a bad position or an unlisted name give false.
     */
    public static boolean moveItemInNode(String path, int position) {
        File file = new File(path);
        if (!file.exists()) {
            XLog.dbg("moveItem file not exists");
            return false;
        }
        NoteFileNode loadExistingNodeFile = loadExistingNodeFile(file.getParent());
        if (loadExistingNodeFile == null) {
            XLog.dbg("moveItem node = null");
            return false;
        }
        int size = loadExistingNodeFile.getFiles().size();
        if (position < 0 || position >= size) {
            XLog.dbg("moveItem bad position");
            return false;
        }
        List<String> files = loadExistingNodeFile.getFiles();
        if (files.remove(file.getName())) {
            files.add(position, file.getName());
            writeNodeFile(getNodeFilePath(new File(path).getParent()), loadExistingNodeFile);
            return true;
        }
        return false;
    }

    /**
     * Moves a note and its res dir into destDir and returns the new path, or null on failure.
     * Notes in a format older than split are converted first unless they are cloud files, and a
     * failed conversion cancels the move. The note keeps its name when that is free in destDir;
     * otherwise up to ten generated names are tried. The res dir follows the note, a failed res
     * move puts the note file back, and the moved note's info is marked unsynced and rewritten
     * with updateNoteInfo before the source directory's node list drops the name.
     */
    public static String moveNoteFile(PanelManager panelManager, String srcPath, String destDir) {
        XLog.dbg("moveNoteFile: " + srcPath + " -> " + destDir);
        File file2 = new File(srcPath);
        File file3 = new File(destDir);
        if (!file3.exists()) {
            file3.mkdirs();
        }
        // mkdirs may fail, so the directory's existence is checked again rather than its return
        // value.
        if (!file3.exists()) {
            return null;
        }
        // Empty files are moved as they are, without conversion.
        if (PanelManager.isNotePath(srcPath) && !isNewNoteFormat(srcPath) && new File(srcPath).length() != 0) {
            NoteInfo noteInfo = getNoteInfo(srcPath);
            if (noteInfo == null) {
                return null;
            }
            if (!noteInfo.isCloudFile() && !convertNoteFormat(panelManager, srcPath, false)) {
                XLog.error("moveNoteFile, convert format failure");
                Utils.dumpStack();
                if (noteInfo != null) {
                    return null;
                }
            }
        }
        File file4 = new File(destDir + "/" + file2.getName());
        NoteInfo noteInfo2 = getNoteInfo(srcPath);
        if (!file4.exists()) {
            String moveFile2 = FileUtils.moveFile(file2, file3);
            if (moveFile2 == null) {
                XLog.error("moveNoteFile failure");
                return null;
            }
            if (noteInfo2 != null) {
                if (PanelManager.isNotePath(srcPath)) {
                    String resWithDir = noteInfo2.getResWithDir();
                    File file = new File(resWithDir);
                    XLog.dbg("resPath: " + resWithDir);
                    XLog.dbg("resParent: " + file.getParent());
                    XLog.dbg("sourceParent: " + file2.getAbsolutePath());
                    XLog.dbg("destDir: " + destDir);
                    if (file.exists()) {
                        // The res dir is moved next to the note, and the note info takes the moved
                        // directory's name so the rewritten trailer points at it.
                        String moveFile3 = FileUtils.moveFile(file, new File(destDir));
                        XLog.dbg("newRes: " + moveFile3);
                        if (moveFile3 == null) {
                            // On failure the note file is moved back to its source so note and res
                            // dir stay together.
                            FileUtils.moveFile(new File(moveFile2), file2);
                            return null;
                        }
                        noteInfo2.setRes(FileUtils.getFileName(moveFile3));
                    }
                    noteInfo2.setSynced(false);
                    updateNoteInfo(noteInfo2, moveFile2, panelManager);
                }
            } else {
                FileUtils.moveFile(file2, file4);
            }
            removeFileFromNode(srcPath);
            return moveFile2;
        }
        if (noteInfo2 == null) {
            return null;
        }
        // the name is taken in the destination, so try generated names
        for (int i = 0; i < 10; i++) {
            String generateNoteFileName = generateNoteFileName();
            File file5 = new File(destDir + "/" + generateNoteFileName);
            XLog.dbg("try: " + file5.getAbsolutePath());
            // Only a generated name not present in destDir is used; after ten taken names the
            // method returns null.
            if (!file5.exists()) {
                String moveFile = FileUtils.moveFile(file2, file5);
                XLog.dbg("moveFile: " + moveFile);
                if (moveFile == null) {
                    XLog.error("moveNoteFile failure");
                    return null;
                }
                if (PanelManager.isNotePath(srcPath)) {
                    File file6 = new File(noteInfo2.getResWithDir());
                    if (file6.exists()) {
                        File parentFile = file5.getParentFile();
                        parentFile.mkdirs();
                        // As above, a failed res move returns the note file to where it came from.
                        if (FileUtils.moveFile(file6, parentFile) == null) {
                            FileUtils.moveFile(file5, file2);
                            return null;
                        }
                    }
                    noteInfo2.setSynced(false);
                    updateNoteInfo(noteInfo2, moveFile, panelManager);
                }
                removeFileFromNode(srcPath);
                return moveFile;
            }
        }
        return null;
    }

    /**
     * Writes each material's content to the sink and records where it went: start is the sink size
     * before the write, count the growth, info the string writeContent returned. The summary holds
     * the start before the first material and the total count. Example: at size 100, materials of
     * 40 and 60 bytes get starts 100 and 140, and the summary start 100 and count 100. A null from
     * writeContent aborts with null, leaving already written bytes in the sink; restoreMaterials
     * reads the records back by offset.
     */
    public static PasterMaterialsInfo saveMaterials(OutputSink outputSink, List<Material> list) throws Exception {
        PasterMaterialsInfo pasterMaterialsInfo = new PasterMaterialsInfo();
        long size = outputSink.size();
        ArrayList arrayList = new ArrayList();
        for (Material material : list) {
            String name = material.getName();
            long size2 = outputSink.size();
            String writeContent = material.writeContent(outputSink);
            if (writeContent == null) {
                return null;
            }
            MaterialStorageInfo materialStorageInfo = new MaterialStorageInfo();
            materialStorageInfo.setName(name);
            materialStorageInfo.setStart(size2);
            materialStorageInfo.setCount(outputSink.size() - size2);
            materialStorageInfo.setInfo(writeContent);
            arrayList.add(materialStorageInfo);
        }
        outputSink.flush();
        pasterMaterialsInfo.setMaterials(arrayList);
        pasterMaterialsInfo.setStart(size);
        pasterMaterialsInfo.setCount(outputSink.size() - size);
        return pasterMaterialsInfo;
    }

    /**
     * Notes with no version or the old version take their name from the file name without ".ncc"
     * and are raised to base, so later calls leave a renamed note's name alone: /x/Math.ncc gives
     * Math. Null and template paths are skipped.
     */
    public static void initNoteName(NoteInfo noteInfo, String path) {
        if (path == null || path.startsWith(PanelManager.TEMPLATE_DIR)) {
            return;
        }
        if (noteInfo.version == NoteInfo.NoteVersion.old || noteInfo.version == null) {
            noteInfo.setName(new File(path).getName().replace(".ncc", ""));
            noteInfo.version = NoteInfo.NoteVersion.base;
        }
    }

    /**
     * Writes the whole note to the sink and closes it, returning false when there are no pages or
     * a page or its materials fail to write. The header is the header constant, currentPageIndex
     * as format version, the movable-background flag, the key bytes, then a flag of 0, or 1
     * followed by fileName; readers treat this flag as the password flag and that string as the
     * stored hash. From onlyMaterials on, each page goes to its own file in the res dir and the
     * note ends with storage info, note info and trailer; older versions write page materials
     * inline and end with marker 55.
     */
    public static boolean writeNoteContent(PanelManager panelManager, DocumentInfo documentInfo, OutputSink outputSink, String password) throws Exception {
        try {
            // Looper.prepare throws when the thread already has a Looper, so it runs only on
            // threads without one, before any page or material code.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            outputSink.write(Utils.intToByteArray(538510377));
            outputSink.write(Utils.intToByteArray(documentInfo.currentPageIndex));
            Utils.writeToStream(panelManager.isDefaultBackgroundMovable() ? 1 : 0, outputSink);
            outputSink.write(NoteConstants2.noteKeyB);
            if (org.apache.commons.lang3.StringUtils.isEmpty(documentInfo.fileName)) {
                outputSink.write(Utils.intToByteArray(0));
            } else {
                outputSink.write(Utils.intToByteArray(1));
                Utils.writeOutputStreamString(outputSink, documentInfo.fileName);
            }
            NoteInfo noteInfo = documentInfo.noteInfo;
            noteInfo.setNotePath(documentInfo.filePath);
            // The header note info is written only from newNoteInfoStruct on; a stored page index
            // outside the page list is reset to 0 first, and the date is refreshed on every write.
            if (documentInfo.currentPageIndex >= DataVersion.newNoteInfoStruct.getValue()) {
                int pageIndex = noteInfo.pageIndex;
                if (pageIndex < 0 || pageIndex >= documentInfo.pages.size()) {
                    noteInfo.pageIndex = 0;
                }
                noteInfo.date = System.currentTimeMillis();
                noteInfo.movableBackground = panelManager.isDefaultBackgroundMovable();
                Utils.writeOutputStreamString(outputSink, NoteInfo.noteInfoToString(noteInfo));
            }
            String res = noteInfo.getRes();
            // A res value that is empty, missing on disk or not a res dir is replaced by one
            // derived from the file name without suffix, so /n/Math.ncc gets its res from Math.
            if (res == null || res.isEmpty() || !new File(res).exists() || !NoteInfo.isResDir(res)) {
                noteInfo.setResWithSuffix(FileUtils.getFileNameWithoutSuffix(documentInfo.filePath));
            }
            String resWithDir = noteInfo.getResWithDir();
            ArrayList arrayList = new ArrayList();
            // A copy of the page list is iterated, while dirty flags are cleared on
            // documentInfo.pages through the same index.
            ArrayList arrayList2 = new ArrayList(documentInfo.pages);
            // A note is never saved without pages; nothing past the header is written in that
            // case.
            if (arrayList2.isEmpty()) {
                XLog.dbg("save note cannot empty pages");
                return false;
            }
            if (documentInfo.currentPageIndex >= DataVersion.onlyMaterials.getValue()) {
                int size = arrayList2.size();
                ArrayList arrayList3 = new ArrayList();
                Utils.writeToStream(size, outputSink);
                PageFileInfoList pageFileInfoList = readPageFileInfo(resWithDir);
                PageFileInfoList pageFileInfoList2 = new PageFileInfoList();
                if (pageFileInfoList == null) {
                    pageFileInfoList = new PageFileInfoList();
                }
                Iterator it = arrayList2.iterator();
                int index = 0;
                while (it.hasNext()) {
                    NotePage notePage = (NotePage) it.next();
                    String id = notePage.getId();
                    String buildPath = NotePage.buildPath(resWithDir, id);
                    arrayList.add(id);
                    File file = new File(buildPath);
                    notePage.setFile(buildPath);
                    // Only pages whose file is missing, or that are dirty with content loaded, are
                    // rewritten; placeholder pages that were never loaded keep their existing
                    // files.
                    if (!file.exists() || (notePage.isDirty() && notePage.isContentLoaded())) {
                        // each page goes to its own file through a temporary copy
                        file.getParentFile().mkdirs();
                        // The rename happens only after a complete write, so a failed page write
                        // leaves the previous page file in place.
                        String tempPath = buildPath + ".1";
                        BufferedFileOutputStream bufferedFileOutputStream = new BufferedFileOutputStream(tempPath);
                        PageStorageInfo writePage = notePage.writePage(bufferedFileOutputStream);
                        if (writePage == null) {
                            XLog.error("write page content failed");
                            new File(tempPath).delete();
                            return false;
                        }
                        bufferedFileOutputStream.flush();
                        bufferedFileOutputStream.close();
                        new File(tempPath).renameTo(file);
                        arrayList3.add(writePage);
                        if (index >= 0 && index < documentInfo.pages.size()) {
                            NotePage notePage2 = documentInfo.pages.get(index);
                            if (notePage2 != null) {
                                notePage2.setDirty(false);
                            }
                        }
                    }
                    // The usn list is rebuilt from the current pages, so entries of removed pages
                    // drop out. New entries take id, file name, usn and custom background key;
                    // existing ones are refreshed only when the page's info is loaded.
                    PageFileInfo findPageFileInfo = findPageFileInfo(pageFileInfoList, id);
                    if (findPageFileInfo == null) {
                        findPageFileInfo = new PageFileInfo();
                        findPageFileInfo.id = id;
                        findPageFileInfo.res = FileUtils.getFileName(buildPath);
                        if (!notePage.isInfoLoaded()) {
                            notePage.loadInfo();
                        }
                        findPageFileInfo.usn = notePage.getUsn();
                        if (notePage.hasCustomBackground()) {
                            findPageFileInfo.customPage = notePage.getCustomBackgroundKey();
                        }
                    } else if (notePage.isInfoLoaded()) {
                        findPageFileInfo.usn = notePage.getUsn();
                        findPageFileInfo.customPage = notePage.getCustomBackgroundKey();
                    }
                    pageFileInfoList2.addPageFileInfo(findPageFileInfo);
                    index++;
                }
                // A document note whose PDF lies outside its res dir gets the PDF copied in as the
                // note file name plus ".pdf", its OCR file from beside the PDF or from
                // PDF_DOC_DIR/ocr copied as the note name plus ".pdf.ocr", and the originals
                // deleted; any failure is ignored.
                if (noteInfo.type == NoteInfo.NoteType.document) {
                    try {
                        String pdfPath = noteInfo.getPdfPath();
                        File file2 = new File(pdfPath);
                        if (file2.exists() && !file2.getParent().equals(new File(noteInfo.getResWithDir()).getAbsolutePath())) {
                            String fileNameWithoutSuffix = FileUtils.getFileNameWithoutSuffix(noteInfo.getNotePath());
                            String newPdfPath = noteInfo.getResWithDir() + "/" + fileNameWithoutSuffix + ".pdf";
                            File file3 = new File(newPdfPath);
                            file3.getParentFile().mkdirs();
                            FileUtils.copyFile(file2, file3);
                            noteInfo.pdf = fileNameWithoutSuffix + ".pdf";
                            String newOcrPath = noteInfo.getResWithDir() + "/" + noteInfo.getName() + ".pdf.ocr";
                            String oldOcrPath = file2.getAbsolutePath() + ".ocr";
                            File file4 = new File(oldOcrPath);
                            if (!file4.exists()) {
                                file4 = new File(PanelManager.PDF_DOC_DIR + "/ocr/" + file2.getName() + ".ocr");
                            }
                            File file5 = new File(newOcrPath);
                            if (file4.exists()) {
                                FileUtils.copyFile(file4, file5);
                                file4.delete();
                            }
                            file2.delete();
                        }
                    } catch (Exception ignored) {
                    }
                }
                savePageFileInfo(resWithDir, pageFileInfoList2);
                // size2 is the offset of the storage info, which goes into the trailer.
                int size2 = outputSink.size();
                NoteHelper.Companion.ensureNoteMarker(documentInfo.noteInfo);
                // Autosaves raise the note usn by one on every write.
                if (documentInfo.autoSave) {
                    noteInfo.setUsn(noteInfo.getUsn() + 1);
                }
                // The version is set to split before the note info is serialised, so the stored
                // info always claims split.
                noteInfo.version = NoteInfo.NoteVersion.split;
                String gsonToString = Utils.gsonToString(noteInfo);
                NoteStorageInfo noteStorageInfo = new NoteStorageInfo();
                noteStorageInfo.setMd5("nc");
                // pages lists only the pages rewritten in this save, while pageList keeps every
                // page id in order; readNoteV2 finds page files through pageList.
                noteStorageInfo.setPages(arrayList3);
                noteStorageInfo.setPageList(arrayList);
                Utils.writeOutputStreamString(outputSink, Utils.gsonToString(noteStorageInfo));
                int size3 = outputSink.size();
                Utils.writeOutputStreamString(outputSink, gsonToString);
                // trailer: storage info offset, note info offset, end marker
                Utils.writeToStream(size2, outputSink);
                Utils.writeToStream(size3, outputSink);
                Utils.writeToStream(92, outputSink);
            } else if (arrayList2.size() > 0) {
                outputSink.write(Utils.intToByteArray(noteInfo.pageIndex));
                int size4 = arrayList2.size();
                outputSink.write(Utils.intToByteArray(size4));
                for (int i2 = 0; i2 < size4; i2++) {
                    if (!((NotePage) arrayList2.get(i2)).writeMaterials(outputSink)) {
                        XLog.error("write object failed");
                        return false;
                    }
                }
                outputSink.write(Utils.intToByteArray(55));
            }
            // The sink is closed here only on success; on an exception it stays open for the
            // caller to close.
            outputSink.flush();
            outputSink.close();
            return true;
        } catch (Exception e) {
            throw e;
        } catch (OutOfMemoryError e2) {
            throw new Exception(e2);
        }
    }

    /**
     * Copies or renames the .pdf and .pdf.ocr siblings of a note, each sibling path being the
     * note's directory plus its name without suffix plus the extension: /a/Math.ncc to /b/Alg.ncc
     * maps /a/Math.pdf to /b/Alg.pdf and /a/Math.pdf.ocr to /b/Alg.pdf.ocr. An existing
     * destination sibling is deleted first, missing sources are skipped, copy errors are ignored,
     * and the result is always true.
     */
    public static boolean copyOrMovePdf(String srcPath, String destPath, boolean copy) {
        String fileName = FileUtils.getFileName(srcPath);
        String fileName2 = FileUtils.getFileName(destPath);
        String parentPath = FileUtils.getParentPath(destPath);
        String parentPath2 = FileUtils.getParentPath(srcPath);
        String removeFileSuffix = FileUtils.removeFileSuffix(fileName);
        String removeFileSuffix2 = FileUtils.removeFileSuffix(fileName2);
        String srcPdf = parentPath2 + "/" + removeFileSuffix + ".pdf";
        String destPdf = parentPath + "/" + removeFileSuffix2 + ".pdf";
        File file = new File(srcPdf);
        if (file.exists()) {
            File file2 = new File(destPdf);
            if (file2.exists()) {
                file2.delete();
            }
            if (copy) {
                try {
                    FileUtils.copyFile(file, file2);
                } catch (Exception ignored) {
                }
            } else {
                file.renameTo(file2);
            }
        }
        String srcOcr = parentPath2 + "/" + removeFileSuffix + ".pdf.ocr";
        String destOcr = parentPath + "/" + removeFileSuffix2 + ".pdf.ocr";
        File file3 = new File(srcOcr);
        if (file3.exists()) {
            File file4 = new File(destOcr);
            if (file4.exists()) {
                file4.delete();
            }
            if (copy) {
                try {
                    FileUtils.copyFile(file3, file4);
                } catch (Exception ignored) {
                }
            } else {
                file3.renameTo(file4);
            }
        }
        return true;
    }

    /**
     * Reads only the header: the second header value means no password; with the header constant
     * the version is read, the extra int of versions from addMoveBackground on is skipped, and
     * after matching key bytes the password flag decides, 1 meaning protected. Any other header or
     * a key mismatch gives false.
     */
    public static boolean hasNotePassword(String path) throws Exception {
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            XLog.error("note file not exists: " + path);
            return false;
        }
        InputStream fileInputStream = new FileInputStream(file);
        byte[] buffer = new byte[4];
        int readInputStreamInt = Utils.readInputStreamInt(fileInputStream, buffer);
        if (readInputStreamInt == 538510377 || readInputStreamInt == 538320920) {
            if (readInputStreamInt == 538320920) {
                return false;
            }
            if (Utils.readInputStreamInt(fileInputStream, buffer) >= DataVersion.addMoveBackground.getValue()) {
                Utils.readInputStreamInt(fileInputStream, buffer);
            }
            byte[] noteKey = NoteConstants2.noteKeyB;
            byte[] readKey = new byte[noteKey.length];
            fileInputStream.read(readKey);
            if (PanelUtils.compareBytes(noteKey, readKey)) {
                int readInputStreamInt2 = Utils.readInputStreamInt(fileInputStream, buffer);
                XLog.dbg("has pwd = %d", Integer.valueOf(readInputStreamInt2));
                return readInputStreamInt2 == 1;
            }
            return false;
        }
        return false;
    }

    /**
     * Reads the pages of a note into list and returns its note info, or null when the head, the
     * storage info or a page read fails; the head is checked by readNoteHead with the panel's
     * trial password. Notes at split or later go to readNoteV2. Versions before onlyMaterials read
     * pages one after another with readObject; later ones find each page through storage info
     * offsets. pageIndex -1 or -2 reads every page; otherwise one page is read: -3 keeps the
     * stored index but resets document notes to 0, 0 or more selects that page, and an index
     * outside the pages becomes 0.
     */
    public static NoteInfo readNote(PanelManager panelManager, FileSource fileSource, List<NotePage> list, int pageIndex, boolean tolerateErrors) throws Exception {
        NoteEntry readNoteHead = readNoteHead(fileSource, panelManager.getTryPassword());
        if (readNoteHead == null) {
            XLog.error("NoteHeadInfo null");
            return null;
        }
        // The head entry's revision field carries the page count, and its pageIndex field the
        // format version.
        int pageCount = readNoteHead.revision;
        NoteInfo noteInfo = readNoteHead.note;
        if (noteInfo.version != null && noteInfo.version.ordinal() >= NoteInfo.NoteVersion.split.ordinal()) {
            return readNoteV2(panelManager, fileSource, readNoteHead, list, pageIndex, tolerateErrors);
        }
        ArrayList arrayList = new ArrayList();
        if (readNoteHead.pageIndex < DataVersion.onlyMaterials.getValue()) {
            for (int i3 = 0; i3 < pageCount; i3++) {
                NotePage notePage = new NotePage(panelManager);
                notePage.setNoteVersion(readNoteHead.pageIndex);
                notePage.setImmediate(false);
                if (!notePage.readObject(fileSource)) {
                    XLog.error("read object failed");
                    return null;
                }
                arrayList.add(notePage);
                notePage.setImmediate(true);
            }
        } else {
            NoteStorageInfo readNoteStorageInfo = readNoteStorageInfo(fileSource);
            if (readNoteStorageInfo == null) {
                XLog.dbg("no NoteStorageInfo");
                return null;
            }
            NoteInfo readNoteInfo = readNoteInfo(fileSource);
            if (readNoteInfo != null) {
                noteInfo = readNoteInfo;
            }
            if (pageIndex == -1 || pageIndex == -2) {
                for (PageStorageInfo pageStorageInfo : readNoteStorageInfo.getPages()) {
                    NotePage notePage2 = new NotePage(panelManager);
                    notePage2.setNoteVersion(readNoteHead.pageIndex);
                    notePage2.setImmediate(false);
                    // Each page is read at its own offset, and the previous position is restored
                    // afterwards.
                    long position = fileSource.getFilePointer();
                    fileSource.seek(pageStorageInfo.getStart());
                    if (!notePage2.readContent(fileSource, pageStorageInfo)) {
                        XLog.error("read page content failed, p.readContent");
                        // With tolerateErrors a page whose content failed is still kept.
                        if (!tolerateErrors) {
                            return null;
                        }
                    }
                    notePage2.setNoteInfo(noteInfo);
                    fileSource.seek(position);
                    notePage2.setImmediate(true);
                    arrayList.add(notePage2);
                }
                // The stored current page falls back to 0 when it lies past the pages read.
                if (noteInfo.pageIndex >= arrayList.size()) {
                    noteInfo.pageIndex = 0;
                }
                noteInfo.pageCount = arrayList.size();
            } else {
                List<PageStorageInfo> pages = readNoteStorageInfo.getPages();
                if (pageIndex != -2) {
                    if (pageIndex == -3) {
                        if (noteInfo.type == NoteInfo.NoteType.document) {
                            noteInfo.pageIndex = 0;
                        }
                    } else if (pageIndex >= 0) {
                        noteInfo.pageIndex = pageIndex;
                    }
                }
                if (noteInfo.pageIndex < 0 || noteInfo.pageIndex >= pages.size()) {
                    noteInfo.pageIndex = 0;
                }
                NotePage notePage3 = new NotePage(panelManager);
                notePage3.setNoteVersion(readNoteHead.pageIndex);
                notePage3.setImmediate(false);
                long position2 = fileSource.getFilePointer();
                PageStorageInfo pageStorageInfo2 = pages.get(noteInfo.pageIndex);
                fileSource.seek(pageStorageInfo2.getStart());
                notePage3.setNoteInfo(noteInfo);
                if (!notePage3.readContent(fileSource, pageStorageInfo2)) {
                    XLog.error("read page content failed, p2");
                    if (!tolerateErrors) {
                        fileSource.close();
                        return null;
                    }
                    // A tolerated failure of the single page flags the panel's note as erroneous.
                    panelManager.mErrorNote = true;
                }
                fileSource.seek(position2);
                notePage3.setImmediate(true);
                arrayList.add(notePage3);
                // Only one page is in the list, so the current index becomes 0 to point at it.
                noteInfo.pageIndex = 0;
            }
            for (int i4 = 0; i4 < arrayList.size(); i4++) {
                PageInfo pageInfo = ((NotePage) arrayList.get(i4)).getPageInfo();
                // Document pages without a docIndex take their position in the list, which
                // searchOcrMatches uses to pick their OCR model.
                if (pageInfo.type == NoteInfo.PageType.document && pageInfo.docIndex == null) {
                    pageInfo.docIndex = Integer.valueOf(i4);
                }
            }
        }
        // The caller's list is replaced only after a successful read, and the source is closed on
        // this path.
        if (list != null) {
            list.clear();
            list.addAll(arrayList);
        }
        fileSource.close();
        return noteInfo;
    }

    /**
     * Parses the head of a note file into the page count, note info and format version, or returns
     * null when the first four bytes can't be read or the password flag is cut short. Files
     * starting with the header constant carry the version in the next int; the second header value
     * and any other start count as version 1. A protected note throws NotePasswordException when
     * no trial password is given or its hash differs from the stored string.
     */
    public static NoteEntry readNoteHead(FileSource fileSource, String tryPassword) throws Exception {
        byte[] buffer = new byte[4];
        NoteInfo noteInfo = new NoteInfo();
        PanelUtils.flagTime("byte array");
        int read = fileSource.read(buffer);
        if (read != 4) {
            XLog.error(String.format("read index failed %d, %d", Integer.valueOf(read), Long.valueOf(fileSource.length())));
            return null;
        }
        int header = Utils.byteArrayToInt(buffer);
        int version;
        if (header == 538510377) {
            version = Utils.readInputStreamInt(fileSource, buffer);
        } else {
            version = 1;
        }
        // Versions from addMoveBackground on carry one more int, which is skipped.
        if (version >= DataVersion.addMoveBackground.getValue()) {
            Utils.readInputStreamInt(fileSource, buffer);
        }
        if (header == 538510377 || header == 538320920) {
            byte[] noteKey = NoteConstants2.noteKeyB;
            byte[] readKey = new byte[noteKey.length];
            fileSource.read(readKey);
            // The password flag exists only when the key bytes match and the version is at least
            // addActionManager.
            if (PanelUtils.compareBytes(noteKey, readKey) && version >= DataVersion.addActionManager.getValue()) {
                byte[] flag = new byte[4];
                int read2 = fileSource.read(flag);
                if (read2 != 4) {
                    XLog.info("read ncc error:" + read2);
                    return null;
                }
                if (Utils.byteArrayToInt(flag) == 1) {
                    String readInputStreamString = Utils.readInputStreamString(fileSource);
                    if (tryPassword == null) {
                        XLog.dbg("no try password");
                        throw new NotePasswordException();
                    }
                    boolean equals = encryptPassword(tryPassword).equals(readInputStreamString);
                    XLog.info("password: " + equals);
                    if (!equals) {
                        throw new NotePasswordException();
                    }
                }
            }
        }
        // From newNoteInfoStruct on, the note info comes from the trailer via readNoteInfo; older
        // files, or a failed read, keep a default NoteInfo.
        if (version >= DataVersion.newNoteInfoStruct.getValue()) {
            NoteInfo readNoteInfo = readNoteInfo(fileSource);
            if (readNoteInfo != null) {
                noteInfo = readNoteInfo;
            }
        }
        // Two ints, plus four bytes for versions before addActionManager, are read and discarded.
        Utils.readInputStreamInt(fileSource, buffer);
        Utils.readInputStreamInt(fileSource, buffer);
        if (version < DataVersion.addActionManager.getValue()) {
            fileSource.read(new byte[4]);
        }
        NoteEntry noteEntry = new NoteEntry();
        noteEntry.revision = noteInfo.pageCount;
        int currentPage = noteInfo.pageIndex;
        noteEntry.note = noteInfo;
        noteEntry.pageIndex = version;
        return noteEntry;
    }

    /**
     * Reads a split-format note whose pages live in separate files in the res dir, listed by id in
     * the storage info's pageList. pageIndex -1 or -2 lists every page, reading only pages within
     * one of the current page and adding placeholders with id and file path for the rest, so a
     * current page of 5 in ten pages reads pages 4, 5 and 6. Any other pageIndex reads only the
     * chosen page with the same index rules as readNote, returning null when pageList is empty or
     * the page file is missing.
     */
    public static NoteInfo readNoteV2(PanelManager panelManager, FileSource fileSource, NoteEntry noteEntry, List<NotePage> list, int pageIndex, boolean tolerateErrors) throws Exception {
        int pageCount = noteEntry.revision;
        NoteInfo noteInfo = noteEntry.note;
        ArrayList arrayList = new ArrayList();
        if (noteEntry.pageIndex < DataVersion.onlyMaterials.getValue()) {
            for (int i3 = 0; i3 < pageCount; i3++) {
                NotePage notePage = new NotePage(panelManager);
                notePage.setNoteVersion(noteEntry.pageIndex);
                notePage.setImmediate(false);
                if (!notePage.readObject(fileSource)) {
                    XLog.error("read object failed");
                    return null;
                }
                arrayList.add(notePage);
                notePage.setImmediate(true);
            }
        } else {
            NoteStorageInfo readNoteStorageInfo = readNoteStorageInfo(fileSource);
            if (readNoteStorageInfo == null) {
                XLog.dbg("no NoteStorageInfo");
                return null;
            }
            NoteInfo readNoteInfo = readNoteInfo(fileSource);
            if (readNoteInfo != null) {
                noteInfo = readNoteInfo;
            }
            String path = fileSource.getPath();
            if (path != null && PanelManager.isNotePath(path)) {
                noteInfo.setNotePath(fileSource.getPath());
            }
            String resWithDir = noteInfo.getResWithDir();
            boolean exists = new File(resWithDir).exists();
            if (pageIndex == -1 || pageIndex == -2) {
                List<String> pageList = readNoteStorageInfo.getPageList();
                int i4 = 0;
                for (String pageId : pageList) {
                    NotePage notePage2 = new NotePage(panelManager);
                    String buildPath = NotePage.buildPath(resWithDir, pageId);
                    // only pages next to the current one are read now, the rest stay unloaded
                    if (pageIndex == -2 || (exists && Math.abs(noteInfo.pageIndex - i4) > 1)) {
                        i4++;
                        notePage2.getPageInfo().id = pageId;
                        notePage2.setDirty(false);
                        notePage2.setContentLoaded(false);
                        notePage2.setInfoLoaded(false);
                        notePage2.setFile(buildPath);
                        arrayList.add(notePage2);
                    } else {
                        notePage2.setContentLoaded(true);
                        notePage2.setNoteVersion(noteEntry.pageIndex);
                        notePage2.setImmediate(false);
                        i4++;
                        File file = new File(buildPath);
                        // A page whose file is missing, or whose read throws, is logged and left
                        // out of the list, so later pages move down one index; a readContent
                        // failure keeps the page.
                        if (file.exists()) {
                            try {
                                readCount++;
                                FileSource fileSource2 = new FileSource(buildPath, file.length() < 104857600, false);
                                notePage2.setFile(buildPath);
                                if (!notePage2.readContent(fileSource2, null)) {
                                    XLog.error("read page content failed, p.readContent");
                                }
                                notePage2.setImmediate(true);
                                notePage2.setDirty(false);
                                arrayList.add(notePage2);
                            } catch (Exception e) {
                                XLog.error("read " + i4 + ", " + pageId + ", error", e);
                            } finally {
                                readCount--;
                            }
                        } else {
                            XLog.error("readNoteV2: file: " + buildPath + " is not exist");
                        }
                    }
                }
                if (noteInfo.pageIndex >= arrayList.size()) {
                    noteInfo.pageIndex = 0;
                }
                // drop page files that are no longer listed
                File file2 = new File(resWithDir);
                // This pruning runs on every full read, so pages removed from the note lose their
                // files the next time it is read with -1 or -2.
                if (file2.exists()) {
                    File[] listFiles = file2.listFiles();
                    if (listFiles != null) {
                        for (File file3 : listFiles) {
                            // Only files with NotePage.fileExtension are candidates; page_usn.json
                            // and other files survive.
                            if (!pageList.contains(FileUtils.getFileNameWithoutSuffix(file3.getAbsolutePath())) && file3.getName().endsWith(NotePage.fileExtension)) {
                                file3.delete();
                            }
                        }
                    }
                }
                // pageCount reflects the pages actually listed, left-out files excluded.
                noteInfo.pageCount = arrayList.size();
            } else {
                List<PageStorageInfo> pages = readNoteStorageInfo.getPages();
                if (pageIndex != -2) {
                    if (pageIndex == -3) {
                        if (noteInfo.type == NoteInfo.NoteType.document) {
                            noteInfo.pageIndex = 0;
                        }
                    } else if (pageIndex >= 0) {
                        noteInfo.pageIndex = pageIndex;
                    }
                }
                if (noteInfo.pageIndex < 0 || noteInfo.pageIndex >= pages.size()) {
                    noteInfo.pageIndex = 0;
                }
                NotePage notePage3 = new NotePage(panelManager);
                notePage3.setNoteVersion(noteEntry.pageIndex);
                List<String> pageList2 = readNoteStorageInfo.getPageList();
                if (pageList2.isEmpty()) {
                    XLog.error("readNoteV2 ids is empty");
                    return null;
                }
                String pageId2 = pageList2.get(noteInfo.pageIndex);
                notePage3.setImmediate(false);
                String buildPath2 = NotePage.buildPath(resWithDir, pageId2);
                File file4 = new File(buildPath2);
                if (!file4.exists()) {
                    XLog.error("readNoteV2 file: " + buildPath2 + " is not exist");
                    return null;
                }
                try {
                    // readCount brackets the read so isReadingNote reports it while it runs.
                    readCount++;
                    FileSource fileSource3 = new FileSource(buildPath2, file4.length() < 104857600, false);
                    notePage3.setFile(buildPath2);
                    if (!notePage3.readContent(fileSource3, null)) {
                        XLog.error("read page content failed, p.readContent");
                    }
                    notePage3.setImmediate(true);
                    notePage3.setDirty(false);
                    arrayList.add(notePage3);
                } catch (Exception e2) {
                    XLog.error("read " + noteInfo.pageIndex + ", " + pageId2 + ", error", e2);
                } finally {
                    readCount--;
                }
                notePage3.setImmediate(false);
                arrayList.add(notePage3);
                noteInfo.pageIndex = 0;
            }
            for (int i5 = 0; i5 < arrayList.size(); i5++) {
                PageInfo pageInfo = ((NotePage) arrayList.get(i5)).getPageInfo();
                if (pageInfo.type == NoteInfo.PageType.document && pageInfo.docIndex == null) {
                    pageInfo.docIndex = Integer.valueOf(i5);
                }
            }
        }
        if (list != null) {
            list.clear();
            list.addAll(arrayList);
        }
        fileSource.close();
        return noteInfo;
    }

    /**
     * Parses a page usn list from path; a missing file, read error or JSON of another type gives
     * null.
     */
    public static PageFileInfoList parsePageFileInfo(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            Object stringToGson = Utils.stringToGson(Utils.readFromFile(file.getAbsolutePath()), PageFileInfoList.class);
            if (stringToGson instanceof PageFileInfoList) {
                return (PageFileInfoList) stringToGson;
            }
        } catch (IOException e) {
            XLog.error("read page file info", e);
        }
        return null;
    }

    /**
     * Reads page_usn.json from a note's res dir.
     */
    public static PageFileInfoList readPageFileInfo(String resDir) {
        return parsePageFileInfo(getPageUsnPath(resDir));
    }

    /**
     * Removes the file's name from its directory's node list; returns false without touching the
     * list when the file no longer exists, and rebuilds the list through syncNodeFiles when none
     * can be loaded.
     */
    public static boolean removeFileFromNode(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        file.getAbsolutePath();
        File parentFile = file.getParentFile();
        String nodeFilePath = getNodeFilePath(parentFile.getAbsolutePath());
        NoteFileNode loadNodeFile = loadNodeFile(nodeFilePath);
        if (loadNodeFile != null) {
            loadNodeFile.getFiles().remove(file.getName());
            return writeNodeFile(nodeFilePath, loadNodeFile);
        }
        syncNodeFiles(parentFile.getAbsolutePath());
        return true;
    }

    /**
     * Puts newPath's name in place of oldPath's in the node list; the files themselves are not
     * renamed here. The old name's index is taken before removal: [a, b, c] renaming b to x gives
     * [a, x, c], an unlisted old name puts the new one first, and an index equal to the shortened
     * list's size is pulled back by one, so renaming c gives [a, x, b]. Without a node list the
     * directory is resynced instead.
     */
    public static boolean renameNoteFile(String oldPath, String newPath) {
        XLog.dbg("rename File: " + oldPath);
        File file = new File(oldPath);
        file.getAbsolutePath();
        File parentFile = file.getParentFile();
        String nodeFilePath = getNodeFilePath(parentFile.getAbsolutePath());
        NoteFileNode loadNodeFile = loadNodeFile(nodeFilePath);
        XLog.dbg("rename File: " + loadNodeFile);
        if (loadNodeFile != null) {
            List<String> files = loadNodeFile.getFiles();
            int indexOf = files.indexOf(file.getName());
            files.remove(file.getName());
            XLog.dbg("rename: " + indexOf);
            if (indexOf < 0) {
                indexOf = 0;
            } else if (indexOf >= files.size()) {
                indexOf = files.size() - 1;
            }
            if (indexOf < 0) {
                indexOf = 0;
            }
            files.add(indexOf, new File(newPath).getName());
            loadNodeFile.setFiles(files);
            return writeNodeFile(nodeFilePath, loadNodeFile);
        }
        syncNodeFiles(parentFile.getAbsolutePath());
        return true;
    }

    /**
     * Recreates materials from the records saveMaterials wrote: each one seeks to its start,
     * instantiates the class ActionRegistry returns for its name through a constructor taking
     * PanelManager, sets the res path and reads its content. A failed readContentV2 is only logged
     * and the material is kept; an exception or OutOfMemoryError stops the loop and returns the
     * materials made so far.
     */
    public static List<Material> restoreMaterials(PanelManager panelManager, DataReader dataReader, PasterMaterialsInfo pasterMaterialsInfo) {
        ArrayList arrayList = new ArrayList();
        String name = "";
        try {
            for (MaterialStorageInfo materialStorageInfo : pasterMaterialsInfo.getMaterials()) {
                dataReader.seek(materialStorageInfo.getStart());
                // name is kept outside the try so the OutOfMemoryError log can say which material
                // was being restored.
                name = materialStorageInfo.getName();
                Material material = (Material) ActionRegistry.getDrawable(materialStorageInfo.getName()).getDeclaredConstructor(PanelManager.class).newInstance(panelManager);
                material.setPanelManager(panelManager);
                material.setImmediate(true);
                material.setResPath(pasterMaterialsInfo.getResPath());
                if (!material.readContentV2(dataReader, materialStorageInfo.toShort())) {
                    XLog.error("Material: " + materialStorageInfo.getName() + " restore failed");
                }
                material.setImmediate(true);
                arrayList.add(material);
            }
        } catch (Exception e) {
            XLog.error("restore materials failed", e);
        } catch (OutOfMemoryError ignored) {
            XLog.error("restore materials oom: " + name);
        }
        return arrayList;
    }

    /**
     * Builds a DocumentInfo from an open source. With loadContent the panel's readNote fills the
     * pages; without it readNote runs with -2, which for split notes adds only placeholder pages.
     * A null read gives null. Document notes get a PdfRenderer over the PDF at the current path,
     * falling back to the old path, only when content is loaded; a failure to open it is logged
     * and leaves no renderer.
     */
    public static DocumentInfo restoreNote(PanelManager panelManager, FileSource fileSource, boolean loadContent) throws Exception {
        NoteInfo readNote;
        panelManager.mErrorNote = false;
        PanelUtils.startTime("restore note");
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        DocumentInfo documentInfo = new DocumentInfo();
        if (loadContent) {
            readNote = panelManager.readNote(fileSource, documentInfo.pages);
        } else {
            readNote = readNote(panelManager, fileSource, documentInfo.pages, -2, false);
        }
        if (readNote == null) {
            XLog.dbg("readNote error");
            return null;
        }
        documentInfo.noteInfo = readNote;
        if (readNote.type == NoteInfo.NoteType.document) {
            String pdfPath = readNote.getPdfPath();
            File file = new File(pdfPath);
            if (!file.exists()) {
                pdfPath = readNote.getPdfOldPath();
                file = new File(pdfPath);
            }
            if (file.exists() && loadContent) {
                try {
                    ParcelFileDescriptor open = ParcelFileDescriptor.open(file, 268435456);
                    documentInfo.renderer = new PdfRenderer(open);
                } catch (Exception e) {
                    XLog.error("load pdf renderer @ " + pdfPath, e);
                }
            }
        }
        if (documentInfo.pages.size() > 0) {
            documentInfo.pages.get(0).getOffset().reset();
        }
        // A current page index below 0 or above the page count becomes 0; an index equal to the
        // count is kept.
        if (readNote.pageIndex < 0 || readNote.pageIndex > documentInfo.pages.size()) {
            readNote.pageIndex = 0;
        }
        return documentInfo;
    }

    /**
     * Checks password against a note's stored hash. A missing file or a key mismatch gives false;
     * a file starting with neither header value, or with a password flag other than 1, gives true
     * since nothing is protected; with the flag set, a null password gives false and otherwise the
     * result is whether encryptPassword(password) equals the stored string.
     */
    public static boolean verifyNotePassword(String path, String password) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            XLog.error("note file not exists: " + path);
            return false;
        }
        InputStream fileInputStream = new FileInputStream(file);
        byte[] buffer = new byte[4];
        int readInputStreamInt = Utils.readInputStreamInt(fileInputStream, buffer);
        if (readInputStreamInt == 538510377 || readInputStreamInt == 538320920) {
            // The same version-dependent extra int as in readNoteHead is skipped before the key
            // bytes.
            if (Utils.readInputStreamInt(fileInputStream, buffer) >= DataVersion.addMoveBackground.getValue()) {
                fileInputStream.read(buffer);
            }
            byte[] noteKey = NoteConstants2.noteKeyB;
            byte[] readKey = new byte[noteKey.length];
            fileInputStream.read(readKey);
            if (PanelUtils.compareBytes(noteKey, readKey)) {
                if (Utils.readInputStreamInt(fileInputStream, buffer) != 1) {
                    return true;
                }
                String readInputStreamString = Utils.readInputStreamString(fileInputStream);
                if (password == null) {
                    return false;
                }
                return encryptPassword(password).equals(readInputStreamString);
            }
            return false;
        }
        return true;
    }
}
