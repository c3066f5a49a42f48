/*
 * Each onStart starts a fresh worker run that gathers note paths recursively and converts them in
 * order through the PanelManager that was active at start. After each note, the run posts progress
 * to the UI thread, and when all are done it posts the dismiss. Views are touched only inside
 * UI-thread posts.
 */
package com.obtenor.draw.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

/**
 * Converts the notes an older version left in PanelManager.NOTE_FILE_DIR to the current note
 * format (NoteFileUtils.convertNoteFormat, one note after the other on a worker thread), showing
 * how many are done, and dismisses itself when all are through. It cannot be cancelled: the start
 * screen goes on from its dismiss listener.
 */
class ConvertNoteDialog(private val activity: Activity) : Dialog(activity, R.style.XDialog) {

    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.convert_note_dialog)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        progressBar = findViewById(R.id.progress)
        progressText = findViewById(R.id.progress_text)
    }

    override fun onStart() {
        super.onStart()
        // Fetched once, before the worker starts; with null, the loop only advances the progress.
        val manager = BaseActivity.getActivatedPanelManager()
        Utils.runInNewThread {
            val notes = ArrayList<String>()
            listNotes(File(PanelManager.NOTE_FILE_DIR), notes)
            XLog.dbg("convert notes: ${notes.size}")
            // Posted before the loop, so the bar starts at 0 of the total; with no notes it reads
            // 0 of 0 and the dialog dismisses at once.
            showProgress(0, notes.size)
            notes.forEachIndexed { index, path ->
                if (manager != null && !NoteFileUtils.convertNoteFormat(manager, path, true)) {
                    XLog.error("convert note failed: $path")
                }
                showProgress(index + 1, notes.size)
            }
            Utils.runInUIThread {
                // By the time this post runs, the activity may be finishing or the dialog already
                // gone, and then dismiss is skipped.
                if (!activity.isFinishing && !activity.isDestroyed && isShowing) {
                    dismiss()
                }
            }
        }
    }

    private fun showProgress(done: Int, total: Int) {
        Utils.runInUIThread {
            // max is set before progress, because ProgressBar clamps progress to the current max.
            progressBar?.max = total
            progressBar?.progress = done
            progressText?.text = context.getString(R.string.convert_note_progress, done, total)
        }
    }

    private fun listNotes(dir: File, out: MutableList<String>) {
        // listFiles returns null for a missing or unreadable folder, which then adds nothing.
        val files = dir.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory) {
                listNotes(file, out)
            } else if (PanelManager.isNotePath(file.absolutePath)) {
                out.add(file.absolutePath)
            }
        }
    }
}
