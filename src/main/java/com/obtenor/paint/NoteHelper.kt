/*
 * Static helpers for the note editor, kept in a companion object and mostly driven by a
 * PanelManager that the caller passes in. The main path is PDF import: the PDF is opened with
 * PdfRenderer, the manager creates a new note, its first page is reset to PDF page 0, one document
 * page per remaining PDF page is chained after it, the note is saved, and OCR indexing is queued
 * on a low-priority thread. The other helpers keep a single .note marker in a note's resource
 * folder, collect note files for zipping, hit-test text on a page, read night mode, and check
 * sign-in and trial state from marker files on storage.
 */
package com.obtenor.paint

import android.content.Context
import android.content.res.Configuration
import android.graphics.pdf.PdfRenderer
import android.os.Environment
import android.os.ParcelFileDescriptor
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.bitmapcache.PdfOcrIndexer
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.reactivex.functions.Consumer
import java.io.File
import java.io.FilenameFilter
import java.io.IOException

class NoteHelper {

    companion object {
        /**
         * Process-wide flag; nothing in this class reads it except isEnabled, so its meaning lies
         * with the callers of the two accessors.
         */
        private var enabled = false
        
        fun isEnabled(): Boolean = enabled
        fun setEnabled(value: Boolean) { enabled = value }
        
        /**
         * A value of -1 means not yet computed; the first getSixDpPx call stores the converted
         * value, and any stored value of 0 or less is treated as unset, so the conversion runs
         * again.
         */
        private var cachedSixDp: Float = -1f

        fun getSixDpPx(context: Context): Float {
            if (cachedSixDp > 0) return cachedSixDp
            cachedSixDp = Utils.dpiTopixel(context, 6f)
            return cachedSixDp
        }

        /**
         * Keeps only the marker whose name without suffix equals the note name and creates it when
         * absent. For example, a note "Math" whose folder holds Math.note and Old.note ends with
         * only Math.note. Nothing happens when the folder is missing, and every exception is
         * swallowed.
         */
        fun ensureNoteMarker(noteInfo: NoteInfo) {
            try {
                val resPath = noteInfo.getResWithDir()
                val resDir = File(resPath)
                if (!resDir.exists()) return
                
                val noteName = noteInfo.getName()
                val markerFiles = resDir.listFiles(FilenameFilter { _, name -> name.endsWith(".note") })
                
                if (markerFiles.isNotEmpty()) {
                    var hasValid = false
                    for (f in markerFiles) {
                        val fName = FileUtils.getFileNameWithoutSuffix(f.absolutePath)
                        if (noteName == fName) {
                            hasValid = true
                        } else {
                            f.delete()
                        }
                    }
                    if (!hasValid) {
                        File("$resPath/${noteInfo.getName()}.note").createNewFile()
                    }
                } else {
                    File("$resPath/${noteInfo.getName()}.note").createNewFile()
                }
            } catch (e: Exception) { }
        }

        /**
         * Returns the saved note's file path, or null when the PDF cannot be opened or the manager
         * cannot create the note; an error while building pages is only logged, and the pages
         * built so far are still saved.
         */
        fun importPdf(
            manager: PanelManager,
            pdfPath: String,
            toDir: String,
            keepFilesAfterFinish: Boolean
        ): String? {
            val pdfFile = File(pdfPath)
            val noteDir = File(toDir)
            noteDir.mkdirs()

            try {
                // A .nomedia file keeps the Android media scanner out of the target folder;
                // failing to create it does not stop the import.
                val nomediaFile = File("$toDir/.nomedia")
                nomediaFile.createNewFile()
            } catch (e: Exception) { }

            var pdfRenderer: PdfRenderer? = null
            try {
                pdfRenderer = PdfRenderer(ParcelFileDescriptor.open(
                    File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY))
            } catch (e: Exception) {
                XLog.error("open pdf: $pdfPath", e)
                return null
            }

            // Replaces every ".pdf" occurrence, not just the suffix: "report.pdf" becomes
            // "report", and "a.pdf.b.pdf" becomes "a.b".
            val noteName = pdfFile.name.replace(".pdf", "")
            
            val doc = manager.newNote(toDir, noteName, pdfFile.absolutePath)
            if (doc == null) {
                XLog.error("new pdf note error")
                pdfRenderer?.close()
                return null
            }

            val noteInfo = doc.noteInfo
            noteInfo.getPdfPath()
            
            try {
                val pdfPageCount = pdfRenderer!!.pageCount
                XLog.dbg("pdf count: $pdfPageCount")
                
                // Reuse existing first page structure, just fill info
                val firstNote = doc.pages[0]
                val firstInfo = firstNote.pageInfo
                // The existing first page is turned into PDF page 0: its size is cleared, its
                // background set to empty with no assist, and then its real size is taken from the
                // renderer.
                firstInfo.width = 0f
                firstInfo.height = 0f
                firstInfo.docIndex = 0
                firstNote.pageInfo.backgroundMode = BackgroundType.empty.ordinal
                firstNote.pageInfo.backgroundAssist = BackgroundAssist.nothing
                
                firstNote.pageInfo.width = manager.renderHelper.pdfPageWidth(pdfRenderer, 0, firstNote)
                firstNote.pageInfo.height = manager.renderHelper.pdfPageHeight(pdfRenderer, 0, firstNote)
                firstNote.pageInfo.backgroundGridMovable = true
                // Any custom background page is released through releaseInBackground and detached
                // from the page.
                firstNote.customBackgroundPage?.let {
                    it.releaseInBackground()
                    firstNote.customBackgroundPage = null
                }
                
                // Page names are 1-based while docIndex stays 0-based, so PDF page i gets the name
                // i + 1.
                firstNote.setName("1")
                firstNote.pageInfo.type = NoteInfo.PageType.document
                firstNote.pageInfo.docIndex = 0

                // Add remaining pages, each one created from the page before it
                var prevPage = firstNote
                // Each new page is constructed from the previous one and its fields are then
                // overwritten, so a 3-page PDF gives pages named 1, 2, 3 with docIndex 0, 1, 2; a
                // single-page PDF skips the loop.
                for (i in 1 until pdfPageCount) {
                    val page = NotePage(manager, prevPage)
                    val pageInfo = page.pageInfo
                    pageInfo.type = NoteInfo.PageType.document
                    pageInfo.backgroundGridMovable = true
                    pageInfo.docIndex = i
                    pageInfo.backgroundMode = BackgroundType.empty.ordinal
                    pageInfo.width = 0f
                    pageInfo.height = 0f
                    
                    page.setName((i + 1).toString())
                    page.pageInfo.width = manager.renderHelper.pdfPageWidth(pdfRenderer, i, page)
                    page.pageInfo.height = manager.renderHelper.pdfPageHeight(pdfRenderer, i, page)
                    
                    doc.pages.add(page)
                    prevPage = page
                }

            } catch (e: Exception) {
                XLog.error("import pdf", e)
            } finally {
                // The renderer is closed here on both success and failure; later steps only use
                // the note, not the PDF handle.
                pdfRenderer?.close()
            }

            try {
                // The note is set to open on its first page before saving; a save failure is only
                // logged, and the path is returned anyway.
                doc.noteInfo.pageIndex = 0
                manager.saveNote(doc, doc.filePath)
            } catch (e: Exception) {
                XLog.error("saveNote with import pdf", e)
            }

            // OCR indexing of the note's PDF path is handed to runInNewThreadLow, so it runs on a
            // low-priority new thread instead of inside the import call.
            Utils.runInNewThreadLow(120000, Consumer<Any> {
                PdfOcrIndexer.indexPdfFile(null, manager.context, File(doc.noteInfo.getPdfPath()))
            })

            return doc.filePath
        }

        /**
         * Copies a replacement PDF onto the note's stored PDF path and reloads the note through
         * the manager; returns false when the source file is missing or the copy or reload throws.
         */
        fun relinkPdf(manager: PanelManager, src: String?, noteInfo: NoteInfo): Boolean {
            val pdf = File(src)
            if (!pdf.exists()) return false
            val destPath = noteInfo.getPdfPath()
            val dest = File(destPath)
            try {
                dest.getParentFile().mkdirs()
                Utils.copyPdfFile(pdf, dest)
                manager.restoreNote(noteInfo.getNotePath(), true)
                return true
            } catch (e: Exception) {
                XLog.error("reImportPdf", e)
                return false
            }
        }

        /**
         * Returns false when the zip cannot be written, and nothing is written when no files were
         * collected.
         */
        fun packageNotes(notes: List<String>, packagePath: String): Boolean {
            // Each path goes through collectNoteFiles, so a note contributes its own file plus its
            // resource folder or its PDF, and all of them are zipped in one call.
            val files = mutableListOf<File>()
            for (filePath in notes) {
                collectNoteFiles(filePath, files)
            }

            try {
                if (files.size > 0) {
                    FileUtils.zipFolder(null, packagePath, files)
                }
            } catch (e: IOException) {
                XLog.error("note package error", e)
                return false
            }
            // True is also returned when nothing was collected and no archive was written.
            return true
        }

        /**
         * Appends what a package needs for path: a note file adds itself, then its resource folder
         * when the version is split and that folder exists, otherwise its PDF when the note is a
         * document; a directory is added whole, and any other path adds nothing.
         */
        fun collectNoteFiles(path: String, files: MutableList<File>) {
            val file = File(path)
            if (file.isFile && PanelManager.isNotePath(path)) {
                files.add(file)
                val info = NoteFileUtils.getNoteInfo(path)
                val v = info.version
                if (v != null && v == NoteInfo.NoteVersion.split) {
                    val res = info.getResWithDir()
                    val resFile = File(res)
                    if (resFile.exists()) {
                        files.add(resFile)
                    }
                } else if (info != null && info.type == NoteInfo.NoteType.document) {
                    val pdf = info.getPdfPath()
                    files.add(File(pdf))
                }
            } else if (file.isDirectory) {
                files.add(file)
            }
        }

        fun isNightMode(context: Context): Boolean {
            // Masks uiMode down to its night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
            // both give false.
            val currentNightMode: Int = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return currentNightMode == Configuration.UI_MODE_NIGHT_YES
        }

        /**
         * Converts the touch point to image coordinates and returns the Text whose rect contains
         * it. In continuous fixed-page mode the page found under the point is searched; otherwise,
         * or when that lookup gives null, the current page is used, and null is returned when
         * there is no page.
         */
        fun findTextAt(manager: PanelManager, x: Float, y: Float): Text? {
            val posX = manager.toImagePosX(x).toInt()
            val posY = manager.toImagePosY(y).toInt()

            val targetPage = if (manager.isContinuousFixedPages)
                manager.getPage(manager.findSuitPage(manager.currentPageIndex, x, y))
            else null

            val p = targetPage ?: manager.currentPage ?: return null

            // The loop walks a copy of the materials list, so the page's own list is not iterated,
            // and it runs from the end, so when several Texts overlap the point the last one in
            // the list is returned.
            val materials = ArrayList(p.materials)
            for (i in materials.indices.reversed()) {
                val it = materials[i]
                if (it is Text) {
                    val rect = it.rect()
                    if (rect.contains(posX, posY)) return it
                }
            }
            return null
        }

        /**
         * Trial length in days that isTrialExpired passes to Utils.afterDay when comparing a
         * candidate file's age with the install time.
         */
        private const val EVAL_DAYS = 7
        private const val EVAL_FILENAME = "ut.n"
        
        /**
         * The VIP sign-in kept in PanelManager.LOGIN_FILE, checked against the server's time
         * instead of the device clock: valid while the stored time matches the file's own time
         * within an hour and is at most five days older than serverTime.
         */
        fun checkVip(context: Context, serverTime: Long): Boolean {
            val file = File(PanelManager.LOGIN_FILE)
            if (!file.exists()) return false
            return try {
                // Newlines are stripped before parsing, so a value written with a trailing newline
                // still reads; a file that doesn't parse as a number lands in the catch and counts
                // as not signed in.
                val stored = Utils.readFromFile(file.path).replace("\n", "").toLong()
                // For example, a stored value of 1,000,000,000 ms and a file time of 1,001,800,000
                // ms differ by 1,800,000 ms, which is under 3,600,000, so the time check passes.
                Math.abs(stored - file.lastModified()) < 3600000 && !Utils.afterDay(stored, serverTime, 5)
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Decides trial expiry from marker files on shared and cache storage. An existing file at
         * any blacklist path means expired at once; otherwise expiry holds when some candidate
         * file's modification time is past installTime by EVAL_DAYS as judged by Utils.afterDay.
         * Once expired, the missing blacklist files are written, so later calls return true from
         * the first loop.
         */
        fun isTrialExpired(context: Context, installTime: Long): Boolean {
            val candidatePaths = mutableListOf<String>()
            candidatePaths.add("${PanelManager.NOTE_DIR}/${EVAL_FILENAME}")
            candidatePaths.add("${PanelManager.SD_DIR}/${EVAL_FILENAME}")
            candidatePaths.add("${PanelManager.SD_DIR}/${Environment.DIRECTORY_DOWNLOADS}/${EVAL_FILENAME}")
            candidatePaths.add("${context.externalCacheDir?.absolutePath}/${EVAL_FILENAME}")
            
            val blacklistPaths = mutableListOf<String>()
            blacklistPaths.add("${PanelManager.NOTE_DIR}/o.n")
            blacklistPaths.add("${PanelManager.SD_DIR}/o.n")
            blacklistPaths.add("${PanelManager.SD_DIR}/${Environment.DIRECTORY_DOWNLOADS}/o.n")
            blacklistPaths.add("${PanelManager.SD_DIR}/${Environment.DIRECTORY_DOWNLOADS}/pda")
            blacklistPaths.add("${context.externalCacheDir?.absolutePath}/pad")
            blacklistPaths.add("${context.externalCacheDir?.absolutePath}/o.n")

            for (p in blacklistPaths) {
                if (File(p).exists()) {
                    return true 
                }
            }

            // Candidate paths are only read here and never created, so when none of them exists
            // the result is false.
            var anyFound = false
            for (path in candidatePaths) {
                val f = File(path)
                if (f.exists()) {
                    val lastMod = f.lastModified()
                    if (Utils.afterDay(lastMod, installTime, EVAL_DAYS)) {
                        anyFound = true
                        break
                    }
                }
            }

            // Record the result in every missing marker location
            if (anyFound) {
                // Each write is tried separately and its failure ignored, so one location that
                // can't be written doesn't stop the rest.
                for (path in blacklistPaths) {
                    val f = File(path)
                    if (!f.exists()) {
                        try {
                            val parent = f.parentFile
                            parent?.mkdirs()
                            Utils.writeToFile(path, "id: " + Utils.getUUID6())
                        } catch (e: Exception) { }
                    }
                }
            }
            
            return anyFound
        }
    }
}
