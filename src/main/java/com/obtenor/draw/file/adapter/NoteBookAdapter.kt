/*
 * Binds a list of file paths into rows, showing a folder's name and modified time, or a note's
 * title, date or cloud label, favor toggle and thumbnail. A note's thumbnail is cached in a file
 * named by hashing its path under NOTE_THUMB. When that file is missing or older than the note's
 * date, a background thread renders a preview through the active panel manager and saves it.
 * showPicture then decodes it and posts it to the row. Decoded bitmaps go into a shared list that
 * releaseResource drains, and loadingPath keeps one note from being rendered by two threads at
 * once.
 */
package com.obtenor.draw.file.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.BoardManager
import com.obtenor.draw.R
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.NoteHelper
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPathView

import com.richpathanimator.AnimationBuilder
import com.richpathanimator.RichPathAnimator

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each entry of notes is a file or folder path; layoutId is inflated for every row, and selections
 * is matched by path against each row while the adapter is in selection mode.
 */
class NoteBookAdapter(private val boardManager: BoardManager,
                           private var notes: List<String>,
                           private val layoutId: Int,
                           private val selections: List<String>) : RecyclerView.Adapter<NoteBookAdapter.ViewHolder>() {
    /**
     * In normal, a row click goes to onItemClicked; in selection, it goes to onSelectClick and
     * rows whose path is in selections are drawn selected.
     */
    enum class Mode {
        normal, selection;
    }

    /**
     * Set when the adapter is attached; releaseResource does nothing while it is still null.
     */
    var recyclerView: RecyclerView? = null

    /**
     * Read once at construction from the active panel manager; binding dereferences it with !!, so
     * a panel manager with a context must be active when the adapter is built.
     */
    private var context: Context? = null
        private set
    /**
     * Holds the name field that most recently gained focus, so outside code can reach the one
     * being edited.
     */
    var edtingNoteName: EditText? = null
    var mode = Mode.normal
    private var showFavor = true
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on any name field, as set by the
     * touch listener in onBindViewHolder.
     */
    var touchingNoteName = false
    private var onItemClickListener: com.obtenor.draw.file.adapter.NoteBookAdapter.OnItemClickListener? = null

    /**
     * Raised when each background thumbnail task starts and lowered in its finally block.
     */
    private var backgroundThreadCount = 0
    private val backgroundThreadDelay = if (backgroundThreadCount > 3) backgroundThreadCount * 200 else 0

    /**
     * Paths of notes whose preview is being rendered right now; it is read and written only inside
     * synchronized(loadingPath).
     */
    private val loadingPath = ArrayList<String>()
    /**
     * Every bitmap that showPicture has put on screen and not yet dropped; releaseResource
     * recycles the whole set.
     */
    private val bitmaps = ArrayList<Bitmap>()

    init {
        val panel = boardManager.activatedPanelManager
        context = panel?.context
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Does nothing unless context, cachePath and holder are all present. It also stops when the
     * holder has been rebound since the task began: a task for note A finding holder.path now set
     * to note B returns. The file decode happens inside imageView.post, so it runs on the UI
     * thread. A holder whose path is now a folder only loses its spinner.
     */
    private fun showPicture(holder: ViewHolder?, cachePath: String?, position: Int, notePath: String?) {
        if (context != null && cachePath != null && holder != null) {
            val thumbPath = BaseActivity.NOTE_THUMB + Utils.getMD5(holder.path)
            if (notePath != holder.path) {
                return
            }
            holder.imageView.post {
                val file = File(holder.path)
                if (file.isDirectory) {
                    holder.hideLoading()
                    return@post
                }
                holder.imageView.show()
                holder.hideLoading()
                val picture = BitmapUtils.getBitmapFromFile(cachePath)
                if (picture != null) {
                    holder.imageView.setImageBitmap(picture)

                    // The bitmap being replaced is recycled 20 seconds later on a computation
                    // thread rather than at once, and only if it is not already recycled by then.
                    if (holder.bitmap != null && !holder.bitmap!!.isRecycled) {
                        val bitmap = holder.bitmap
                        if (bitmap != null) {
                            Utils.runInComputationThread(20 * 1000) {
                                if (!bitmap.isRecycled) {
                                    bitmap.recycle()
                                }
                            }
                        }
                    }

                    // Swaps the old bitmap for the new one in the tracking list, so
                    // releaseResource recycles only bitmaps still on screen.
                    if (holder.bitmap != null) {
                        bitmaps.remove(holder.bitmap!!)
                    }
                    holder.bitmap = picture
                    bitmaps.add(picture)
                    holder.cachePath = cachePath
                }
            }
        }
    }

    /**
     * Each callback receives the position captured when the row was bound and the holder's current
     * path, which may be a note or a folder.
     */
    interface OnItemClickListener {
        fun onSelectClick(position: Int, path: String)
        fun onItemClicked(position: Int, path: String)
        fun onFavorClick(position: Int, path: String)
    }

    override fun getItemCount(): Int {
        return notes?.size ?: 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView

        super.onAttachedToRecyclerView(recyclerView)
    }

    /**
     * Copies and clears the tracked list first, so bitmaps shown after this call are not recycled
     * by it. The copied ones are recycled after a 20-second delay.
     */
    fun releaseResource() {
        recyclerView?.let {
            val list = ArrayList<Bitmap>(10)

            list.addAll(bitmaps)
            bitmaps.clear()

            Utils.runInComputationThread(20 * 1000) {
                for (bitmap in list) {
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
            }
        }
    }

    /**
     * Takes effect only on rows bound later; it does not notify the adapter itself.
     */
    fun showFavorView(showFavor: Boolean) {
        this.showFavor = showFavor
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < 0 && position >= notes!!.size) {
            return
        }

        val notePath = notes!![position]

        val file = File(notePath)
        // A path that no longer exists returns before anything is set, so a recycled holder keeps
        // its previous content and listeners.
        if (!file.exists()) {
            return
        }

        val resource = context?.resources
        // holder.path must be set before the thumbnail thread starts, because showPicture compares
        // against it to drop results meant for an earlier binding.
        holder.itemView.tag = notes!![position]
        holder.path = notePath
        holder.posistion = position

        // In night mode the text color becomes -1, which as an ARGB int is opaque white.
        var textcolor = ContextCompat.getColor(context!!, R.color.text_color)
        if (NoteHelper.isNightMode(context!!)) {
            textcolor = -1
        }

        val appColor = resource!!.getColor(R.color.app_color)
        val textWhite = resource.getColor(R.color.white)
        val textInfo = resource.getColor(R.color.text_hint_color)

        // Folder rows hide the thumbnail, spinner and favor icon and show the directory's own
        // last-modified time.
        if (file.isDirectory) {
            holder.folderImage.show()

            holder.folderImage.setImageResource(R.drawable.ic_note_folder0)
            holder.imageView.hide()
            holder.hideLoading()
            holder.favor.hide()
            holder.name.setText(file.name) // 文件夹显示文件夹名称
            holder.name.setTextColor(textcolor)
            holder.info.setTextColor(textWhite)
            val parseLong = file.lastModified()
            val date = Date(parseLong)
            val dateFormat = SimpleDateFormat("yyyy-MM-dd k:mm")
            holder.info.text = dateFormat.format(date) // 文件夹时间显示文件夹时间，不是内部笔记时间
        } else {
            holder.imageView.show()
            holder.favor.show()
            holder.folderImage.hide()
            holder.folderImage.setImageResource(R.drawable.ic_note_folder0)
            // If no note info can be read, binding stops here: the image and favor views are
            // already shown, and no listeners are set for this binding.
            val noteInfo = NoteFileUtils.getNoteInfo(notePath) ?: return
            val title = noteInfo.getName(notePath)
            holder.name.setText(title)

            // Only the note currently open in the active panel manager gets its name drawn in
            // app_color.
            if (PanelManager.isNotePath(notePath)) {
                if (notePath == boardManager.activatedPanelManager?.notePath) {
                    holder.name.setTextColor(appColor)
                } else {
                    holder.name.setTextColor(textcolor)
                }
            } else {
                holder.name.setTextColor(textcolor)
            }
            val date = noteInfo.date
            val date2 = Date(date)
            val dateFormat = SimpleDateFormat("yyyy-MM-dd k:mm")
            if (noteInfo.isCloudFile()) {
                holder.info.setText(R.string.cloud_file)
            } else {
                holder.info.text = dateFormat.format(date2)
            }
            holder.info.setTextColor(textInfo)

            holder.info.show()

            // 显示收藏
            if (showFavor) {
                holder.favor.show()
                holder.favor.isActivated = noteInfo.favor
            } else {
                holder.favor.hide()
            }

            // The cache file name depends only on the note path, so every binding of the same note
            // shares one thumbnail file.
            val cachePath = BaseActivity.NOTE_THUMB + Utils.getMD5(notePath)
            holder.cachePath = cachePath
            val file = File(cachePath)
            // The cache is stale if it is older than the note: a file modified at time 1000 for a
            // note dated 2000 is cleared. A spinner replaces the image, except for cloud files.
            if (!file.exists() || file.lastModified() < noteInfo.date) {
                holder.imageView.setImageBitmap(null)

                if (!noteInfo.isCloudFile()) {
                    holder.imageView.hide()
                    holder.showLoading()
                }
            }

            Utils.runInNewThread {
                var added = false
                try {
                    backgroundThreadCount++
                    //摘要图存在，直接显示，不存在就异步线程读取笔记绘制
                    if (file.exists() && file.lastModified() >= noteInfo.date) {
                        showPicture(holder, cachePath, position, notePath)
                        return@runInNewThread
                    }
                    // A second binding of a note already being rendered returns here. That binding
                    // gets no thumbnail until the note is bound again.
                    synchronized(loadingPath) {
                        if (loadingPath.contains(notePath)) {
                            return@runInNewThread
                        }
                        loadingPath.add(notePath)
                        added = true
                    }
                    // If no panel manager is active, the task ends here; the finally block still
                    // removes the path and lowers the counter.
                    val activPage = boardManager.activatedPanelManager ?: return@runInNewThread

                    val maxWidth = NoteInfo.A4_Page.width
                    val maxHeight = NoteInfo.A4_Page.height


                    // Passes the row's dimensions as height then width, capped at the A4 page
                    // size, and reuses the holder's previous bitmap as the target.
                    PanelUtils.cleanBitmap(holder.bitmap)
                    holder.bitmap = activPage.getNotePreview(notePath, holder.bitmap,
                            context!!.resources.getDimensionPixelOffset(R.dimen.note_book_height),
                            context!!.resources.getDimensionPixelOffset(R.dimen.note_book_width),
                            maxWidth, maxHeight)
                    if (holder.bitmap != null && !holder.bitmap!!.isRecycled) {
                        // The preview is shown only after it is saved, because showPicture reads
                        // the picture back from cachePath, not from the rendered bitmap.
                        if (BitmapUtils.saveBitmapToFile(holder.bitmap, cachePath)) {
                            showPicture(holder, cachePath, position, notePath)
                        }
                    }
                } catch (e: Exception) {
                    XLog.error("show picture", e)
                } finally {
                    // Only the thread that added the path removes it, so a thread that returned
                    // early cannot clear another thread's entry.
                    if (added) {
                        synchronized(loadingPath) {
                            loadingPath.remove(notePath)
                        }
                    }
                    backgroundThreadCount--
                }
            }
        }

        if (mode == Mode.selection) {
            holder.selectMode(selections.contains(holder.path))
        } else {
            holder.normalMode()
            holder.itemLayout.isSelected = false
        }

        // Both click listeners pass the position from bind time and read holder.path when the
        // click happens.
        holder.favor.setOnClickListener {
            onItemClickListener?.onFavorClick(position, holder.path)
        }

        holder.itemLayout.setOnClickListener {
            if (mode == Mode.selection) {
                onItemClickListener?.onSelectClick(position, holder.path)
            } else {
                onItemClickListener?.onItemClicked(position, holder.path)
            }
        }

        // On losing focus, a note is renamed through setNoteName. A folder keeping its name
        // returns early, leaving the keyboard open. A name that is already taken restores the old
        // text, shows two toasts and rebinds the row. Otherwise renameNoteDir renames the folder;
        // on success holder.path becomes parent + "/" + new name, on failure the old name is
        // restored.
        holder.name.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                edtingNoteName = v as EditText
            } else {
                val editText = holder.name.text.toString()
                val notePath = holder.path
                if (PanelManager.isNotePath(notePath)) {
                    boardManager.activatedPanelManager?.setNoteName(notePath, editText)
                } else {
                    val file = File(holder.path)
                    if (file.name == editText) {
                        return@setOnFocusChangeListener
                    }
                    val newName = file.parent + "/" + editText
                    val result = File(newName).exists()
                    if (result) {
                        Toast.makeText(context, R.string.name_already_exists, Toast.LENGTH_SHORT).show()
                        val file = File(holder.path)
                        holder.name.setText(file.name)
                        Toast.makeText(context, R.string.rename_failed, Toast.LENGTH_SHORT).show()
                        notifyItemChanged(position)
                    } else {
                        val panelManager = boardManager.activatedPanelManager
                        if (panelManager != null) {
                           if(!panelManager.renameNoteDir(holder.path, editText)){
                               holder.name.setText(File(holder.path).name)
                               Toast.makeText(context, R.string.rename_failed, Toast.LENGTH_SHORT).show()
                               notifyItemChanged(position)
                           }else{
                               //笔记名修改成功
                               holder.path = newName
                           }
                        }else{
                            return@setOnFocusChangeListener
                        }
                    }
                }

                // Reached after a note rename, a taken-name rejection, or a rename attempt; it
                // clears focus and hides the soft keyboard.
                v.clearFocus()
                val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }

        // Tapping the name clears its focus, which runs the focus listener above and commits any
        // rename.
        holder.name.setOnClickListener { v ->
            v.clearFocus()
            val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
        }

        // Done or Enter passes the typed text to setNoteName whatever the path is, then drops
        // focus. Every editor action returns true, so all of them are consumed.
        holder.name.setOnEditorActionListener({ v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || event?.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                val panelManager = boardManager.activatedPanelManager ?: return@setOnEditorActionListener false
                panelManager.setNoteName(holder.path, holder.name.text.toString())
                v.clearFocus()
                val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
                return@setOnEditorActionListener true
            }
            true
        })

        // Returns false so the EditText still handles the touch normally; only the flag is
        // updated.
        holder.name.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> touchingNoteName = true
                MotionEvent.ACTION_UP -> touchingNoteName = false
                MotionEvent.ACTION_CANCEL -> touchingNoteName = false
            }

            false
        }
    }

    /*
     * 添加视图item
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    /**
     * Each holder keeps its row's views, the path it was last bound to, its thumbnail bitmap and
     * the spinner's animation state.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: EditText = itemView.findViewById(R.id.note_name)
        var info: TextView = itemView.findViewById(R.id.info)
        var imageView: ImageView = itemView.findViewById(R.id.image)
        var select: SvgView = itemView.findViewById(R.id.select)
        var favor: ImageView = itemView.findViewById(R.id.favor)
        var itemLayout: RelativeLayout = itemView.findViewById(R.id.note_item)
        var folderImage: ImageView = itemView.findViewById(R.id.folder)
        var loading: RichPathView = itemView.findViewById(R.id.loading)
        var bitmap: Bitmap? = null

        /**
         * path stays empty and posistion stays -1 until the first bind.
         */
        var path: String = ""
        var posistion: Int = -1
        var cachePath: String = ""

        var animator: RichPathAnimator? = null
        var animatorBuilder: AnimationBuilder? = null

        fun normalMode() {
            itemLayout.isSelected = false
        }

        fun selectMode(isSelected: Boolean) {
            itemLayout.isSelected = isSelected
        }

        /**
         * Builds the spin animation only when no builder exists: one full 360-degree turn per 1000
         * ms with linear timing, repeated 100000 times. If the loading view has no path, the
         * spinner is shown without animating.
         */
        fun showLoading() {
            loading.show()

            if (animatorBuilder == null) {
                val path = loading.findFirstRichPath()
                if (path != null) {
                    animatorBuilder = RichPathAnimator.animate(path).also {
                        it.rotation(360f)
                        it.duration(1000L)
                        it.interpolator(LinearInterpolator())
                        it.repeatCount(100_000)
                    }
                }
            }

            animator = animatorBuilder?.start()
        }

        /**
         * Clearing the builder makes the next showLoading build a fresh animation instead of
         * restarting the cancelled one.
         */
        fun hideLoading() {
            animator?.cancel()
            animatorBuilder = null
            loading.hide()
        }
    }
}
