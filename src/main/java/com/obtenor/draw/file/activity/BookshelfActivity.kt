/*
 * Lets the user browse, search, arrange and open notes stored as files and folders under
 * PanelManager.NOTE_FILE_DIR, shown as a grid. onCreate builds the breadcrumb bar, then waits for
 * the list container's first layout before calling initView, because the grid's column count comes
 * from that container's width. initView wires every button and loads the starting folder. The
 * notes list and the selectedNotes list are both shared with NoteBookAdapter: each mode (folder,
 * search, favorites, histories, recycled) swaps the contents of notes and then notifies the
 * adapter, and selectedNotes feeds delete, share, export, copy, move and split-screen opening. The
 * inner ItemDragHelperCallback turns long-press drags into reordering, drops into folders or a
 * switch to selection mode, and onActivityResult finishes imports, export-directory picks and
 * cloud logins by request code.
 */
package com.obtenor.draw.file.activity

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import br.com.mauker.materialsearchview.MaterialSearchView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.PathNavigationAdapter
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.file.utils.MediaFileTool
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.BothSpaceItemDecoration
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.draw.views.adapter.WrapContentLinearLayoutManager
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.richpath.RichPathView
import com.richpathanimator.AnimationBuilder
import com.richpathanimator.RichPathAnimator
import kr.co.namee.permissiongen.PermissionFail
import kr.co.namee.permissiongen.PermissionGen
import kr.co.namee.permissiongen.PermissionSuccess
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import com.obtenor.paint.NoteHelper
import com.obtenor.paint.bitmapcache.HandwritingRecognizer
import com.obtenor.paint.bitmapcache.NoteFileUtils as NoteFiles
import app.cloud.HuaweiDriveStorage
import app.cloud.WebDavStorage.Presets.ServerInfo
import app.cloud.WebDavStorage
import app.filepicker.model.FileItem

class BookshelfActivity : NoteBaseActivity() {
    companion object {
        /**
         * Lives in the companion, so it is shared by every instance for as long as the class stays
         * loaded. The float button shows its permission explanation only while this is true and
         * then sets it to false, so that dialog appears once per process.
         */
        var denyFilePermission = true

        /**
         * Intent extra keys. openNote and openNoteInSplit put NOTE_PATH on the open-note intent,
         * and openNoteInSplit adds NOTE_SPLIT with SPLIT_START or SPLIT_END to pick the left or
         * right side.
         */
        const val NOTE_SPLIT = "noteSplit"
        const val NOTE_PATH = "notePath"
        const val NOTE_NAME = "noteName"
        const val SPLIT_START = "start"
        const val SPLIT_END = "end"

        /**
         * Request codes for startActivityForResult. onActivityResult matches results against
         * EVENT_TYPE_EXPORT_NZ (directory picked for an export) and EVENT_TYPE_IMPORT_NZ (file
         * picked for an import).
         */
        private const val EVENT_TYPE_EXPORT_JPG = 1
        private const val EVENT_TYPE_EXPORT_PDF = 2
        private const val EVENT_TYPE_EXPORT_NZ = 3
        const val EVENT_TYPE_IMPORT_NZ = 4

        private fun getMimeType(path: String?): String {
            val retriever = MediaMetadataRetriever()
            if (path != null) {
                try {
                    retriever.setDataSource(path)
                    return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "*/*"
                }
                catch (e: RuntimeException) {
                }
            }

            return "*/*"
        }
    }

    // private members
    private var noteImport: LinearLayout? = null
    private var importA4: LinearLayout? = null
    private var noteSelect: SvgView? = null
    private var mNewNote: View? = null
    private var mNewFolder: View? = null
    private var noteDelete: View? = null
    private var noteShare: View? = null
    private var noteActionLayout: LinearLayout? = null
    private var recycledItem: View? = null
    private var historiesItem: View? = null
    private var noteMove: View? = null
    private var noteCopy: View? = null
    private var notePaste: View? = null
    private var favorItem: View? = null
    private var searchIcon: SvgView? = null
    private var searchAni: SvgView? = null
    private var noteExport: View? = null
    private var noteDeleteLayout: View? = null
    private var noteShareLayout: View? = null
    private var noteExportLayout: View? = null
    private var noteMoveLayout: View? = null
    private var noteCopyLayout: View? = null
    private var splitNote: View? = null
    /**
     * Paths the user has ticked in selection mode. The same list instance is handed to
     * NoteBookAdapter, so the adapter's check marks read it directly. Changes made here must be
     * followed by an item notify call to show up.
     */
    private val selectedNotes = ArrayList<String>()
    /**
     * Snapshot of selectedNotes taken when copy or move is pressed. The snapshot is needed because
     * setMode clears selectedNotes right after, while the paste button still has to know what to
     * paste.
     */
    private val pasteNotes = ArrayList<String>()
    /**
     * True after copy and false after move; the paste handler reads it to choose between copyNotes
     * and moveNote/moveNoteDir.
     */
    private var fileOperationCopy = true
    private var mOrderByDate = true

    private var searchView: MaterialSearchView? = null
    private var cleanAllIcon: SvgView? = null
    private var itemsView: View? = null
    private var layoutManager: GridLayoutManager? = null
    private var listView: RecyclerView? = null
    /**
     * Path of the item being dragged. onSelectedChanged sets it when a drag starts,
     * onChildDrawOver and moveItem may reset it, and clearView acts on it and then clears it.
     */
    private var dragNote: String? = null
    /**
     * Reset to false on each active drag frame. If it is true when the drag ends, clearView
     * deletes the dragged note through deleteNotes.
     */
    private var dragDelete = false
    /**
     * Last list index the dragged item's center hovered over, or -1 when it hovers over nothing. A
     * reorder happens only after the center has stayed on the same index for more than 300 ms.
     */
    private var dragToPosition = -1

    private var exportNotesLayout: ViewGroup? = null
    /**
     * Looked up in exportNotesLayout on first access. Kotlin's lazy computes the value only once,
     * so it must not be read before initExportNz assigns exportNotesLayout; a null from an earlier
     * read would be kept for good.
     */
    private val mNzPath: EditText? by lazy {
        exportNotesLayout?.findViewById<EditText>(R.id.file_path)
    }
    private var mNzName: EditText? = null
    /**
     * nzPath is the real target directory, while the mNzPath field shows the inner_storage label
     * in place of PanelManager.SD_DIR. nzName already carries the ".np" suffix once the name is
     * valid.
     */
    private var nzPath = ""
    private var nzName = ""

    /**
     * Created in setupGridVerticalRecyclerView and therefore null until initView has run after the
     * first layout. Most handlers dereference it with !!, so they depend on that order.
     */
    var noteBookAdapter: NoteBookAdapter? = null
    /**
     * Counts back presses at the root folder when this screen is the main one. One press shows a
     * toast, and a second press before the scheduled reset finishes the activity.
     */
    private var keyBackCount = 0
    /**
     * The folder being listed. initView replaces this initial value with NOTE_FILE_DIR or with the
     * parent folder of the open note, and folder taps, the breadcrumb and backToParent change it
     * afterwards.
     */
    var currentDir = "Local Device"

    /**
     * Absolute paths of the notes and folders in the grid, in display order. The adapter reads
     * this same instance, so any change must be followed by a notify call on the UI thread. Drag
     * reordering and removal use positions in this list directly.
     */
    val notes = ArrayList<String>()

    private var mainView: RelativeLayout? = null
    /**
     * Read from the "main" intent extra. When true, back at the root needs a double press, finish
     * sets BaseActivity.finishAll, and opening a note leaves this activity running; when false,
     * opening a note finishes it.
     */
    private var asMain = false

    private var setNewFileLayout: ViewGroup? = null
    private var mFileName: EditText? = null
    private var mConfirm: Button? = null
    private var mTitle: TextView? = null
    private var mTipsText: TextView? = null
    private var mediaFileTool: MediaFileTool? = null
    private var allNoteItem: View? = null
    private var floatBackgroundView: View? = null
    var floatButton: RichPathView? = null
    var floatMenuLayout: View? = null

    private var pathAdapter: PathNavigationAdapter? = null
    private var pathListView: RecyclerView? = null
    /**
     * Breadcrumb entries. Index 0 is the "all notes" root and each later index is one folder name
     * below NOTE_FILE_DIR, which is how the breadcrumb click listener in onCreate rebuilds a path
     * from a position.
     */
    private var pathList: MutableList<PathNavigationAdapter.PathData> = ArrayList()

    private var searchRichPath: RichPath? = null
    /**
     * Last touch coordinates seen by the grid's item touch listener. When a drag starts,
     * onSelectedChanged turns them into an offset inside the dragged item.
     */
    private var itemTouchX = 0f
    private var itemTouchY = 0f
    var searchAnimator: RichPathAnimator? = null
    var searchAnimationBuilder: AnimationBuilder? = null
    /**
     * stopSearch asks a running search to end. searchEnd turns true when a search reports its end
     * (see SearchResultListener), and a new search waits on it before starting.
     */
    var stopSearch = false
    var searchEnd = true

    var cloudSyncAnimator: RichPathAnimator? = null
    var cloudSyncRichPath: RichPath? = null
    var cloudAnimationBuilder: AnimationBuilder? = null
    var animationSetIn: AnimatorSet? = null
    private var animationSetOut: AnimatorSet? = null
    var cloudView: SvgView? = null
    /**
     * When the hovered index last changed. The 300 ms reorder delay in onChildDrawOver is measured
     * from this time.
     */
    private var dragToTime = 0L
    /**
     * Index of the folder a drop would go into, or the index of the last reorder; -1 means no
     * target.
     */
    private var dragTargetPosition = -1
    /**
     * True while the dragged item hovers over the inner area of a folder. clearView then moves the
     * note into that folder instead of leaving it in place.
     */
    private var dragToDir = false
    /**
     * The folder item that was scaled up to 1.05 as a drop target. It is kept so its scale can be
     * put back to 1 when the hover leaves it or the drag ends.
     */
    private var dragDirViewHolder: NoteBookAdapter.ViewHolder? = null
    /**
     * True once a drag has reordered items or targeted a folder. clearView treats a drag that ends
     * with this still false as a long press and enters selection mode.
     */
    private var dragChanged = false
    /**
     * Time of the last reorder. onChildDrawOver ignores frames for 500 ms after it, so one hover
     * cannot trigger a chain of moves.
     */
    private var moveTime = 0L
    private var noteName = ""
    private val removeItemArray = ArrayList<String>()
    private val removeFileInfoList = ArrayList<FileItem>()
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Counts failed storage permission requests. Only the second failure opens the dialog that
     * leads to the app settings page.
     */
    private var permissionFailedTime = 0
    /**
     * Base duration in milliseconds for the toolbar, menu and paste animations. Some animations
     * use a multiple of it, such as the 300 ms paste button slide.
     */
    private val animationDuration = 150L
    private val mNoteBroadcastReceiver = NoteBroadcastReceiver()

    /**
     * Which list the grid shows. normal browses currentDir, search holds search hits, and favor,
     * histories and recycled hold lists from NoteFiles. setMode(ViewMode) ties the side menu
     * highlight, the clean-all button and the float button to this value.
     */
    internal enum class ViewMode {
        normal,
        search,
        favor,
        histories,
        recycled
    }

    /**
     * Path changes reload the current folder; cloud sync start and end spin and stop the cloud
     * icon (NoteChangedListener).
     */
    private val onNoteChangedListener = NoteChangedListener(this)

