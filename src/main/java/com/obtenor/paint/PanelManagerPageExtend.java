/*
 * Copies note pages to an on-disk clipboard and pastes them back into a PanelManager. copyPages
 * copies each page file into a temp directory and writes an index file holding a 0x1234 header, a
 * JSON CopyPageInfo, the JSON's byte offset and a closing 0x1234. hasPastePage and pastePages
 * accept that file only when its last four bytes are the marker. pastePages reads the offset from
 * the eight-byte tail, checks that the note types are compatible, copies each page file into the
 * note's resource directory and inserts it. The static pasting flag stops pastes from overlapping,
 * and class loading wipes any clipboard left from an earlier run.
 */
package com.obtenor.paint;

import com.obtenor.paint.bitmapcache.DataVersion;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.gson.CopyPageInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.user.PageStorageInfo;
import com.obtenor.paint.stream.BufferedFileOutputStream;
import com.obtenor.paint.stream.FileSource;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PanelManagerPageExtend {
    /**
     * True while pastePages runs; a second call made during that time returns 3 at once.
     */
    private static boolean pasting;

    static {
        // Runs once when the class loads, so a clipboard left by a previous process is never
        // offered for pasting; delete failures are ignored.
        File pasterTempPageFile = new File(PanelManager.PASTER_PAGE_TEMP_FILE_PATH);
        // 删除临时粘贴页面文件
        if (pasterTempPageFile.exists()) {
            pasterTempPageFile.delete();
        }
        File pasterPageTempDir = new File(PanelManager.PASTER_PAGE_TEMP_FILE_DIR);
        if (pasterPageTempDir.exists()) {
            try {
                FileUtils.deleteDirectory(pasterPageTempDir);
            } catch (IOException e) {
            }
        }
        pasting = false;
    }


    public static void copyPages(PanelManager pm, NoteInfo noteInfo, List<NotePage> copyPages) {
        try {
            File pasterTempPageFile = new File(PanelManager.PASTER_PAGE_TEMP_FILE_PATH);
            File pasterPageTempDir = new File(PanelManager.PASTER_PAGE_TEMP_FILE_DIR);

            // An existing index file is removed; otherwise its parent directories are created
            // first so that the output stream can open the path.
            if (pasterTempPageFile.exists()) {
                pasterTempPageFile.delete();
            } else {
                pasterTempPageFile.getParentFile().mkdirs();
                pasterTempPageFile.createNewFile();
            }
            OutputSink streamWriter = new BufferedFileOutputStream(PanelManager.PASTER_PAGE_TEMP_FILE_PATH);
            int copySize = copyPages.size();
            List<PageStorageInfo> storageInfos = new ArrayList<>();
            // Leading marker; readers take each int as four bytes, so mark below comes out as 4,
            // the offset where the JSON starts.
            Utils.writeToStream(0x1234, streamWriter);
            for (NotePage page : copyPages) {
                // Only each page's id goes into the index, and pastePages rebuilds the copied
                // file's name from that id plus NotePage.fileExtension.
                NoteFileUtils.copyPageFile(pm, page.getFilePath(), pasterPageTempDir.getAbsolutePath(), false);
                PageStorageInfo info = new PageStorageInfo();
                info.setId(page.pageInfo.id);
                storageInfos.add(info);
            }
            // Byte offset where the JSON begins; it is written after the JSON so that a reader can
            // find it eight bytes from the end.
            int mark = streamWriter.size();

            CopyPageInfo copyPageInfo = new CopyPageInfo();
            copyPageInfo.setPages(storageInfos);
            copyPageInfo.setNoteType(noteInfo.type.ordinal());
            copyPageInfo.setCount(copySize);
            Utils.writeOutputStreamString(streamWriter, Utils.gsonToString(copyPageInfo));
            Utils.writeToStream(mark, streamWriter);
            // The trailing marker is written last, so a copy that fails earlier leaves a file
            // without it, and hasPastePage and pastePages reject that file.
            Utils.writeToStream(0x1234, streamWriter);
            streamWriter.close();
        } catch (Exception e) {
            // Errors are only logged; the caller gets no signal that copying failed.
            XLog.error("copyPages", e);
        }

    }

    public static boolean hasPastePage() {
        try {
            File pasterTempPageFile = new File(PanelManager.PASTER_PAGE_TEMP_FILE_PATH);
            if (!pasterTempPageFile.exists()) {
                return false;
            }
            long fileLen;
            FileSource pasterTempFileReader;
            byte[] markBuf = new byte[4];

            pasterTempFileReader = new FileSource(PanelManager.PASTER_PAGE_TEMP_FILE_PATH);
            fileLen = pasterTempFileReader.length();
            // Only the final four bytes are checked; any exception while reading also gives false.
            pasterTempFileReader.seek(fileLen - 4);
            int mark1 = Utils.readInputStreamInt(pasterTempFileReader, markBuf);
            if (mark1 != 0x1234) {
                return false;
            }
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Returns 0 on completion and also when an exception or OutOfMemoryError is caught. It returns
     * 1 when pasting normal pages into an infinite note, 2 for the reverse, 3 if a paste is
     * already running, and 4 when the marker or JSON is invalid. index is the insert position for
     * the first page.
     */
    public static int pastePages(PanelManager pm, int index) {
        if (pasting) {
            return 3;
        }
        pasting = true;
        // The callback runs on another thread and sets busy only if pasting is still true by then,
        // so a paste that has already finished does not turn the indicator on.
        Utils.runInNewThread(500, obj -> {
            if (pasting) {
                pm.setBusy(true);
            }
        });
        int currentPage;
        try {
            FileSource pasterTempFileReader;
            byte[] markBuf = new byte[4];
            long fileLen;

            pasterTempFileReader = new FileSource(PanelManager.PASTER_PAGE_TEMP_FILE_PATH);
            fileLen = pasterTempFileReader.length();
            pasterTempFileReader.seek(fileLen - 4);
            int mark1 = Utils.readInputStreamInt(pasterTempFileReader, markBuf);
            if (mark1 != 0x1234) {
                pm.setBusy(false);
                pasting = false;
                return 4;
            }
            // Example: in a 200-byte file, the offset int sits at bytes 192–195 and the marker at
            // 196–199; the offset read here (4 from copyPages) is where the JSON is read from.
            pasterTempFileReader.seek(fileLen - 8);
            int mark = Utils.readInputStreamInt(pasterTempFileReader, markBuf);
            pasterTempFileReader.seek(mark);
            // json位置信息

            Object obj = Utils.stringToGson(Utils.readInputStreamString(pasterTempFileReader), CopyPageInfo.class);
            if (!(obj instanceof CopyPageInfo)) {
                pm.setBusy(false);
                pasting = false;
                return 4;
            }

            CopyPageInfo copyPageInfo = (CopyPageInfo) obj;
            currentPage = pm.getCurrentPageIndex();
            int copySize = copyPageInfo.getCount();
            List<PageStorageInfo> storageInfos = copyPageInfo.getPages();
            NoteInfo currentNoteInfo = pm.getNoteInfo();
            String pdfPath = currentNoteInfo.getPdfPath();
            // Infinite notes accept only pages copied from infinite notes, and other notes reject
            // those pages; the stored type is an ordinal, so it is compared with
            // NoteType.infinite.ordinal().
            if (currentNoteInfo.type == NoteInfo.NoteType.infinite && copyPageInfo.getNoteType() != NoteInfo.NoteType.infinite.ordinal()) {
                pm.setBusy(false);
                pasting = false;
                return 1;
            }
            if (currentNoteInfo.type != NoteInfo.NoteType.infinite && copyPageInfo.getNoteType() == NoteInfo.NoteType.infinite.ordinal()) {
                pm.setBusy(false);
                pasting = false;
                return 2;
            }

            String res = pm.getNoteInfo().getResWithDir();
            for (PageStorageInfo pageStorageInfo : storageInfos) {
                NotePage page = new NotePage(pm);
                page.setNoteVersion(DataVersion.latest.getValue());
                // Each page file is found by id under the temp directory and copied into the
                // note's resource directory; a page whose copy returns null is skipped and does
                // not use up an insert position.
                String path = NoteFileUtils.copyPageFile(pm, PanelManager.PASTER_PAGE_TEMP_FILE_DIR + "/" + pageStorageInfo.getId() + NotePage.fileExtension, res, true);
                if (path == null) {
                    continue;
                }
                page.setFile(path);
                page.setContentLoaded(false);
                page.setInfoLoaded(false);
                page.setFile(path);
                page.getPageInfo().origin = false;
                // index advances once per inserted page, so pages keep their copied order: pasting
                // three pages at index 2 fills positions 2, 3 and 4.
                pm.addPage(page, index++);
            }

            // If inserting moved the current index, the old index is restored first, and setPage
            // then switches to the moved one, so the page change starts from the page shown before
            // the paste; otherwise only resetAfterUpdate runs.
            if (currentPage != pm.getCurrentPageIndex()) {
                int pageIndex = pm.getCurrentPageIndex();
                pm.setPageIndexOnly(currentPage);
                pm.setPage(pageIndex);
            } else {
                pm.resetAfterUpdate();
            }
        } catch (OutOfMemoryError e) {
            XLog.error("paster error of OME");
        } catch (Exception e) {
            XLog.error("paster error : " + Utils.getStackTrace(e));
        }
        // Reached after success and after caught errors alike, so the flag and the busy state are
        // cleared on each of these paths.
        pasting = false;
        pm.setBusy(false);
        return 0;
    }
}