    /**
     * Each found note is added to the list on the UI thread; the end of a search sets searchEnd
     * and stops the search animation (SearchResultListener).
     */
    private val searchResultListener = SearchResultListener(this)

    /**
     * Slide animations played on noteActionLayout when setMode(NoteBookAdapter.Mode) enters or
     * leaves selection mode. They are loaded once on first use and then reused.
     */
    private val slideInAnimator by lazy {
        AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right)
    }

    private val slideOutAnimator by lazy {
        AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right)
    }

    private val normalBackgroundColor by lazy {
        ContextCompat.getColor(this, R.color.normal_icon_color)
    }

    private val warningBackgroundColor by lazy {
        ContextCompat.getColor(this, R.color.warning_icon_color)
    }

    /**
     * Cancels the search spinner on the UI thread and sets searchAnimator to null. The null
     * matters because startSearchAni returns early while searchAnimator is set, so without it the
     * next search could not start the spinner again.
     */
    fun cancelSearchAnmation() {
        Utils.runInUIThread(100) {
            searchAnimator?.cancel()
            searchAnimator = null
            searchAni?.hide()
        }
    }

    /**
     * Reads the note's info from disk, flips its favor flag, writes it through the active
     * PanelManager and redraws only that grid cell. Directories or unreadable notes give a null
     * info, and then nothing happens.
     */
    private fun clickFavor(position: Int, path: String) {
        val info = NoteFiles.getNoteInfo(path)
        if (info != null) {
            // xor with true negates the flag: true becomes false and false becomes true.
            info.favor = info.favor xor true
            val manager = BaseActivity.getActivatedPanelManager()
            manager?.updateNoteInfo(info, path)
            noteBookAdapter?.notifyItemChanged(position)
        }
    }

    /**
     * The currentDir parameter holds the tapped path and shadows the field of the same name. A
     * tapped folder becomes the new currentDir and is reloaded. A tapped file is opened as a note,
     * and any exception while starting the note screen is only logged.
     */
    private fun clickItem(position: Int, currentDir: String) {
        val dir = File(currentDir)
        if (dir.isDirectory) {
            // Folders in the recycle bin cannot be entered, so the recycled list stays flat.
            if (getMode() == ViewMode.recycled) {
                return
            }

            this.currentDir = currentDir
            update()
        }
        else {
            try {
                openNote(currentDir)
            }
            catch (e: Exception) {
                XLog.error("start OPEN_NOTE", e)
            }
        }
    }

    /**
     * Toggles one path in selectedNotes and keeps the toolbar in step: its buttons are enabled
     * while at least one path is selected. Only the touched cell is redrawn.
     */
    private fun clickSelect(position: Int, path: String) {
        synchronized(this) {
            if (selectedNotes.contains(path)) {
                selectedNotes.remove(path)
            }
            else {
                selectedNotes.add(path)
            }
            if (selectedNotes.size > 0) {
                setToolbarEnable(true)
            }
            else {
                setToolbarEnable(false)
            }
            noteBookAdapter?.notifyItemChanged(position)
        }
    }

    /**
     * Asks for confirmation before deleting everything in selectedNotes. Each path goes through
     * deleteFolder, and only paths whose deletion succeeds are removed from notes with an
     * item-removed notification. The drag-to-delete path in clearView reuses this by putting a
     * single path into selectedNotes first.
     */
    private fun deleteNotes() {
        removeItemArray.clear()
        removeFileInfoList.clear()
        val dialog = MessageDialog(this)
        dialog.setMessage(R.string.delete_selected_notes)
        dialog.show()
        dialog.setButtonLeftOnClickListener(R.string.cancel) { dialog.dismiss() }
        dialog.setButtonRightOnClickListener(R.string.note_delete) {
            // The adapter mode is read before anything below changes it, so the code after the
            // loop knows whether selection mode has to be left.
            val selectionMode = noteBookAdapter!!.mode == NoteBookAdapter.Mode.selection
            dialog.dismiss()
            synchronized(this) {
                selectedNotes.forEach { note ->
                    XLog.dbg("delete: $note")
                    val info = NoteFiles.getNoteInfo(note)
                    info?.let {
                        XLog.dbg("note: ${info.getName()}")
                    }

                    // A failed delete leaves the entry in notes, so the grid keeps showing it.
                    if (deleteFolder(note)) {
                        val pos = notes.indexOf(note)
                        if (pos >= 0) {
                            notes.removeAt(pos)
                            noteBookAdapter?.notifyItemRemoved(pos)
                        }
                    }
                }
            }

            // Leaving selection mode also clears selectedNotes and redraws the visible cells. In
            // normal mode (the drag-to-delete case) the whole list is refreshed instead.
            noteBookAdapter!!.showFavorView(true)
            if (selectionMode) {
                setMode(NoteBookAdapter.Mode.normal)
            }
            else {
                notifyData(noteBookAdapter!!, notes)
            }

            // Clears the selection in both branches, so a later delete never reuses stale paths.
            synchronized(this) {
                selectedNotes.clear()
            }
        }
    }

    /**
     * Hit-tests only the visible grid positions and returns the first holder, other than
     * holderToSkip, whose bounds contain (x, y). Bounds come from itemView.x and y, which include
     * translation and are relative to the RecyclerView, so x and y must be in the same space.
     * Returns null when there is no layout manager or nothing is hit.
     */
    private fun findViewHolder(
        holderToSkip: RecyclerView.ViewHolder,
        x: Float,
        y: Float
    ): NoteBookAdapter.ViewHolder? {
        val layoutManager = layoutManager ?: return null
        val minPos = layoutManager.findFirstVisibleItemPosition()
        val maxPos = layoutManager.findLastVisibleItemPosition()
        var pos = minPos
        while (pos <= maxPos) {
            val holder = listView!!.findViewHolderForLayoutPosition(pos)
                    as NoteBookAdapter.ViewHolder
            if (holder != null && holder != holderToSkip) {
                val itemView = holder.itemView
                val rect = RectF(
                    itemView.x,
                    itemView.y,
                    itemView.x + itemView.width,
                    itemView.y + itemView.height
                )
                if (rect.contains(x, y)) {
                    return holder
                }
            }

            pos++
        }

        return null
    }

    /**
     * Reads currentDir off the UI thread; the list is refilled and the adapter notified on it.
     */
    private fun getFileInfoList(position: Int, animate: Boolean) {
        Utils.runInNewThread {
            // Runs on a background thread because syncNodeFiles reads the folder from disk; the
            // list swap happens on the UI thread.
            val files = NoteFiles.syncNodeFiles(currentDir)
            Utils.runInUIThread {
                // Takes the activity lock, which is the same lock clickSelect and deleteNotes use,
                // so the swap does not interleave with their changes.
                synchronized(this) {
                    notes.clear()
                    notes.addAll(files)
                    notifyData(noteBookAdapter!!, notes)
                }
            }
        }
    }

    /**
     * Returns null for a negative index or one at or past the end of notes, so callers can pass
     * adapter positions such as -1 without a bounds check.
     */
    private fun getItem(position: Int): String? {
        return if (position >= 0 && notes.size > position) notes[position]
        else null
    }

    private fun getMode(): ViewMode {
        return _mode
    }

    /**
     * Current ViewMode. It is written only through setMode(ViewMode), which also updates the side
     * menu and buttons.
     */
    private var _mode = ViewMode.normal

    /**
     * Returns null when the position is out of range; otherwise whatever NoteFiles.getNoteInfo
     * gives for that path.
     */
    private fun getNoteInfo(position: Int): NoteInfo? {
        val item = getItem(position)
        return if (item != null) NoteFiles.getNoteInfo(item) else null
    }

    /**
     * Does nothing when the export overlay has not been built yet or is already hidden. Otherwise
     * it animates the content and sets GONE only when the animation ends, so the overlay stays
     * VISIBLE while it plays.
     */
    private fun hideExportDialog() {
        val layout = exportNotesLayout ?: return
        if (layout.visibility == View.GONE) {
            return
        }
        val hideAnimation = AnimationUtils.loadAnimation(this, R.anim.dialog_hide)
        val content = layout.findViewById<View>(R.id.content)
        hideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                layout.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        content.startAnimation(hideAnimation)
    }

    /**
     * Uses a safe cast and a null-safe call, so a missing input method service is simply skipped.
     * The view only provides the window token.
     */
    private fun hideInputMethod(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Builds the export overlay once, adds it to mainView at full size and keeps it hidden. It
     * wires the name validation, the default name set by the export button, the directory picker
     * and the confirm step that packages selectedNotes. initView must assign mainView and
     * noteExportLayout before calling this, because both are used here.
     */
    private fun initExportNz() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        exportNotesLayout =
            inflater.inflate(R.layout.mobile_exprot_nz_layout, null) as ViewGroup
        // Hidden until the export button calls showExportDialog.
        exportNotesLayout!!.visibility = View.GONE

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        mainView?.addView(exportNotesLayout, params)
        exportNotesLayout!!.apply {
            mNzName = findViewById<View>(R.id.save_file_name) as EditText
            val mConfirm = findViewById<Button>(R.id.confirm)
            val mTipsText = findViewById<View>(R.id.tips_text) as TextView

            mTipsText.visibility = View.GONE
            // Shows the inner_storage label while nzPath holds the real directory. The confirm
            // handler and onActivityResult translate between the two.
            mNzPath?.setText(resources.getText(R.string.inner_storage))
            nzPath = PanelManager.SD_DIR

            // cancel
            findViewById<View>(R.id.back).setOnClickListener {
                hideExportDialog()
            }

            // Recomputes nzName on every edit and keeps confirm disabled unless the name is
            // usable. Example: "trip" gives nzName "trip.np" and enables confirm. "trip.v2" keeps
            // confirm disabled because a dot is rejected, and nzName stays "trip.v2".
            mNzName?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    mTipsText.visibility = View.GONE
                    mConfirm.isEnabled = false
                    nzName = mNzName!!.text.toString()
                    if (nzName.isEmpty() || nzName == "") {
                        return
                    }

                    // Rejects path separators, the drive colon, wildcards, quotes, angle brackets,
                    // the pipe and the dot. Without the dot the user cannot add their own
                    // extension, so ".np" is always the only suffix.
                    if (!nzName.contains("\\") &&
                        !nzName.contains("/") &&
                        !nzName.contains(":") &&
                        !nzName.contains("*") &&
                        !nzName.contains("?") &&
                        !nzName.contains("\"") &&
                        !nzName.contains(">") &&
                        !nzName.contains("<") &&
                        !nzName.contains("|") &&
                        !nzName.contains(".")
                    ) {
                        nzName = mNzName!!.text.toString()
                        nzName += ".np"
                        mConfirm.isEnabled = true
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })

            // Tapping the overlay outside its content closes it.
            setOnClickListener { hideExportDialog() }
            // Opens the export overlay with a default name. The default is the single selected
            // note's name, the single selected folder's name, or for several paths the name of the
            // first one's parent folder; with nothing usable it is the current time, and finally
            // "note".
            noteExportLayout!!.setOnClickListener {
                val now = System.currentTimeMillis()
                val date = Date(now)
                // Pattern "k-mm_s" gives the hour 1–24, a two-digit minute and an unpadded second;
                // for example 9:05:07 gives "9-05_7".
                val format = SimpleDateFormat("k-mm_s")
                var time = format.format(date) as String?

                if (selectedNotes.isNotEmpty()) {
                    if (selectedNotes.size == 1) {
                        val file = File(selectedNotes[0])
                        XLog.dbg("file: ${file.exists()}")

                        if (file.exists()) {
                            if (file.isFile) {
                                val info = NoteFiles.getNoteInfo(file.absolutePath)
                                if (info != null) {
                                    time = info.getName()
                                }
                            }
                            else {
                                time = file.name
                            }
                        }
                    }
                    else {
                        // With several selected paths, the parent folder of the first one names
                        // the package; a path with no parent gives null, which falls back to
                        // "note" below.
                        val path = File(selectedNotes.first()).parentFile
                        time = path?.name
                    }
                }

                val timeName = time ?: "note"
                mNzName?.setText(timeName)
                // setText above already ran the watcher, which may have left confirm disabled for
                // a name with a dot. This line sets nzName to the name plus ".np" anyway.
                nzName = "$timeName.np"
                showExportDialog()
            }

            // to select directory for saving
            findViewById<View>(R.id.file_path_select).setOnClickListener {
                // Opens the directory picker; onActivityResult stores the chosen folder in nzPath
                // under EVENT_TYPE_EXPORT_NZ.
                val intent = Intent()
                intent.component = ComponentName(this@BookshelfActivity, DirectionSelectorActivity::class.java)
                startActivityForResult(intent, EVENT_TYPE_EXPORT_NZ)
            }

            mConfirm.setOnClickListener {
                // Joins directory and file name without a doubled slash. Example: nzPath
                // "/sdcard/Notes/" and nzName "a.np" give "/sdcard/Notes/a.np", and
                // "/sdcard/Notes" gives the same result.
                var path = if (nzPath.endsWith("/")) {
                    nzPath + nzName
                }
                else {
                    "$nzPath/$nzName"
                }
                // Turns the visible inner_storage label back into PanelManager.SD_DIR in case it
                // ended up in the path.
                val cName = resources.getString(R.string.inner_storage)
                if (path.contains(cName)) {
                    path = path.replace(cName, PanelManager.SD_DIR)
                }

                val file = File(path)
                // An existing target file is never overwritten: the tip is shown and the dialog
                // stays open so the name can be changed.
                if (file.exists()) {
                    mTipsText.visibility = View.VISIBLE
                    return@setOnClickListener
                }

                showLoading()
                // Packaging runs on a background thread behind the loading indicator. The dialog,
                // toolbar and mode are reset on the UI thread afterwards.
                Utils.runInNewThread {
                    NoteHelper.packageNotes(selectedNotes, path)

                    Utils.runInUIThread {
                        dismissLoading()
                        hideExportDialog()
                        // Returns the grid to normal mode, which also clears selectedNotes.
                        noteBookAdapter!!.showFavorView(true)
                        noteActionLayout!!.visibility = View.GONE
                        setMode(NoteBookAdapter.Mode.normal)
                    }
                }
            }
        }
    }

    /**
     * Runs once, from the first global layout of itemsView, so itemsView already has its size. It
     * finds the views, attaches all click and search handlers, builds the grid, chooses the
     * starting folder and loads it. The order of steps matters: listView is set before
     * setupGridVerticalRecyclerView creates the adapter, the adapter exists before its listener is
     * set, and the export button exists before initExportNz uses it.
     */
    private fun initView(view: View) {
        // Default starting folder; it is replaced below when an active PanelManager exists.
        currentDir = PanelManager.NOTE_FILE_DIR
        noteExport = view.findViewById(R.id.note_export)
        noteDelete = view.findViewById(R.id.note_delete)
        noteShare = view.findViewById(R.id.note_share)
        noteCopy = view.findViewById(R.id.note_copy)
        noteMove = view.findViewById(R.id.note_move)
        notePaste = view.findViewById(R.id.note_paste)
        noteExportLayout = view.findViewById(R.id.note_export_layout)
        noteMoveLayout = view.findViewById(R.id.note_move_layout)
        noteCopyLayout = view.findViewById(R.id.note_copy_layout)
        noteShareLayout = view.findViewById(R.id.note_share_layout)
        noteDeleteLayout = view.findViewById(R.id.note_delete_layout)
        splitNote = view.findViewById(R.id.note_split_layout)

        // No note is selected yet, so the selection toolbar starts disabled.
        setToolbarEnable(false)
        splitNote?.setOnClickListener {
            showNotePopMenu(it)
        }

        // Shared by the copy and move buttons. It snapshots the selection into pasteNotes, records
        // which of the two was pressed, slides the paste button in and then leaves selection mode.
        val pasteListener = View.OnClickListener {
            if (selectedNotes.size <= 0) {
                return@OnClickListener
            }
            pasteNotes.clear()
            pasteNotes.addAll(selectedNotes)
            // Either the copy icon or its surrounding layout counts as copy; anything else counts
            // as move.
            fileOperationCopy = (it == noteCopyLayout || it == noteCopy)
            if (pasteNotes.size > 0) {
                notePaste?.visibility = View.VISIBLE
                // Slides the paste button in from one toolbar icon width to its place over 300 ms
                // after a 150 ms delay, while floatMenuLayout fades in alongside.
                ObjectAnimator.ofFloat(
                    notePaste!!,
                    View.TRANSLATION_X,
                    resources.getDimensionPixelOffset(R.dimen.tool_bar_icon_width).toFloat(),
                    0f
                ).apply {
                    val alpha = ObjectAnimator.ofFloat(floatMenuLayout, View.ALPHA, 0f, 1f)
                    val set = AnimatorSet()
                    set.playTogether(this, alpha)
                    set.duration = animationDuration * 2
                    set.startDelay = animationDuration
                    set.start()
                }
            }
            else {
                notePaste?.visibility = View.GONE
            }
            // Leaving selection mode clears selectedNotes, which is why pasteNotes had to be
            // copied first.
            setMode(NoteBookAdapter.Mode.normal)
        }
        noteCopyLayout?.setOnClickListener(pasteListener)
        noteMoveLayout?.setOnClickListener(pasteListener)

        // Pastes pasteNotes into currentDir on a background thread, then clears pasteNotes and
        // reloads the grid on the UI thread. Nothing happens without an active PanelManager or
        // with nothing to paste.
        notePaste?.setOnClickListener {
            XLog.dbg("paste: ${pasteNotes.size}, $fileOperationCopy")
            val manager = BaseActivity.getActivatedPanelManager()

            if (manager != null && pasteNotes.size > 0) {
                Utils.runInNewThread {
                    pasteNotes.forEach { note ->
                        val file = File(note)
                        XLog.dbg("handle: $file")
                        // Sources deleted since the snapshot are skipped.
                        if (!file.exists()) {
                            return@forEach
                        }
                        // Moving an item into the folder it already sits in is skipped, because
                        // the source and target paths would be the same.
                        if (!fileOperationCopy &&
                            file.absolutePath == File("$currentDir/${file.name}").absolutePath) {
                            return@forEach
                        }

                        if (!fileOperationCopy) {
                            if (file.isFile) {
                                if (!manager.moveNote(note, currentDir)) {
                                    XLog.dbg("move note $file failed")
                                }
                            }
                            else if (file.isDirectory) {
                                // A folder move is skipped when currentDir already has a folder
                                // with the same name, so nothing is merged or replaced.
                                if (!File("$currentDir/${file.name}").exists()) {
                                    if (!manager.moveNoteDir(note, currentDir)) {
                                        XLog.dbg("move note dir $file failed")
                                    }
                                }
                            }
                        }
                        else {
                            if (manager.copyNotes(note, currentDir) != null) {
                                if (!fileOperationCopy) {
                                    deleteFolder(note)
                                }
                            }
                        }
                    }

                    pasteNotes.clear()
                    Utils.runInUIThread {
                        update()
                    }
                }

                // Hidden right away, before the background paste finishes, so the same snapshot
                // cannot be pasted twice.
                notePaste?.visibility = View.GONE
            }
        }

        noteImport = view.findViewById<View>(R.id.note_import) as LinearLayout
        importA4 = view.findViewById<View>(R.id.import_a4) as LinearLayout
        noteSelect = view.findViewById<View>(R.id.note_select) as SvgView
        floatButton = view.findViewById<View>(R.id.new_file) as RichPathView
        floatMenuLayout = view.findViewById(R.id.new_file_layout)
        mNewNote = view.findViewById(R.id.new_note_layout)
        mNewFolder = view.findViewById(R.id.new_folder_layout)
        noteActionLayout = view.findViewById<View>(R.id.note_action_layout) as LinearLayout?

        noteSelect!!.setOnClickListener {
            // The select icon switches between selection and normal mode. Either way setMode
            // clears selectedNotes.
            if (isSelectionMode()) {
                setMode(NoteBookAdapter.Mode.normal)
            }
            else {
                setMode(NoteBookAdapter.Mode.selection)
            }
        }

        // Leaves selection mode without animation if needed, then opens the file picker. The
        // picked file comes back to onActivityResult under EVENT_TYPE_IMPORT_NZ.
        noteImport!!.setOnClickListener {
            if (isSelectionMode()) {
                val adapter = noteBookAdapter!!
                adapter.mode = NoteBookAdapter.Mode.normal
                adapter.showFavorView(true)
                noteActionLayout!!.visibility = View.GONE
                setToolbarEnable(false)
                notifyData(adapter, notes)
            }

            try {
                val intent = Intent()
                intent.component = ComponentName(this@BookshelfActivity, MobileFileSelectActivity::class.java)
                intent.putExtra("select_items", 64)
                startActivityForResult(intent, EVENT_TYPE_IMPORT_NZ)
            }
            catch (e: Exception) {
                XLog.error("Cannot get images: " + Utils.getStackTrace(e))
            }
        }

        // Builds a FileItem with type 10 and the A4 page size. newFile treats type 10 as an A4
        // page. The menu closes only when creation does not throw.
        importA4!!.setOnClickListener {
            if (BaseActivity.getActivatedPanelManager() != null) {
                try {
                    val info = FileItem()
                    info.setType(10)
                    info.setWidth(NoteInfo.A4_Page.width.toFloat())
                    info.setHeight(NoteInfo.A4_Page.height.toFloat())
                    newFile(true, info)
                    floatMenuLayout!!.visibility = View.GONE
                }
                catch (e: Exception) {
                }
            }
        }

        // Opens the PDF import picker.
        view.findViewById<View>(R.id.import_pdf).setOnClickListener {
            showImportPdfSelector()
        }

        // The layout also receives clicks while the toolbar is disabled, so its isEnabled state is
        // checked here.
        noteDeleteLayout!!.setOnClickListener {
            if (!it.isEnabled) {
                return@setOnClickListener
            }

            deleteNotes()
        }

        // Sharing needs the first selected path to be an existing file; a folder shows a toast
        // instead. The whole selectedNotes list is then passed to shareFile on a background thread
        // behind the loading indicator.
        noteShareLayout!!.setOnClickListener {
            if (!it.isEnabled) {
                return@setOnClickListener
            }
            synchronized(this) {
                val path = selectedNotes[0] ?: return@setOnClickListener

                // must be selected one file
                val file = File(path)
                if (file.exists() && file.isFile) {
                    showLoading()
                    Utils.runInNewThread {
                        NoteBaseActivity.shareFile(applicationContext, selectedNotes)
                        Utils.runInUIThread {
                            dismissLoading()
                        }
                    }
                }
                else {
                    showToast(R.string.unable_to_share_folder)
                }
            }
        }

        // Gives the float button an oval outline matching its size, which the framework uses for
        // its shadow.
        floatButton!!.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }

        // Without read permission, the first tap shows a dialog explaining why the permission is
        // needed. Its confirm button opens the app settings, and dismissing it opens a temporary
        // note with an empty path. Later taps without permission open that temporary note
        // directly. With permission, the tap toggles the new note/folder menu.
        floatButton!!.setOnClickListener(View.OnClickListener {
            val permitForFilePermission: Boolean =
                NoteBaseActivity.checkReadFilePermission(this@BookshelfActivity)
            XLog.dbg("permitForFilePermission: $permitForFilePermission")

            // The companion flag makes this explanation appear once; it is turned off before the
            // dialog shows.
            if (!permitForFilePermission && denyFilePermission) {
                denyFilePermission = false
                DialogUtils.showMessageDialog(this@BookshelfActivity,
                    null,
                    resources.getString(R.string.need_files_permission_for_app),
                    null,
                    false,
                    true,
                    R.string.cancel,
                    null,
                    true,
                    R.string.confirm,
                    View.OnClickListener {
                        if (!permitForFilePermission) {
                            startAppDetails()
                        }
                    },
                    DialogInterface.OnDismissListener {
                        if (!permitForFilePermission) {
                            showToast("没有存储权限将不能保存笔记")
                            BaseActivity.getActivatedPanelManager()?.newNoteTemp()
                            openNote("")
                        }
                    })

                return@OnClickListener
            }

            // Without file access nothing can be saved under the note folder, so an unsaved
            // temporary note is opened with an empty path.
            if (!permitForFilePermission) {
                BaseActivity.getActivatedPanelManager()?.newNoteTemp()
                openNote("")
                return@OnClickListener
            }

            triggerNewFileLyout()
        })

        // itemsView has been laid out by now, so its width can size the grid columns.
        val listView = view.findViewById<View>(R.id.list_view) as RecyclerView
        this.listView = listView
        val width = itemsView!!.width
        val height = itemsView!!.height
        setupGridVerticalRecyclerView(width, height)
        mediaFileTool = MediaFileTool(applicationContext, 4)

        // Taps open items or folders, the star toggles favor, and the check mark toggles
        // selection.
        noteBookAdapter!!.setOnItemClickListener(object : NoteBookAdapter.OnItemClickListener {
            override fun onItemClicked(position: Int, path: String) {
                synchronized(this) {
                    clickItem(position, path)
                }
            }

            override fun onFavorClick(position: Int, path: String) {
                synchronized(this) {
                    clickFavor(position, path)
                }
            }

            override fun onSelectClick(position: Int, path: String) {
                clickSelect(position, path)
            }
        })

        // Starts in the folder holding the currently open note when that note lies under
        // NOTE_FILE_DIR and is a note path. Example: a note at NOTE_FILE_DIR/Work/Plan opens the
        // bookshelf in NOTE_FILE_DIR/Work. Otherwise the root is used, without its trailing
        // separator.
        val manager = BaseActivity.getActivatedPanelManager()
        if (manager != null) {
            if (manager.notePath.startsWith(PanelManager.NOTE_FILE_DIR) &&
                PanelManager.isNotePath(manager.notePath)) {
                val pathString = manager.notePath
                currentDir = File(pathString).parent
            }
            else {
                // set to root folder
                currentDir = FileUtils.removeLastSeparator(PanelManager.NOTE_FILE_DIR)
            }
            currentDir == File(PanelManager.NOTE_FILE_DIR).absolutePath
        }
        // Loads the grid and the breadcrumb for the chosen folder.
        update(false)
        // Needs mainView and noteExportLayout, both set earlier.
        initExportNz()

        // Full-screen catcher shown behind the open float menu; a tap on it closes the menu and
        // hides the catcher.
        floatBackgroundView = view.findViewById(R.id.float_background)
        floatBackgroundView!!.setOnClickListener {
            if (floatMenuLayout != null) {
                if (floatMenuLayout!!.visibility == View.VISIBLE) {
                    triggerNewFileLyout()
                }
                floatBackgroundView!!.visibility = View.GONE
            }
        }

        searchView = view.findViewById<View>(R.id.search_view) as MaterialSearchView?

        cleanAllIcon = view.findViewById<View>(R.id.clean_all) as SvgView?
        cleanAllIcon?.setOnClickListener {
            // Empties the recycle bin in recycled mode or the backups in histories mode after
            // confirmation, then empties the grid. setMode shows this button only in those two
            // modes.
            val dialog = MessageDialog(this@BookshelfActivity)
            if (getMode() == ViewMode.recycled) {
                dialog.setMessage(R.string.confirm_clean_recycled_all)
            }
            else {
                dialog.setMessage(R.string.confirm_clean_histories_all)
            }

            dialog.setButtonLeftOnClickListener(R.string.cancel) {
                dialog.dismiss()
            }
            dialog.setButtonRightOnClickListener(R.string.confirm) {
                dialog.dismiss()

                if (getMode() == ViewMode.recycled) {
                    NoteFiles.clearRecycledNotes()
                    notes.clear()
                    noteBookAdapter?.notifyDataSetChanged()
                }
                else if (getMode() == ViewMode.histories) {
                    NoteFiles.clearBackupNotes()
                    notes.clear()
                    noteBookAdapter?.notifyDataSetChanged()
                }
            }
            dialog.show()
        }

        searchIcon = view.findViewById<View>(R.id.ic_search) as SvgView?
        searchAni = view.findViewById<View>(R.id.ic_search_ani) as SvgView?
        searchIcon?.setOnClickListener {
            searchView?.openSearch()
        }

        // Typing does nothing; a search starts only on submit.
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                return true
            }

            // A blank query is consumed without searching, and a missing PanelManager returns
            // false. Otherwise the grid is cleared and switched to search mode on the UI thread,
            // and the search itself runs on a background thread that first waits for any earlier
            // search to end.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (query != null && query.isNotEmpty()) {
                    val searchManager = BaseActivity.getActivatedPanelManager()
                    if (searchManager != null) {
                        Utils.runInUIThread {
                            notes.clear()
                            startSearchAni()
                            noteBookAdapter?.notifyDataSetChanged()

                            setMode(ViewMode.search)
                            val imm =
                                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(
                                searchView!!.windowToken,
                                InputMethodManager.HIDE_NOT_ALWAYS
                            )
                        }

                        Utils.runInNewThread {
                            // Asks any running search to stop before the wait below.
                            stopSearch = true
                            // wait up to 40 seconds for the previous search to end
                            synchronized(searchEnd as Any) {
                                var count = 40
                                while (count > 0 && !searchEnd) {
                                    Thread.sleep(1000)
                                    count--
                                }
                                // Claims the search slot. searchEnd stays false until the result
                                // listener reports the end of this search.
                                searchEnd = false
                            }

                            // Cleared only after the wait, so the earlier search had the chance to
                            // see the stop request.
                            stopSearch = false
                            // Pauses handwriting recognition while note files are searched.
                            HandwritingRecognizer.pause()

                            // In a Chinese locale, warns when the handwriting index is not built
                            // yet; the search still runs.
                            if (Utils.isZh(applicationContext)) {
                                if (!HandwritingRecognizer.hasIndex()) {
                                    showToast(R.string.handwriting_index_not_realdy)
                                }
                            }

                            // Searches below currentDir with the trimmed query, and each hit
                            // reaches the grid through searchResultListener.
                            searchManager.searchNoteFiles(currentDir, query.trim(), searchResultListener)
                        }
                        return true
                    }
                    return false
                }
                return true
            }
        })

        searchView!!.setSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewOpened() { }

            // Closing the search box stops a running search; the hits already shown stay in the
            // list.
            override fun onSearchViewClosed() {
                stopSearch = true
            }
        })

        // Favorites are collected from the whole note root, not only from currentDir. Tapping
        // again while already in favor mode does nothing.
        favorItem = view.findViewById(R.id.favorites)
        favorItem!!.setOnClickListener {
            if (getMode() == ViewMode.favor) {
                return@setOnClickListener
            }

            Utils.runInNewThread {
                // Runs off the UI thread; the list swap and the mode change happen on it.
                val favorites = NoteFiles.listFavoriteNotes(PanelManager.NOTE_FILE_DIR)
                Utils.runInUIThread {
                    notes.clear()
                    notes.addAll(favorites)
                    noteBookAdapter?.notifyDataSetChanged()
                    searchView!!.closeSearch()
                    setMode(ViewMode.favor)
                }
            }
        }

        // Shows the backup copies from NoteFiles.listBackupNotes; in this mode the clean-all
        // button clears them.
        historiesItem = view.findViewById(R.id.histories)
        historiesItem!!.setOnClickListener {
            if (getMode() == ViewMode.histories) {
                return@setOnClickListener
            }

            Utils.runInNewThread {
                val fileInfoList = NoteFiles.listBackupNotes()
                Utils.runInUIThread {
                    notes.clear()
                    notes.addAll(fileInfoList)
                    noteBookAdapter?.notifyDataSetChanged()
                    setMode(ViewMode.histories)
                }
            }
        }

        // The back arrow is hidden on the main screen, where back at the root needs a double press
        // instead.
        val back = view.findViewById<View>(R.id.back_to_note)
        back?.let {
            if (asMain) {
                back.hide()
            }
            else {
                back.show()
                back.setOnClickListener { finish() }
            }
        }

        // Shows the recycle bin. In this mode clickItem will not enter folders, and clean-all
        // empties the bin.
        recycledItem = view.findViewById(R.id.recycled)
        recycledItem!!.setOnClickListener {
            if (getMode() == ViewMode.recycled) {
                return@setOnClickListener
            }
            Utils.runInNewThread {
                val fileInfoList = NoteFiles.listRecycledNotes()
                Utils.runInUIThread {
                    notes.clear()
                    notes.addAll(fileInfoList)
                    noteBookAdapter?.notifyDataSetChanged()
                    setMode(ViewMode.recycled)
                }
            }
        }

        // Leaves any special mode and reloads currentDir; a tap while already in normal mode does
        // nothing.
        allNoteItem = view.findViewById(R.id.all_note)
        allNoteItem!!.setOnClickListener {
            Utils.runInUIThread {
                if (getMode() != ViewMode.normal) {
                    setMode(ViewMode.normal)
                    update()
                }
            }
        }

        allNoteItem?.isSelected = true

        cloudView = view.findViewById<View>(R.id.cloud) as SvgView?
        cloudView?.setOnClickListener {
            // Runs on a background thread. When a sync user exists, the cloud screen is started by
            // class name with request code 1902. If that class lookup or the start throws, the tap
            // is handed to SyncClickListener instead.
            Utils.runInNewThread {
                if (BaseActivity.getActivatedPanelManager() != null) {
                    try {
                        if (PanelManager.hasNetSyncUser()) {
                            startActivityForResult(Intent(this@BookshelfActivity,
                                    Class.forName("com.sendinkcloud.share2me.CloudActivity")),
                                1902)
                        }
                    }
                    catch (e: Exception) {
                        SyncClickListener(this@BookshelfActivity).onClick(cloudView!!)
                    }
                }
            }
        }

        // Shows the cloud icon when a sync user exists or a cloud server is set in the user data.
        val userData = NoteBaseActivity.mUserData
        if (userData != null) {
            XLog.dbg("all note: " + userData.cloudServer)

            if (PanelManager.hasNetSyncUser()) {
                cloudView?.visibility = View.VISIBLE
            }
            else {
                if (userData.cloudServer.isNotEmpty()) {
                    val client = WebDavStorage()
                    client.webDavInfo = ServerInfo(userData.cloudServer, "/\u4eab\u505a\u7b14\u8bb05")

                    Utils.runInNewThread {
                        if (PanelManager.hasNetSyncUser()) {
                            Utils.runInUIThread {
                                cloudView?.visibility = View.VISIBLE
                            }
                        }
                    }

                    // With a server set, the icon is shown right away without waiting for the
                    // background check above.
                    cloudView?.visibility = View.VISIBLE
                }
            }
        }

        // The "circle" path is what startCloudSyncAnimation spins; without it that method does
        // nothing.
        cloudSyncRichPath = cloudView!!.findRichPathByName("circle")
        val activatedManager = BaseActivity.getActivatedPanelManager()
        if (activatedManager != null) {
            // A sync already running when the screen opens starts the spinner at once.
            if (PanelManager.isCloudSynchronizing()) {
                startCloudSyncAnimation()
            }
            // Lets path changes and sync start/end reach this screen; onDestroy removes the
            // listener from every PanelManager.
            activatedManager.addOnNoteChangedListener(onNoteChangedListener)
        }

        initLeftMenuView()

        findViewById<View?>(R.id.open_note_layout)
            ?.let {
                it.hide()
            }

        findViewById<View>(R.id.side_menu)
            .setOnClickListener {
                showSideMenu()
            }
    }

    private fun isSelectionMode(): Boolean {
        if (noteBookAdapter == null) {
            return false
        }
        return (noteBookAdapter!!.mode == NoteBookAdapter.Mode.selection)
    }

    /**
     * Shows the create dialog for a note (isNote) or a folder. The dialog is inflated once and
     * reused, so each call resets the text, the tip, the filters and the confirm state. Confirm
     * builds the path from currentDir and the typed name, then either creates and opens a note or
     * creates a folder and puts it first in the grid. info carries a preset type and size, as from
     * the A4 button.
     */
    private fun newFile(isNote: Boolean, info : FileItem?) {
        if (setNewFileLayout == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            setNewFileLayout = inflater.inflate(R.layout.new_note_layout, null) as ViewGroup
            mainView!!.addView(setNewFileLayout, params)
            mFileName =
                setNewFileLayout!!.findViewById<View>(R.id.note_name) as EditText
            mTipsText = setNewFileLayout!!.findViewById<View>(R.id.tips_text) as TextView
            mTitle = setNewFileLayout!!.findViewById<View>(R.id.title) as TextView
            mConfirm = setNewFileLayout!!.findViewById<View>(R.id.confirm) as Button
        }

        setNewFileLayout!!.visibility = View.VISIBLE
        // Clearing the text runs any watchers attached earlier, and they leave confirm disabled
        // for an empty name.
        mFileName!!.setText("")
        mConfirm!!.isEnabled = false
        noteName = ""

        if (isNote) {
            if (info != null && info.type == 10) {
                mTitle!!.setText(resources.getString(R.string.create_a4_page))
                mFileName!!.setHint(resources.getString(R.string.create_a4_page))
            } else {
                mTitle!!.setText(resources.getString(R.string.create_new_note))
                mFileName!!.setHint(resources.getString(R.string.create_new_note))
            }

            // An empty filter array removes the folder-name filters a reused dialog may still
            // carry from an earlier folder dialog.
            val filters = emptyArray<InputFilter>()
            mFileName!!.setFilters(filters)
        } else {
            mFileName!!.setFilters(NoteBaseActivity.fileNameInputFilters)
            mTitle!!.setText(resources.getString(R.string.create_new_folder))
            mFileName!!.setHint(resources.getString(R.string.create_new_folder))
        }

        mFileName!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Notes accept any non-empty name. Folder names must avoid path separators, reserved
            // characters and the dot, or confirm stays disabled.
            override fun afterTextChanged(s: Editable) {
                mTipsText!!.visibility = View.GONE
                mConfirm!!.isEnabled = false
                noteName = mFileName!!.text.toString()
                if (noteName.isEmpty() || noteName == "") {
                    return
                }
                XLog.dbg("isNote: $isNote")
                if (isNote ||
                    (!noteName.contains("\\") &&
                            !noteName.contains("/") &&
                            !noteName.contains(":") &&
                            !noteName.contains("*") &&
                            !noteName.contains("?") &&
                            !noteName.contains("\"") &&
                            !noteName.contains(">") &&
                            !noteName.contains("<") &&
                            !noteName.contains("|") &&
                            !noteName.contains("."))) {

                    noteName = mFileName!!.text.toString()
                    mConfirm!!.isEnabled = true
                }
            }
        })
        mConfirm!!.setOnClickListener {
            // Looks at the last character of currentDir to avoid a doubled slash. Example:
            // "/x/Work" and "Plan" give "/x/Work/Plan".
            val end = currentDir.substring(currentDir.length - 1, currentDir.length)
            val newPath = if (end == "/") {
                currentDir + noteName
            } else {
                "$currentDir/$noteName"
            }
            val file = File(newPath)
            XLog.dbg("newPath: $newPath")
            // Only an existing folder blocks creation. A note name that exists is passed on to the
            // PanelManager.
            if (!isNote && file.exists()) {
                mTipsText!!.visibility = View.VISIBLE
            } else {
                setNewFileLayout!!.visibility = View.GONE
                mTipsText!!.visibility = View.GONE
                // Without an active PanelManager the dialog is already closed and nothing is
                // created.
                val manager = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
                if (isNote) {
                    // A supplied info (the A4 button's) keeps its type and size; otherwise a fresh
                    // FileItem is used.
                    val newFileInfo = info ?: FileItem()

                    // Without a supplied info, the new FileItem gets type 7. An info from the A4
                    // button keeps what that button set.
                    if (info == null) {
                        newFileInfo.setType(7)
                    }
                    newFileInfo.setPath(FileUtils.getParentPath(newPath))
                    newFileInfo.setName(noteName)

                    val noteInfo = NoteInfo()
                    // A type of 10 marks an A4 page. Such a page becomes a limited note sized by
                    // its width and height; everything else is infinite.
                    if (newFileInfo.type == 10) {
                        noteInfo.type = NoteInfo.NoteType.limited
                        noteInfo.width = newFileInfo.width
                        noteInfo.height = newFileInfo.height
                    } else {
                        noteInfo.type = NoteInfo.NoteType.infinite
                    }
                    noteInfo.name = noteName

                    // create new note
                    val notePath = manager.notePath
                    // A note that is open in this manager is saved before the new one is created.
                    if (notePath != null && notePath != "") {
                        manager.saveNote()
                    }
                    val panel = manager.newNote(
                        NoteInfo.NoteType.limited,
                        newFileInfo.path,
                        noteInfo,
                        true)
                    // The new note opens only when the panel's file path is a valid note path.
                    if (PanelManager.isNotePath(panel.filePath)) {
                        openNote(panel.filePath)
                    }
                } else {
                    // create new directory
                    val result = manager.newDir(newPath)
                    // A new folder goes to the top of the grid; a failed newDir changes nothing.
                    if (result) {
                        notes.add(0, newPath)
                        notifyData(noteBookAdapter!!, notes)
                    }
                }
            }
            // peekDecorView can be null before the window has a decor view, and then hiding the
            // keyboard is skipped.
            val view = window.peekDecorView()
            if (view != null) {
                hideInputMethod(view)
            }
        }
        // Cancel closes the dialog and the keyboard without creating anything.
        val layoutCancel = setNewFileLayout!!.findViewById<View>(R.id.cancel)
        layoutCancel.setOnClickListener {
            setNewFileLayout!!.visibility = View.GONE
            mTipsText!!.visibility = View.GONE
            val view = window.peekDecorView()
            if (view != null) {
                hideInputMethod(view)
            }
        }
    }

    /**
     * Stores the mode, highlights the matching side menu entry (search highlights none), scrolls
     * to the top and resets the clean-all button. Every mode except search stops a running search
     * and hides its spinner. The float button for new notes shows only in normal mode.
     */
    private fun setMode(viewMode: ViewMode) {
        this._mode = viewMode
        favorItem?.isSelected = viewMode == ViewMode.favor
        historiesItem?.isSelected = viewMode == ViewMode.histories
        recycledItem?.isSelected = viewMode == ViewMode.recycled
        allNoteItem?.isSelected = viewMode == ViewMode.normal
        listView?.scrollToPosition(0)
        cleanAllIcon?.hide()

        XLog.dbg("set mode: $_mode")
        if (viewMode != ViewMode.search) {
            stopSearch = true
            Utils.runInUIThread { searchAni?.hide() }
        }

        // Clean-all shows only in histories and recycled, where it has something to clear.
        when (viewMode) {
            ViewMode.histories, ViewMode.recycled -> cleanAllIcon?.visibility = View.VISIBLE
            else -> {
            }
        }

        floatButton?.visibility = if (viewMode == ViewMode.normal) View.VISIBLE
        else View.GONE
    }

    /**
     * Enables or disables the selection toolbar's icons and their layouts together. The split
     * button shows only when exactly one path is selected and the first PanelManager holds a note
     * path, so the other side of the split already has a note.
     */
    private fun setToolbarEnable(enabled: Boolean) {
        noteDelete!!.isEnabled = enabled
        noteExport!!.isEnabled = enabled
        noteShare!!.isEnabled = enabled
        noteCopy!!.isEnabled = enabled
        noteMove!!.isEnabled = enabled

        noteDeleteLayout!!.isEnabled = enabled
        noteExportLayout!!.isEnabled = enabled
        noteShareLayout!!.isEnabled = enabled
        noteCopyLayout!!.isEnabled = enabled
        noteMoveLayout!!.isEnabled = enabled

        splitNote?.let { splitNote ->
            val panelManagers = BaseActivity.getPanelManagers()

            if (selectedNotes.size == 1 &&
                panelManagers.isNotEmpty() &&
                PanelManager.isNotePath(panelManagers.first().notePath)) {
                splitNote.show()
            }
            else {
                splitNote.hide()
            }
        }
    }

    private fun setupGridVerticalRecyclerView(width: Int, height: Int) {
        listView?.let { listView ->
            val size = (width / resources.getDimensionPixelOffset(R.dimen.note_book_width))
                .let {
                    // Columns are the container width divided by one item width, at least 1.
                    // Example: width 1080 and item width 300 give 3 columns, and width 200 gives
                    // 0, which becomes 1.
                    if (it <= 0) 1 else it
                }
            // This field is also what findViewHolder and setMode(NoteBookAdapter.Mode) use to
            // reach visible items.
            layoutManager = WrapContentGridLayoutManager(this, size)
            listView.layoutManager = layoutManager
            val spacing = resources.getDimensionPixelSize(R.dimen.default_padding_x2)
            listView.addItemDecoration(BothSpaceItemDecoration(spacing))

            val boardManager = BaseActivity.boardManager
            // The adapter gets the same notes and selectedNotes instances this activity edits, so
            // both sides always see one list.
            noteBookAdapter =
                NoteBookAdapter(boardManager,
                    notes,
                    R.layout.grid_note_item,
                    selectedNotes)
            listView.adapter = noteBookAdapter

            // Long-press dragging is handled by ItemDragHelperCallback.
            val callback = ItemDragHelperCallback()
            itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper?.attachToRecyclerView(listView)

            listView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {

                // Records each touch position without taking the event (false), so scrolling and
                // clicks are not affected.
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    itemTouchX = e.x
                    itemTouchY = e.y
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                }

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                }
            })
        }
    }

    private fun showExportDialog() {
        val dialog = exportNotesLayout
        if (dialog != null) {
            dialog.visibility = View.VISIBLE
            val showAnimation = AnimationUtils.loadAnimation(this, R.anim.dialog_show)
            dialog.findViewById<View>(R.id.content).startAnimation(showAnimation)
        }
    }

    /**
     * Shows a menu for opening the single selected note on the left or right half of a split
     * screen. The menu layout depends on orientation. Nothing is shown without an active
     * PanelManager.
     */
    private fun showNotePopMenu(view: View) {
        BaseActivity.getActivatedPanelManager()?.let {
            val menu = PopupMenu(this, view)
            val menuInflater = menu.menuInflater
            if (isLandscape()) {
                menuInflater.inflate(R.menu.note, menu.menu)
            }
            else {
                menuInflater.inflate(R.menu.vertical_note, menu.menu)
            }

            // Returns false when nothing is selected, so the menu click is not treated as handled.
            menu.setOnMenuItemClickListener { item ->
                selectedNotes.firstOrNull()?.let { path ->
                    XLog.dbg("Path: $path")

                    when (item.itemId) {
                        R.id.open_on_left -> {
                            openNoteInSplit(path, true)
                        }

                        R.id.open_on_right -> {
                            openNoteInSplit(path, false)
                        }
                    }

                    true
                } ?: false
            }
            menu.show()
        }
    }

    /**
     * Shows the search spinner and rotates its "path" once per second without end. The paths are
     * found and colored black only on the first call. The method returns early if no path is found
     * or if an animation is already running.
     */
    private fun startSearchAni() {
        searchAni?.show()
        if (searchRichPath == null) {
            searchRichPath = searchAni?.findRichPathByName("path")
            searchRichPath?.fillColor = Color.BLACK
            searchAni?.findRichPathByName("base")?.fillColor = Color.BLACK
        }

        val richPath = searchRichPath ?: return

        // One animation at a time; cancelSearchAnmation sets this field to null so that a new one
        // can start.
        if (searchAnimator != null) {
            return
        }

        Utils.runInUIThread {
            searchAnimationBuilder = RichPathAnimator.animate(richPath)
                .rotation(0f, 360f)
                .duration(1000)
                .interpolator(LinearInterpolator())
                .repeatMode(RichPathAnimator.RESTART)
                .repeatCount(RichPathAnimator.INFINITE)
            searchAnimator = searchAnimationBuilder?.start()
        }
    }

    /**
     * Opens the new note/folder menu when it is hidden and closes it when it is shown. The float
     * button is disabled on entry and re-enabled when the close animation ends or a menu entry is
     * chosen, so a double tap cannot overlap the two animations.
     */
    private fun triggerNewFileLyout(animate: Boolean = true) {
        floatButton!!.isEnabled = false

        // create animation
        animationSetOut = AnimatorSet()

        // The close animation moves the menu by half its size plus half the button's size while
        // scaling it to 0. Example: a 400×300 menu with a 56×56 button moves by 228 and 178.
        val defaultTranslationX =
            (floatMenuLayout!!.width / 2).toFloat() + floatButton!!.width.toFloat() / 2
        val defaultTranslationY =
            (floatMenuLayout!!.height / 2).toFloat() + floatButton!!.height / 2
        val translationX =
            ObjectAnimator.ofFloat(floatMenuLayout, View.TRANSLATION_X, defaultTranslationX)
        val translationY =
            ObjectAnimator.ofFloat(floatMenuLayout, View.TRANSLATION_Y, defaultTranslationY)
        val alpha = ObjectAnimator.ofFloat(floatMenuLayout, View.ALPHA, 1f, 0f)
        val scaleX = ObjectAnimator.ofFloat(floatMenuLayout, View.SCALE_X, 1f, 0f)
        val scaleY = ObjectAnimator.ofFloat(floatMenuLayout, View.SCALE_Y, 1f, 0f)
        animationSetOut!!.playTogether(translationX, translationY, alpha, scaleX, scaleY)
        animationSetOut!!.duration = animationDuration

        animationSetIn = AnimatorSet()
        val translationX2 = ObjectAnimator.ofFloat(floatMenuLayout, View.TRANSLATION_X, 0f)
        val translationY2 = ObjectAnimator.ofFloat(floatMenuLayout, View.TRANSLATION_Y, 0f)
        val alpha2 = ObjectAnimator.ofFloat(floatMenuLayout, View.ALPHA, 0f, 1f)
        val scaleX2 = ObjectAnimator.ofFloat(floatMenuLayout, View.SCALE_X, 0f, 1f)
        val scaleY2 = ObjectAnimator.ofFloat(floatMenuLayout, View.SCALE_Y, 0f, 1f)
        animationSetIn!!.playTogether(translationX2, translationY2, alpha2, scaleX2, scaleY2)
        animationSetIn!!.duration = animationDuration

        // check visible
        if (floatMenuLayout!!.visibility == View.GONE) {
            floatMenuLayout!!.visibility = View.VISIBLE
            if (animate) {
                // The open animation waits for the next layout pass, when the menu, just made
                // visible, has been measured; the listener removes itself so it runs once.
                floatMenuLayout!!.viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            floatMenuLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(
                                this)

                            animationSetIn!!.start()
                        }
                    })
            }
        }
        else {
            if (animate) {
                animationSetOut!!.start()
                animationSetOut!!.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    // GONE is set only after the close animation, so the menu stays visible while
                    // it plays.
                    override fun onAnimationEnd(animation: Animator) {
                        floatMenuLayout!!.visibility = View.GONE
                        floatButton!!.isEnabled = true
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
            }
            else {
                floatMenuLayout!!.visibility = View.VISIBLE
            }
        }

        // Menu entries create a note or a folder in currentDir, close the menu at once and
        // re-enable the float button.
        mNewNote!!.setOnClickListener {
            newFile(true, null)
            floatMenuLayout!!.visibility = View.GONE
            floatButton!!.isEnabled = true
        }
        mNewFolder!!.setOnClickListener {
            newFile(false, null)
            floatMenuLayout!!.visibility = View.GONE
            floatButton!!.isEnabled = true
        }

        // Shows the catcher behind the menu so a tap outside closes it.
        floatBackgroundView?.visibility = View.VISIBLE
    }

    /**
     * Reloads notes for currentDir on a background thread and rebuilds the breadcrumb on the UI
     * thread.
     */
    fun update(animate: Boolean = true) {
        getFileInfoList(5, animate)
        Utils.runInUIThread { updateDirRecyclerView() }
    }

    /**
     * Rebuilds the breadcrumb from currentDir: an "all notes" entry, then one entry per folder
     * name. Only the last entry gets selector 1. Example: if removeNoteDir leaves "Work/Plan", the
     * entries are all, Work, Plan, and Plan is marked; at the root only "all" is marked.
     */
    private fun updateDirRecyclerView() {
        val validPath = PanelManager.removeNoteDir(currentDir)
        var split: List<String> = emptyList()
        if (validPath.isNotEmpty()) {
            split = validPath.split("/")
        }

        val data = ArrayList<PathNavigationAdapter.PathData>()
        val all: PathNavigationAdapter.PathData = PathNavigationAdapter.PathData().apply {
            path = resources.getString(R.string.note_all)
            selector = 0
        }
        data.add(all)
        if (split.isNotEmpty()) {
            for (i in split.indices) {
                // Empty segments, such as one from a leading slash, are skipped so entry indexes
                // match folder depth, which the breadcrumb click relies on.
                if (split[i].isNotEmpty()) {
                    val p: PathNavigationAdapter.PathData = PathNavigationAdapter.PathData()
                    p.path = split[i]
                    p.selector = 0
                    data.add(p)
                }
            }
            if (data.isNotEmpty()) {
                data.last().selector = 1
            }
        }

        if (data.size == 1) {
            data.first().selector = 1
        }

        pathList.clear()
        pathList.addAll(data)
        pathAdapter!!.notifyDataSetChanged()
    }

    /**
     * Back press handling in this order: close an open search, then leave selection mode, then go
     * up one folder. At the root a non-main screen finishes; the main screen needs a second press
     * before the counter is reset.
     */
    fun backToParent() {
        if (searchView != null && searchView!!.isOpen) {
            searchView!!.closeSearch()
            return
        }

        val adapter = noteBookAdapter
        if (adapter != null && adapter.mode == NoteBookAdapter.Mode.selection) {
            setMode(NoteBookAdapter.Mode.normal)
            return
        }

        // File normalizes the path and drops a trailing separator, so "/a/b/" and "/a/b" compare
        // equal with the root below.
        currentDir = File(currentDir).absolutePath
        if (currentDir == File(PanelManager.NOTE_FILE_DIR).absolutePath) {
            if (!asMain) {
                finish()
            }
            else {
                // The first press only shows the hint; a second press while keyBackCount is still
                // at least 1 finishes.
                if (keyBackCount >= 1) {
                    finish()
                }
                else {
                    showToast(R.string.back_again_for_exit)
                    // Resets the counter from the runInNewThread(1000) task, which bounds the
                    // window for the second press.
                    Utils.runInNewThread(1000) { keyBackCount = 0 }
                }
                keyBackCount++
            }
        }
        else {
            val file = File(currentDir)
            // A path with no parent has nowhere to go, so nothing happens.
            if (file.parent == null) {
                return
            }

            currentDir = file.parent
            currentDir == File(PanelManager.NOTE_FILE_DIR).absolutePath
            update()
        }
    }

    /**
     * Sets cloudSyncAnimator to null after cancelling so that startCloudSyncAnimation can start
     * the spinner again.
     */
    fun cancelCloudSyncAnmation() {
        Utils.runInUIThread(100) {
            cloudSyncAnimator?.cancel()
            cloudSyncAnimator = null
        }
    }

    /**
     * Deletes a note or a folder through the active PanelManager. Returns false when the path no
     * longer exists or there is no active manager; otherwise it returns the manager's result.
     */
    fun deleteFolder(filePath: String): Boolean {
        val file = File(filePath)
        if (!file.exists()) {
            return false
        }

        val manager = BaseActivity.getActivatedPanelManager()
        return manager?.deleteNote(filePath) ?: false
    }

    /**
     * Sees every touch before child views do. An up or cancel ends note-name editing through
     * touchUp; the event is always passed on unchanged.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP ||
            ev.actionMasked == MotionEvent.ACTION_CANCEL
        ) {
            touchUp(ev)
        }
        else if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            touchDown(ev)
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Called by PermissionGen when request 22 is denied. Each failure shows a toast, and only the
     * second failure offers the app settings page.
     */
    @PermissionFail(requestCode = 22)
    fun doFailSomething() {
        // Handle the failure
        showToast(R.string.permission_storage_fail)

        val silent =
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissionFailedTime++
        XLog.dbg("failed: $permissionFailedTime, $silent")

        // Exactly the second failure; later failures show only the toast.
        if (permissionFailedTime == 2) {
            DialogUtils.showMessageDialog(this,
                null,
                resources.getString(R.string.need_files_permission),
                null,
                false,
                true,
                R.string.cancel,
                View.OnClickListener { },
                true,
                R.string.confirm,
                View.OnClickListener {
                    startAppDetails()
                },
                DialogInterface.OnDismissListener { })
        }
    }

    /**
     * Called by PermissionGen when request 22 is granted. If read access is really present, it
     * replays the float button tap and reloads the grid.
     */
    @PermissionSuccess(requestCode = 22)
    fun doSomething() {
        // Do the work associated with the task
        XLog.dbg("permission done")
        if (NoteBaseActivity.checkReadFilePermission(this)) {
            floatButton?.performClick()
            update(true)
        }
    }

    /**
     * Opens this app's page in the system settings so the user can grant the permission there; a
     * missing settings activity is ignored.
     */
    fun startAppDetails() {
        try {
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
        catch (e: Exception) {
            // ignore
        }
    }

    /**
     * On the main screen, finishing also sets BaseActivity.finishAll.
     */
    override fun finish() {
        super.finish()
        if (asMain) {
            BaseActivity.finishAll = true
            Utils.runInNewThread(100) {
                XLog.dbg("finish all activities")
            }
        }
    }

    /**
     * Posts a full refresh to the UI thread, so callers on any thread can use it.
     */
    fun notifyData(adapter: NoteBookAdapter, list: List<String>) {
        Utils.runInUIThread {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Finishes the flows started with startActivityForResult. Any result without data is ignored,
     * whatever its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        XLog.dbg("all note onActivityResult: $requestCode, $resultCode")
        if (data == null) {
            return
        }

        // result of the cloud activity
        if (requestCode == 1902) {
            // Result of the cloud screen: sets the drive storage's loginED flag and calls
            // getNetSyncManager, then returns without calling super.
            HuaweiDriveStorage.loginED = true
            PanelManager.getNetSyncManager()

            return
        }

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The picked export folder goes into nzPath, and the field shows it with
                // PanelManager.SD_DIR replaced by the inner_storage label.
                EVENT_TYPE_EXPORT_NZ -> {
                    val filePath = data.getStringExtra("currentDir") ?: return
                    nzPath = filePath
                    mNzPath!!.setText(
                        if (filePath.contains(PanelManager.SD_DIR!!)) {
                            nzPath.replace(
                                PanelManager.SD_DIR!!,
                                resources.getString(R.string.inner_storage)
                            )
                        }
                        else {
                            nzPath
                        }
                    )
                }

                // Imports the picked file into currentDir, or into the note root when currentDir
                // is empty. A note file is copied; anything else is unpacked as a note package
                // into a new folder named after the file. The work runs on a background thread
                // with the manager marked busy.
                EVENT_TYPE_IMPORT_NZ -> {
                    val filePath = data.getStringExtra("file_path") ?: return
                    val name = FileUtils.getFileNameWithoutSuffix(filePath)
                    val path = if (currentDir.isEmpty()) {
                        PanelManager.NOTE_FILE_DIR
                    }
                    else {
                        currentDir
                    }

                    Utils.runInNewThread {
                        val manager = BaseActivity.getActivatedPanelManager()
                        if (manager != null) {
                            try {
                                manager.setBusy(true)
                                // A plain note file is copied as it is. The finally block below
                                // still clears the busy flag after this early return.
                                if (PanelManager.isNotePath(filePath)) {
                                    manager.copyNotes(filePath, path)
                                    update()
                                    showToast(R.string.done)
                                    return@runInNewThread
                                }

                                // Finds a free folder name by adding -2, -3, and so on. Example:
                                // importing "trip.np" into "/d" where "/d/trip" exists gives
                                // "/d/trip-2", and "/d/trip-3" if that exists too.
                                var newFileName = "$path/$name"
                                val parentNoteFile = File(newFileName).parentFile
                                // The parent folder is created if needed; if it cannot be created,
                                // nothing is unpacked.
                                if (parentNoteFile.exists() || parentNoteFile.mkdirs()) {
                                    // check note path exists
                                    var num = 2
                                    while (File(newFileName).exists()) {
                                        newFileName = "$path/$name-$num"
                                        num++
                                    }

                                    FileUtils.unpackageNotes(filePath, newFileName)
                                    update()
                                    showToast(R.string.done)
                                }
                            }
                            catch (e: Exception) {
                                XLog.error("UnZipFolder error", e)
                            }
                            finally {
                                // Clears the busy flag on every path: success, early return or
                                // exception.
                                manager.setBusy(false)
                            }
                        }
                    }
                }

                // PDF import: only a name ending in "pdf", in any case, is imported into
                // currentDir on a background thread; the grid is reloaded afterwards.
                257 -> {
                    XLog.dbg("import pdf: $currentDir")
                    val path = data.getStringExtra("file_path")
                    XLog.dbg("pdf path: $path")
                    val fileName = FileUtils.getFileName(path)
                    if (fileName.lowercase().endsWith("pdf")) {
                        showLoading()
                        Utils.runInNewThread {
                            BaseActivity.getActivatedPanelManager()?.importPdf(path, currentDir, true)
                            Utils.runInUIThread {
                                dismissLoading()
                                update()
                            }
                        }
                    }
                }
            }
        }

        // Reached by every non-null result except the 1902 cloud result, which returns early.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds the layout, reads whether this is the main screen, sets up the breadcrumb and its
     * click handling, and defers initView to the first layout of itemsView. It also registers the
     * settings broadcast receiver, which onDestroy unregisters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XLog.dbg("start mobile note")

        setContentView(R.layout.bookshelf_layout)
        asMain = intent.getBooleanExtra("main", false)
        XLog.dbg("isMain: $asMain")

        mainView = findViewById<View>(R.id.root) as RelativeLayout?
        itemsView = findViewById(R.id.content_list)

        // In landscape the list takes a layout weight of 8 inside its LinearLayout parent.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val hLayout = itemsView!!.layoutParams as LinearLayout.LayoutParams
            hLayout.weight = 8.0f
            itemsView?.layoutParams = hLayout
        }
        pathListView = findViewById<View>(R.id.path_view) as RecyclerView?
        pathAdapter = PathNavigationAdapter(pathList)
        pathListView!!.layoutManager = WrapContentLinearLayoutManager(this,
            RecyclerView.HORIZONTAL,
            false)
        pathListView?.adapter = pathAdapter
        // Rebuilds a folder path from a breadcrumb position by joining entries 1..position onto
        // NOTE_FILE_DIR. Example: with entries all, Work, Plan, position 2 gives
        // NOTE_FILE_DIR/Work/Plan and position 0 gives the root. The click also leaves any special
        // mode.
        pathAdapter?.setOnItemClickListener(object : PathNavigationAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                var path = PanelManager.NOTE_FILE_DIR
                if (1 <= position) {
                    for (i in 1..position) {
                        path += ("/" + pathList[i].path)
                    }
                }

                currentDir = path
                this@BookshelfActivity.setMode(ViewMode.normal)
                update()
            }
        })
        // The listener removes itself so initView runs only once, and only after itemsView has a
        // width for the column count.
        itemsView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                itemsView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                initView(mainView!!)
            }
        })

        // Receives the settings broadcast and passes it to handleSettingsIntent.
        val filter = IntentFilter()
        filter.addAction("com.britefen.settings_set")
        registerReceiver(mNoteBroadcastReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Asks a running background search to stop, since this screen is going away.
        stopSearch = true
        noteBookAdapter?.releaseResource()
        // Removes the note-change listener from every PanelManager, not only the one it was added
        // to.
        BaseActivity.getPanelManagers()
            .forEach { panelManager ->
                panelManager.removeOnNoteChangedListener(onNoteChangedListener)
            }
        unregisterReceiver(mNoteBroadcastReceiver)
    }

    /**
     * Back is handled on key up and always consumed; backToParent decides whether to close the
     * search, leave selection mode, go up a folder or finish.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                backToParent()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Hands the result to PermissionGen, which calls the method annotated for request code 22.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        activityStatus = 2
        updateUserName()
        BaseActivity.killApp = false
    }

    /**
     * Saves the path into the user data before starting the note screen, so the last opened note
     * is recorded. The main screen stays underneath with a custom transition; otherwise this
     * activity finishes. An empty path opens a temporary note.
     */
    fun openNote(path: String) {
        val intent = Intent(NoteConstants.INTENT_ACTION_OPEN_NOTE)
        intent.putExtra(NOTE_PATH, path)
        val userData = NoteBaseActivity.mUserData
        userData?.setPath(path)
        saveNoteUserDataToFile()

        startActivity(intent)
        if (asMain) {
            overridePendingTransition(R.anim.translate_in,
                R.anim.translate_out)
        }
        else {
            finish()
        }
    }

    /**
     * Works like openNote, with NOTE_SPLIT naming the side: start for left, end for right.
     */
    fun openNoteInSplit(path: String, start: Boolean) {
        val intent = Intent(NoteConstants.INTENT_ACTION_OPEN_NOTE)
        intent.putExtra(NOTE_PATH, path)
        intent.putExtra(NOTE_SPLIT, if (start) SPLIT_START else SPLIT_END)
        val userData = NoteBaseActivity.mUserData
        userData?.setPath(path)
        saveNoteUserDataToFile()

        startActivity(intent)
        if (asMain) {
            overridePendingTransition(R.anim.translate_in,
                R.anim.translate_out)
        }
        else {
            finish()
        }
    }

    /**
     * Spins the cloud icon's circle, one turn every 3 seconds, and makes the icon visible. It does
     * nothing before initView has found the circle or while the spinner already runs.
     */
    fun startCloudSyncAnimation() {
        val richPath = cloudSyncRichPath ?: return

        if (cloudSyncAnimator != null) {
            return
        }

        Utils.runInUIThread {
            cloudAnimationBuilder = RichPathAnimator.animate(richPath)
                .rotation(0f, 360f)
                .duration(3000)
                .interpolator(LinearInterpolator())
                .repeatMode(RichPathAnimator.RESTART)
                .repeatCount(RichPathAnimator.INFINITE)
            cloudSyncAnimator = cloudAnimationBuilder?.start()
            cloudView?.visibility = View.VISIBLE
        }
    }

    /**
     * When the finger lifts anywhere outside the note name being edited, the edit ends: its focus
     * is cleared and the keyboard is hidden.
     */
    fun touchUp(ev: MotionEvent) {
        val adapter = noteBookAdapter
        if (adapter != null) {
            if (!adapter.touchingNoteName) {
                if (adapter.edtingNoteName != null) {
                    adapter.edtingNoteName!!.clearFocus()
                    hideInputMethod(adapter.edtingNoteName!!)
                }
            }
        }
    }

    fun touchDown(ev: MotionEvent) {
    }

    /**
     * Switches the adapter between normal and selection mode, and always clears selectedNotes
     * first. Normal hides the action bar and shows the search icon; selection shows the action
     * bar, disables its buttons until something is picked and hides the search icon. The visible
     * cells are then switched directly, since no notify call is made here.
     */
    private fun setMode(mode: NoteBookAdapter.Mode, animated: Boolean = true) {
        synchronized(this) {
            selectedNotes.clear()
        }
        val adapter = noteBookAdapter ?: return

        if (mode == NoteBookAdapter.Mode.normal) {
            adapter.mode = NoteBookAdapter.Mode.normal
            adapter.showFavorView(true)
            noteActionLayout!!.hide()
            if (animated) {
                noteActionLayout!!.startAnimation(slideOutAnimator)
            }
            setToolbarEnable(true)

            searchIcon?.visibility = View.VISIBLE
            noteSelect?.setVectorDrawable(R.drawable.ic_selection)
        }
        else {
            // showFavorView(true) is called in both modes, so the star stays visible.
            adapter.mode = NoteBookAdapter.Mode.selection
            adapter.showFavorView(true)
            setToolbarEnable(false)

            noteActionLayout!!.show()
            slideInAnimator.duration = animationDuration
            if (animated) {
                noteActionLayout!!.startAnimation(slideInAnimator)
            }

            searchIcon?.visibility = View.GONE
            noteSelect?.setVectorDrawable(R.drawable.ic_circle_close)
        }

        // Without a layout manager or with an empty list there are no cells to update.
        if (layoutManager == null) {
            return
        }

        val max = adapter.itemCount - 1
        val selection =
            (adapter.mode) == NoteBookAdapter.Mode.selection
        if (adapter.itemCount <= 0) {
            return
        }

        // Every adapter position is tried, but findViewHolderForAdapterPosition only returns
        // holders that are laid out, so only those are updated; other cells pick up the mode when
        // they are bound.
        for (i in 0..max) {
            val holder = listView!!.findViewHolderForAdapterPosition(i)
            if (holder != null && holder is NoteBookAdapter.ViewHolder) {
                if (selection) {
                    holder.selectMode(false)
                }
                else {
                    holder.normalMode()
                }
            }
        }
    }

    /**
     * Drives long-press dragging. onSelectedChanged starts a drag, onChildDrawOver decides each
     * frame whether the item hovers over a folder or should be reordered, and clearView acts on
     * the result and resets all drag fields. onMove returns false, so ItemTouchHelper never
     * reorders items itself; reordering goes through moveItem.
     */
    inner class ItemDragHelperCallback : ItemTouchHelper.Callback() {
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Dragging is allowed in all directions, and swiping is turned off.
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or
                    ItemTouchHelper.START or ItemTouchHelper.END
            val swipeFlags = 0
            return makeMovementFlags(dragFlags, swipeFlags)
        }

        /**
         * Long-press drag works only while the adapter is in normal mode; before an adapter
         * exists, the ViewMode decides.
         */
        override fun isLongPressDragEnabled(): Boolean {
            return noteBookAdapter?.let { noteBookAdapter ->
                noteBookAdapter.mode == NoteBookAdapter.Mode.normal
            } ?: let {
                getMode() == ViewMode.normal
            }
        }

        override fun onMove(
            recyclerView: RecyclerView,
            source: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val fromPosition = source.adapterPosition
            val toPosition = target.adapterPosition

            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        /**
         * Plays the 1.1x scale back to 1, then ends the drag in one of three ways. A delete
         * request deletes the dragged note. A pending folder drop moves the note into that folder.
         * A drag that changed nothing is treated as a long press and enters selection mode with
         * the pressed item selected.
         */
        override fun clearView(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ) {
            val first = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.1f, 1f)
            val second = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.1f, 1f)
            val set = AnimatorSet()
            set.duration = 200

            set.play(first).with(second)
            set.start()

            if (dragDelete) {
                if (dragNote != null) {
                    selectedNotes.clear()
                    selectedNotes.add(dragNote!!)
                    XLog.dbg("delete note: $dragNote")
                    deleteNotes()
                }
            }
            else if (dragChanged) {
                if (dragToDir) {
                    XLog.dbg("fromNote: $dragNote")
                    if (dragNote != null &&
                        dragTargetPosition >= 0 && dragTargetPosition <= notes.size) {
                        val panelManager = BaseActivity.getActivatedPanelManager()
                        // The grid entry is removed only if moveNote reports success; otherwise
                        // the note stays where it was.
                        if (panelManager?.moveNote(dragNote!!, notes[dragTargetPosition]) == true) {
                            val index = notes.indexOf(dragNote)
                            notes.remove(dragNote)
                            noteBookAdapter?.notifyItemRemoved(index)
                        }
                    }
                }
            }
            else {
                // setMode clears selectedNotes, so the pressed item is added afterwards and marked
                // directly on its holder.
                setMode(NoteBookAdapter.Mode.selection)
                if (dragNote != null) {
                    selectedNotes.add(dragNote!!)
                    (viewHolder as NoteBookAdapter.ViewHolder).selectMode(true)
                    setToolbarEnable(true)
                }
            }

            // Puts the highlighted folder back to normal size.
            if (dragDirViewHolder != null) {
                dragDirViewHolder!!.itemView.scaleX = 1f
                dragDirViewHolder!!.itemView.scaleY = 1f
            }

            // Resets every drag field so the next drag starts clean.
            dragToDir = false
            dragDirViewHolder = null
            dragNote = null
            dragChanged = false
            dragTargetPosition = -1
            dragDelete = false
            super.clearView(recyclerView, viewHolder)
        }

        /**
         * When a drag starts, the item grows to 1.1x and its path is stored. The last touch point
         * is turned into an offset inside the item.
         */
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
                val first = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1f, 1.1f)
                val second = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1f, 1.1f)
                val set = AnimatorSet()
                set.duration = 200
                set.interpolator = DecelerateInterpolator()
                set.play(first).with(second)
                set.start()

                itemTouchX -= viewHolder.itemView.x
                itemTouchY -= viewHolder.itemView.y

                dragNote = (viewHolder as NoteBookAdapter.ViewHolder).path
            }

            super.onSelectedChanged(viewHolder, actionState)
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        /**
         * Runs each frame while the finger drags a cell in normal mode. The dragged item's center
         * decides the outcome: over a folder's inner area it marks the folder as a drop target;
         * over any other cell for more than 300 ms it reorders; over nothing it clears the hover.
         * Frames within 500 ms of the last reorder are ignored.
         */
        override fun onChildDrawOver(
            canvas: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder?,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            super.onChildDrawOver(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            if (!isCurrentlyActive) {
                return
            }
            if (viewHolder == null) {
                return
            }

            val view = floatButton ?: return
            if (getMode() != ViewMode.normal) {
                return
            }

            view.findRichPathByName("bg")
            val pressedView = viewHolder.itemView
            // Cleared on each active frame, so a delete happens only if something sets it during
            // the current frame.
            dragDelete = false

            if (Utils.currentTime() - moveTime < 500) {
                return
            }

            // center of the dragged item
            val px = pressedView.x + pressedView.width / 2
            // View.x and y include the translation ItemTouchHelper applies while dragging, so this
            // is the dragged cell's current center.
            val py = pressedView.y + pressedView.height / 2

            findViewHolder(viewHolder, px, py)?.let { holder ->
                layoutManager?.let {
                    val toIndex = holder.adapterPosition
                    val fromIndex = viewHolder.adapterPosition

                    // inner area of the target item, used to detect a drop into a directory
                    val holderArea = holder.let {
                        // Insets the target's bounds by one sixth of its size on each side, so
                        // only the middle two thirds counts as dropping into a folder. Example: a
                        // 300×360 cell at (0,0) accepts centers within x 50–250 and y 60–300.
                        val itemView = it.itemView
                        val offset = 6
                        val widthOffset = itemView.width / offset
                        val heightOffset = itemView.height / offset
                        RectF(
                            itemView.x + widthOffset,
                            itemView.y + heightOffset,
                            itemView.x + itemView.width - widthOffset,
                            itemView.y + itemView.height - heightOffset)
                    }

                    // Both indexes must be valid positions in notes before either is used.
                    if (toIndex >= 0 && toIndex < notes.size &&
                        fromIndex >= 0 && fromIndex < notes.size) {

                        // When the hover moves to another cell, the previously enlarged folder
                        // returns to normal size.
                        if (toIndex != dragTargetPosition) {
                            dragDirViewHolder?.itemView?.scaleX = 1f
                            dragDirViewHolder?.itemView?.scaleY = 1f
                        }

                        val targetPath = notes[toIndex]
                        NoteFiles.getNoteInfo(targetPath)
                        val dir = File(targetPath)
                        val time = Utils.currentTime()
                        if (dir.isDirectory &&
                            holderArea.contains(px, py)) {
                            dragChanged = true
                            dragToDir = true
                            dragDirViewHolder = holder
                            dragTargetPosition = toIndex
                            dragToTime = time
                            dragNote = notes[fromIndex]

                            holder.itemView.scaleX = 1.05f
                            holder.itemView.scaleY = 1.05f
                        }
                        else {
                            if (dragDirViewHolder != null) {
                                dragDirViewHolder?.itemView?.scaleX = 1f
                                dragDirViewHolder?.itemView?.scaleY = 1f
                            }
                            dragToDir = false
                            dragDirViewHolder = null
                            dragTargetPosition = -1

                            // Reorders only after the center has stayed on the same index for more
                            // than 300 ms. Example: entering index 4 at t=0 sets dragToTime to 0;
                            // a frame at t=320 still on 4 calls moveItem, and moveTime blocks
                            // further moves until t=820.
                            if (dragToPosition == toIndex && time - dragToTime > 300) {
                                dragToDir = false
                                dragDirViewHolder = null
                                moveTime = Utils.currentTime()
                                moveItem(fromIndex, toIndex)
                            }

                            // The timer restarts only when the hovered index changes.
                            if (dragToPosition != toIndex) {
                                dragToTime = time
                            }
                            dragToPosition = toIndex
                        }
                    }
                }
            } ?: run {
                // Over empty space: nothing is hovered and any folder highlight is removed.
                dragToPosition = -1
                if (dragDirViewHolder != null) {
                    dragDirViewHolder?.itemView?.scaleX = 1f
                    dragDirViewHolder?.itemView?.scaleY = 1f
                }

                dragToDir = false
            }
        }

        /**
         * Persists the new position with moveItemInNode first and changes notes only if that
         * succeeds, so the grid and the stored order stay in step. Setting dragChanged keeps
         * clearView from treating the drag as a long press. The caller has already checked both
         * indexes.
         */
        private fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
            dragTargetPosition = toPosition
            return if (notes != null) {
                val toNote = notes[toPosition]
                val fromNote = notes[fromPosition]
                if (dragNote == null) {
                    dragNote = fromNote
                }

                dragChanged = true

                XLog.dbg("onMove $toPosition, toPath: $toNote")
                if (dragDirViewHolder != null) {
                    dragDirViewHolder?.itemView?.scaleX = 1f
                    dragDirViewHolder?.itemView?.scaleY = 1f
                }

                dragToDir = false
                dragDirViewHolder = null
                if (NoteFiles.moveItemInNode(dragNote!!, toPosition)) {
                    notes.removeAt(fromPosition)
                    notes.add(toPosition, dragNote!!)
                    noteBookAdapter?.notifyItemMoved(fromPosition, toPosition)
                }
                true
            } else false
        }
    }

    /**
     * Receives the settings broadcast registered in onCreate and passes it to
     * handleSettingsIntent.
     */
    private inner class NoteBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            XLog.dbg("note bookshelf receiver: $action")
            when (action) {
                "com.britefen.settings_set" -> {
                    handleSettingsIntent(intent)
                }
            }
        }
    }
}
