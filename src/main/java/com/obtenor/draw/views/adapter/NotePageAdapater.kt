/*
 * Drives a RecyclerView whose rows are all of one kind, chosen by showType: the active note's
 * pages, search hits, bookmarked pages, a navigation row, or note files and history entries.
 * getItemCount, getIndex and getPage turn an adapter position into a page index through
 * searchResultList or bookmarkList, and each bound holder keeps that page index in holder.index.
 * onBindViewHolder renders previews on background threads and checks holder.index again before
 * showing a result on the UI thread, so a recycled holder never shows another row's image.
 * Finished previews are cached under a summary key. Searches run on a new thread and report back
 * through onSearchPageListener, with stopSearch and searchEnd keeping overlapping searches apart.
 */
package com.obtenor.draw.views.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.BoardManager
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.NotePage
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.HandwritingRecognizer
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.bitmapcache.PdfOcrIndexer
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.inList
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.richpathanimator.AnimationBuilder
import com.richpathanimator.RichPathAnimator
import java.io.File
import java.util.ArrayList

/**
 * mContext supplies resources and dp conversion. boardManager is read on every panelManager
 * access, so switching the activated panel changes what later binds show without rebuilding the
 * adapter.
 */
class NotePageAdapater(private val mContext: Context, private val boardManager: BoardManager) : RecyclerView.Adapter<NotePageAdapater.ViewHolder>() {

    /**
     * onItemClick receives a page index, taken from currentPages when the holder has a page.
     * onPathClick receives a directory or note file path. onPopupMenu receives the window
     * coordinates of the tapped icon plus the row's index.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View?, index: Int)
        fun onPathClick(path: String?)
        fun onDeleteEvent(index: Int)
        fun onPopupMenu(x: Float, y: Float, index: Int, view: View)
    }

    /**
     * Set on attach and cleared on detach. While it is null, the scroll and holder-lookup methods
     * do nothing.
     */
    private var recyclerView: RecyclerView? = null

    var onItemTouchListener: OnItemClickListener? = null

    /**
     * Every search callback returns this value. searchInNote sets it true to ask a running search
     * to stop, then false for its own run.
     */
    private var stopSearch = false
    /**
     * Changed only through setInSearch, which redraws the panel when the value actually flips.
     */
    private var _inSearch = false

    /**
     * When false, page and bookmark rows hide their preview image and show only the name.
     */
    private var _pageDisplayComplex = true

    /**
     * Gives the first fully visible row. It is 0 when there is no recycler or the layout manager
     * is not linear, and -1 when no row is fully visible.
     */
    val currentPosition: Int
        get() {
            recyclerView?.run {
                layoutManager?.run {
                    if (this is LinearLayoutManager) {
                        return findFirstCompletelyVisibleItemPosition()
                    }
                }
            }
            return 0
        }

    /**
     * Values are in dp and are converted to pixels in setupCardView. The current page gets the
     * raised value.
     */
    private val selectedElevation = 7F
    private val normalElevation = 1F

    /**
     * Every item's view type equals this field, so the whole list shows one kind of row. After
     * changing it, call notifyDataSetChanged.
     */
    var showType = NotePageAdapater.TYPE_PAGE
    /**
     * Tracks thumbnails handed to note rows by showPicture so releaseResource can recycle them.
     */
    private val bitmaps = mutableListOf<Bitmap>()

    /**
     * Placeholder pixel sizes; onAttachedToRecyclerView replaces them with dp-based values.
     */
    private var pageWidth = 100F
    private var pageHeight = 140F
    private var iconWidth = 30F
    private var iconHeight = 30F
    /**
     * Note paths whose preview is being rendered right now. A second bind of the same note waits
     * on this list briefly instead of rendering at once.
     */
    private val loadingPath = mutableListOf<String>()

    /**
     * True while no search is running. searchInNote waits for it, then sets it false, and onEnd
     * sets it back to true.
     */
    private var searchEnd = true

    /**
     * Holds either a directory or a note path. updateHistoryList writes it directly to bypass the
     * setter's reload.
     */
    private var _currentPath = ""
    var currentPath : String
        get() = _currentPath
        set(value) {
            // Empty values and repeats are ignored. The path is stored as absolute, and only a
            // directory reloads files. For example, setting a note file path records it but keeps
            // the current list.
            if (value.isEmpty())
                return
            if (_currentPath == value)
                return

            val newFile = File(value)
            val sp = newFile.absolutePath
            this._currentPath = sp
            if (newFile.isDirectory) {
                files = NoteFileUtils.syncNodeFiles(value)
                notifyDataSetChanged()
            }
        }

    /**
     * Does nothing for note and history lists, whose positions are files, not pages. Otherwise it
     * maps currentPageIndex to a row. In bookmark mode with bookmarkList [2,5,9] and current page
     * 5, the row is 1. A page that is not in the list gives -1, so no scroll happens.
     */
    fun notifyPageChanged(autoScroll: Boolean = true) {
        Utils.runInUIThread {
            if (showType == NotePageAdapater.TYPE_NOTE || showType == NotePageAdapater.TYPE_HISTORY) {

                return@runInUIThread
            }
            var absPos = -1
            val rv = recyclerView

            if (rv != null) {
                absPos = when (showType) {
                    NotePageAdapater.TYPE_NAVIGATION -> {
                        panelManager!!.currentPageIndex
                    }
                    NotePageAdapater.TYPE_PAGE -> {
                        panelManager!!.currentPageIndex

                    }
                    NotePageAdapater.TYPE_SEARCH -> {
                        searchResultList.indexOf(panelManager!!.currentPageIndex)
                    }
                    NotePageAdapater.TYPE_BOOKMARK -> {
                        bookmarkList.indexOf(panelManager!!.currentPageIndex)
                    }
                    else -> panelManager!!.currentPageIndex
                }
                if (absPos >= 0) {
                    rv.scrollToPosition(absPos)
                }
            }

            // A count mismatch falls back to a full rebind and returns early, so updatePageNumber
            // is skipped on this path.
            if (panelManager!!.pageCount() != itemCount) {
                notifyDataSetChanged()
                if (autoScroll) {
                    recyclerView?.run {
                        if (absPos >= 0) {
                            scrollToPosition(absPos)
                        }
                    }
                }
                return@runInUIThread
            }
            // activeIndex still holds the previously highlighted row. Rebinding it together with
            // the new row moves the highlight.
            notifyItemChanged(activeIndex)

            if (absPos >= 0) {
                notifyItemChanged(absPos)
            }
            if (autoScroll) {
                recyclerView?.run {
                    if (absPos >= 0) {
                        scrollToPosition(absPos)
                    }
                }
            }
            updatePageNumber()
        }
    }

    /**
     * Runs the removal animation first. Relabeling page numbers runs in a separate, later UI task
     * given a 1000 argument.
     */
    fun notifyPageRemove(position: Int) {
        Utils.runInUIThread {
            notifyItemRemoved(position)
            Utils.runInUIThread(1000) {
                updatePageNumber()
            }
        }
    }


    /**
     * Skipped for note and history lists, because there the position names a file rather than a
     * page.
     */
    fun notifyPageUpdate(position: Int) {
        if (showType == NotePageAdapater.TYPE_NOTE || showType == NotePageAdapater.TYPE_HISTORY) {
            return
        }
        Utils.runInUIThread {
            notifyItemChanged(position)
        }
    }

    /**
     * Dispatches by view type. The navigation row moves up one directory, but never above
     * NOTE_FILE_DIR. Note rows open a directory in place, or report a note other than the open
     * one. Page rows report the page's index in currentPages, falling back to holder.index.
     */
    private fun onItemClick(holder: ViewHolder, v: View, index: Int) {
        var position = index

        when(getItemViewType(position)) {
            NotePageAdapater.TYPE_NAVIGATION -> {
                val file = File(currentPath)

                // When the current path no longer exists, it is reset to the open note's path
                // before moving up.
                if (!file.exists()) {
                    currentPath = panelManager!!.getNotePath()
                }
                val parent = file.parentFile
                if (parent != null) {
                    val sp = parent.absolutePath
                    val home = File(PanelManager.NOTE_FILE_DIR).absolutePath
                    // Allows only a parent that is still under the notes home. For example, home/a
                    // moves to home, but home does not move to its own parent.
                    if (sp.startsWith(home)) {
                        currentPath = sp
                    }
                }
            }
            NotePageAdapater.TYPE_NOTE, NotePageAdapater.TYPE_HISTORY -> {
                if (position >= 0 && position < files.size) {
                    val path = files[position]
                    if (File(path).isDirectory) {
                        currentPath = path
                        onItemTouchListener?.onPathClick(path)
                    } else {
                        // Tapping the note that is already open changes nothing. Otherwise the
                        // highlight moves from the last highlighted name to this one.
                        if (path != panelManager!!.getNotePath()) {
                            currentNoteTextView?.setTextColor(mContext.resources.getColor(R.color.text_color))
                            onItemTouchListener?.onPathClick(path)
                            val appColor = mContext.resources.getColor(R.color.app_color)
                            holder.note_name?.setTextColor(appColor)
                            currentNoteTextView = holder.note_name
                        }
                    }
                }
            }
            else -> {
                // Captured before the listener switches pages, so the old row can be rebound
                // without its highlight.
                val oldIndex = panelManager!!.currentPageIndex
                holder.page?.let { page ->
                    val pos = panelManager!!.currentPages.indexOf(page)
                    if (pos >= 0) {
                        position = pos
                    }
                }
                onItemTouchListener?.onItemClick(v, position)
                notifyPageUpdate(oldIndex)
            }
        }
    }

    /**
     * Reads the activated manager on each access. The !! throws if the board has none.
     */
    val panelManager: PanelManager
        get() {
            val panelManager = boardManager.activatedPanelManager

            return panelManager!!
        }

    /**
     * Page indexes of search hits, kept in ascending order by onFound. A row's position indexes
     * into this list.
     */
    private val searchResultList = mutableListOf<Int>()
    /**
     * Page indexes of bookmarked pages in ascending order, rebuilt by filterBookmarks.
     */
    private var bookmarkList = mutableListOf<Int>()
    /**
     * Paths shown by note and history rows, either from a directory sync or from history.
     */
    private var files = mutableListOf<String>()

    /**
     * Read by pageCount and getPage in modes other than page, search and bookmark.
     */
    private var pages = mutableListOf<NotePage>()

    /**
     * Greys out the navigation arrow at the notes home, where onItemClick will not go up, and uses
     * the normal page text color elsewhere.
     */
    private fun setNavColor(holder: ViewHolder) {
        val path = (holder.image as SvgView?)?.findRichPathByName("content")
        path?.run {
            val home = File(PanelManager.NOTE_FILE_DIR).absolutePath

            if (currentPath == home) {
                val color = mContext.resources.getColor(R.color.text_disable_color)
                strokeColor = color
                fillColor = strokeColor
            } else {
                val color = mContext.resources.getColor(R.color.page_text_color)
                strokeColor = color
                fillColor = strokeColor
            }
        }

    }

    /**
     * Shows a cached thumbnail file in a note row. It gives up if the holder has since been
     * rebound to another path. The work is posted to the image view so the decode and swap happen
     * on the UI thread, and it is skipped for directories. The new bitmap replaces the old one in
     * both the holder and the bitmaps list.
     */
    private fun showPicture(holder: ViewHolder?, cacheFile: String?, index: Int, path: String) {
        if (cacheFile == null || holder == null) {
            return
        }
        if (path != holder.path) {
            return
        }
        holder.image?.run {
            post {
                if (File(holder.path).isDirectory) {
                    return@post
                }

                val bitmap = BitmapUtils.getBitmapFromFile(cacheFile)

                if (bitmap != null) {
                    holder.image?.setImageBitmap(bitmap)

                    val bmp = holder.bitmap

                    if (bmp != null) {
                        if (!bmp.isRecycled) {
                            // Recycling goes to a computation-thread task with a 20000 argument
                            // instead of running immediately. It is synchronized on the bitmap,
                            // like the other recycling in this class.
                            Utils.runInComputationThread(20000) {
                                synchronized(bmp) {
                                    bmp.recycle()
                                }
                            }
                        }
                    }

                    if (holder.bitmap != null) {
                        bitmaps.remove(holder.bitmap)
                    }

                    holder.bitmap = bitmap
                    bitmaps.add(bitmap)
                    holder.cachePath = cacheFile
                }
            }
        }
    }

    /**
     * Adapter position of the row currently highlighted as the open page or open note.
     */
    private var activeIndex = 0
    /**
     * The name view now colored as the open note. It is reset to the normal color when another row
     * takes the highlight.
     */
    private var currentNoteTextView: TextView? = null

    var dragging = false

    fun scrollTo(position: Int) {
        recyclerView?.scrollToPosition(position)
    }

    /**
     * Returns the row's key as a string. Search and bookmark rows give the page index, and page
     * rows give the position itself. For example, with bookmarkList [3,7], i=1 gives "7".
     * Out-of-range positions give "".
     */
    fun getItem(i: Int): String {
        when(showType) {
            NotePageAdapater.TYPE_NOTE, NotePageAdapater.TYPE_HISTORY -> {
                if (inList(i, files)) {
                    return files[i]
                }
            }
            NotePageAdapater.TYPE_SEARCH -> {
                return if (inList(i, searchResultList))
                    "" + searchResultList[i]
                else
                    ""

            }
            NotePageAdapater.TYPE_BOOKMARK -> {
                return if (inList(i, bookmarkList))
                    "" + bookmarkList[i]
                else
                    ""
            }
            NotePageAdapater.TYPE_PAGE -> {
                return if (i in 0 until pageCount) {
                        "" + i
                    } else {
                        ""
                    }
            }
        }
        return ""
    }

    /**
     * Converts a row position to a page index in search and bookmark modes. Negative values and
     * positions past the list come back unchanged. For example, with searchResultList [4,11],
     * position 1 gives 11 and position 5 gives 5.
     */
    fun getIndex(position: Int): Int {
        var p = position
        if (p < 0) {
            return p
        }
        when(showType) {
            NotePageAdapater.TYPE_SEARCH -> {
                if (p < searchResultList.size) {
                    p = searchResultList[p]
                }
            }
            NotePageAdapater.TYPE_BOOKMARK -> {
                if (p < bookmarkList.size) {
                    p = bookmarkList[p]
                }
            }
            else -> {}
        }
        return p
    }

    /**
     * Returns null for search or bookmark positions outside their list. Page mode passes the
     * position straight to the manager. Other modes index pages directly, which throws for an
     * index out of range.
     */
    private fun getPage(index: Int) : NotePage? {
        return when(showType) {
            NotePageAdapater.TYPE_SEARCH -> {
                if (index in 0 until searchResultList.size) {
                    panelManager!!.getPage(searchResultList[index])
                } else {
                    null
                }
            }
            NotePageAdapater.TYPE_BOOKMARK -> {
                if (index in 0 until bookmarkList.size) {
                    panelManager!!.getPage(bookmarkList[index])
                } else {
                    null
                }
            }
            NotePageAdapater.TYPE_PAGE -> {
                panelManager!!.getPage(index)
            }
            else -> {
                pages[index]
            }
        }
    }

    /**
     * Each value serves both as a showType and as the RecyclerView view type.
     */
    companion object {
        const val TYPE_NAVIGATION = 0
        const val TYPE_PAGE = 1
        const val TYPE_NOTE = 2
        const val TYPE_SEARCH = 3
        const val TYPE_BOOKMARK = 4
        const val TYPE_HISTORY = 5
    }

    /**
     * In page mode this is the panel's page count; otherwise it is the size of pages.
     */
    private val pageCount: Int
        get() {
            var count = 0

            count = when(showType) {
                    NotePageAdapater.TYPE_PAGE -> panelManager!!.pageCount()
                    else -> pages.size
                }

            return count
        }

    private val inSearch: Boolean
        get() = _inSearch

    fun isInSearch(): Boolean = inSearch

    /**
     * Leaving search resets the OCR indexer, clears the search pattern and redraws the background.
     * A full redraw happens only when the flag actually changes.
     */
    private fun setInSearch(inSearch: Boolean) {
        if (!inSearch) {
            PdfOcrIndexer.init()
            panelManager?.setSearchPattern("")
            panelManager.reDrawBackground()
        }

        if (inSearch != this._inSearch)
            panelManager?.reDraw()

        this._inSearch = inSearch
    }

    /**
     * Posted to the UI thread with a 100 argument, because the animator and the view belong to
     * that thread. The animator reference is dropped so startSearchAni can start a new one.
     */
    private fun cancelSearchAnmation() {
        Utils.runInUIThread(100) {
            searchAnimator?.run {
                cancel()
            }
            searchAnimator = null
            searchAnimationView?.run {hide()}
        }
    }

    /**
     * The builder is created once and reused. The animator is the running instance, and null means
     * no animation is active.
     */
    private var searchAnimationBuilder: AnimationBuilder? = null
    private var searchAnimator: RichPathAnimator? = null
    private var searchRichPath: RichPath? = null
    var searchAnimationView: SvgView? = null

    /**
     * Shows the search view and looks up its path named "path" once. It returns early if an
     * animation is already running. Otherwise it starts a 360-degree linear rotation with a 1000
     * duration and 100000 repeats, building the animation only the first time.
     */
    private fun startSearchAni() {
        searchAnimationView?.run {
            show()
            if (searchRichPath == null)
                searchRichPath = findRichPathByName("path")

            searchRichPath?.run {
                if (searchAnimator != null) {
                    return
                }
                // Build the rotation animation once and reuse it for later searches
                Utils.runInUIThread {
                    if (searchAnimationBuilder == null) {
                        RichPathAnimator.animate(this).run {
                            rotation(360f)
                            duration(1000L)
                            interpolator(LinearInterpolator())
                            repeatCount(100000)
                            searchAnimationBuilder = this
                        }
                    }
                    searchAnimator = searchAnimationBuilder?.start()
                }
            }
        }
    }

    /**
     * Reloads the directory only when the path is not already listed, for example a newly created
     * note.
     */
    fun checkAndUpdateNoteFiles(path: String) {
        if (files.contains(path)) {
            return
        }
        updateNoteFiles()
    }

    /**
     * The row is removed only when deleteNote reports success, so files stays in step with the
     * disk.
     */
    fun deleteFile(position: Int) {
        if (position >= 0 && position < files.size) {
            val path = files[position]
            if (panelManager.deleteNote(path)) {
                files.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Every callback returns stopSearch, passing the adapter's stop request back to the search in
     * PanelManager.
     */
    private val onSearchPageListener: PanelManager.OnSearchPageListener =
        object : PanelManager.OnSearchPageListener {
            override fun onFound(page: NotePage): Boolean {
                // Hits on pages that are not part of the current page list are ignored.
                val index = panelManager!!.indexOfPages(page)
                if (index < 0) {
                    return stopSearch
                }
                // The list changes on the UI thread, so each change and its notify call happen
                // together, between binds.
                Utils.runInUIThread {
                    val at = searchResultList.indexOf(index)
                    if (at < 0) {
                        // Keep the results sorted by page index
                        var idx = 0
                        for (i in searchResultList) {
                            if (index < i) {
                                break
                            }
                            idx++
                        }
                        searchResultList.add(idx, index)
                        notifyItemInserted(idx)
                    } else {
                        // A page that is already listed is only rebound, so its preview shows the
                        // new hits.
                        notifyItemChanged(at)
                    }
                }
                // A hit on the page being shown triggers a redraw so its highlights appear at
                // once.
                if (index == panelManager!!.currentPageIndex) {
                    panelManager!!.reDrawBackground()
                    panelManager!!.drawScreen()
                }
                return stopSearch
            }

            override fun onNext(pageCount: Int): Boolean {
                return stopSearch
            }

            override fun clearPage(page: NotePage?): Boolean {
                page?.run {
                    val index = panelManager!!.indexOfPages(page)
                    searchResultList.indexOf(index)
                }
                return stopSearch
            }

            // Marks the search finished, resumes the handwriting recognizer paused in
            // searchInNote, and stops the spinner.
            override fun onEnd(pageList: MutableList<Int>?) {
                synchronized(this) {
                    searchEnd = true
                    HandwritingRecognizer.resume()
                    cancelSearchAnmation()
                }
            }
        }

    /**
     * Works on a new thread. It asks any running search to stop and waits for it, switches the
     * list to search mode on the UI thread, pauses handwriting recognition and starts
     * searchPageInNote with onSearchPageListener. A null return shows a toast saying search
     * indexes are being created.
     */
    fun searchInNote(pattern: String) {
        if (panelManager == null) {
            return
        }

        Utils.runInNewThread {
            // Any running search sees this at its next callback and can end, which lets searchEnd
            // become true.
            stopSearch = true
            // Wait up to 40 seconds for a running search to end
            synchronized(this) {
                var times = 40
                while (times > 0 && !searchEnd) {
                    Thread.sleep(1000)
                    times--
                }
                // Claims the search slot. If the 40 polls of one second each time out, it claims
                // the slot anyway.
                searchEnd = false
            }

            stopSearch = false

            panelManager?.setSearchPattern(pattern)
            panelManager?.setShowSearchHint(true)

            Utils.runInUIThread {
                // Clears results and switches mode before the search starts, so hits arrive into
                // an empty list.
                showType = NotePageAdapater.TYPE_SEARCH
                searchResultList.clear()
                setInSearch(true)
                if (recyclerView != null)
                    notifyDataSetChanged()
                startSearchAni()
            }

            // onEnd resumes recognition when the search finishes.
            HandwritingRecognizer.pause()
            if (panelManager!!.searchPageInNote(panelManager!!.note, pattern, onSearchPageListener) == null) {
                Utils.runInUIThread {
                    Toast.makeText(mContext, R.string.search_indexes_creating, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * Does nothing outside search. showType is left unchanged, so with TYPE_SEARCH still set the
     * list shows no rows after this call.
     */
    fun outSearch() {
        if (!inSearch) {
            return
        }
        setInSearch(false)
        searchResultList.clear()

        notifyDataSetChanged()
    }

    /**
     * Rebinds only page and bookmark lists. Search rows always show their preview, as in
     * onBindViewHolder.
     */
    var pageDisplayComplex: Boolean
        get() = _pageDisplayComplex
        set(display) {
            if (_pageDisplayComplex != display) {
                _pageDisplayComplex = display
                if (showType == NotePageAdapater.TYPE_PAGE || showType == NotePageAdapater.TYPE_BOOKMARK) {
                    notifyDataSetChanged()
                }
            }
        }


    /**
     * Both positions must be in range. For example, [a,b,c] moved from 0 to 2 becomes [b,c,a].
     */
    fun moveFiles(from: Int, to: Int) {
        if (from < 0 || to < 0 || from >= files.size || to >= files.size) {
            return
        }
        val pos = files.removeAt(from)
        files.add(to, pos)
        notifyItemMoved(from, to)
    }

    /**
     * Scans every page of the active manager, loading page info where needed. It calls no notify
     * method, so the caller must refresh the list.
     */
    fun filterBookmarks() {
        bookmarkList.clear()
        val pageCount  = panelManager!!.pageCount()

        for (i in 0 until pageCount) {
            panelManager!!.getPage(i)?.run {
                if (!isInfoLoaded()) {
                    loadInfo()
                }
                if (isBookmark()) {
                    bookmarkList.add(i)
                }
            }
        }
    }

    /**
     * activeIndex is copied before posting, so the rebound row is the one active at call time.
     */
    fun notifyActivatedNoteUpdate() {
        val index = activeIndex
        Utils.runInUIThread {
            notifyItemChanged(index)
        }
    }

    /**
     * Converts sizes to pixels: 40 by 58 dp for note thumbnails and 18 by 18 dp for the folder
     * icon.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView

        pageWidth = Utils.dpiTopixel(mContext!!, 40F)

        pageHeight = Utils.dpiTopixel(mContext!!, 58F)

        iconWidth = Utils.dpiTopixel(mContext!!, 18F)
        iconHeight = Utils.dpiTopixel(mContext!!, 18F)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        this.recyclerView = null
    }

    /**
     * Replaces files with the history list and clears _currentPath directly, skipping the setter.
     * A later setter call with any directory therefore reloads. No notify is sent here.
     */
    fun updateHistoryList() {
        val historyNotes = NoteBaseActivity.historyNote.getHistoryNotes()
        files = historyNotes
        _currentPath = ""
    }

    /**
     * Writes each visible holder's adapter position into its index field.
     */
    fun updateIndex() {
        recyclerView?.run {
            for (i in 0..itemCount) {
                (findViewHolderForAdapterPosition(i) as ViewHolder?)?.run {
                    index = i
                }
            }
        }
    }

    /**
     * Relabels visible page rows with the page name, or with position plus one when the name is
     * empty or no page is set. Note and history lists are left alone.
     */
    fun updatePageNumber() {
        if (showType == NotePageAdapater.TYPE_NOTE || showType == NotePageAdapater.TYPE_HISTORY) {
            return
        }

        recyclerView?.run {
            for (idx in 1..itemCount) {
                val holder = findViewHolderForAdapterPosition(idx) as ViewHolder?
                if (holder != null && holder.type == NotePageAdapater.TYPE_PAGE) {
                    var updated = false
                    val page = holder.page
                    if (page != null) {
                        if (page.name.isEmpty()) {
                            updated = holder.name?.run {
                                setText("" + (idx + 1))
                                true
                            } == true
                        } else {
                            updated = holder.name?.run {
                                setText(page.name)
                                true
                            } == true
                        }
                    }

                    if (!updated) {
                        holder.name?.setText("" + (idx + 1))
                    }
                }
            }
        }
    }

    /**
     * Copies and clears the list first, so thumbnails added afterwards are not in this batch.
     * Recycling is deferred to a computation task with a 20000 argument.
     */
    fun releaseResource() {
        val tmp = ArrayList(bitmaps)
        bitmaps.clear()
        Utils.runInComputationThread(20000) {
            for (bmp in tmp) {
                if (!bmp.isRecycled) {
                    bmp.recycle()
                }
            }
        }
    }
    /**
     * Reloads only when currentPath is a directory. A note file path leaves the list as it is.
     */
    fun updateNoteFiles() {
        if (File(currentPath).isDirectory) {
            files = NoteFileUtils.syncNodeFiles(currentPath)
            notifyDataSetChanged()
        }
    }

    /**
     * Navigation, note and history modes all count files.
     */
    override fun getItemCount(): Int {
        val count: Int

        count = when(showType) {
            NotePageAdapater.TYPE_BOOKMARK -> bookmarkList.size
            NotePageAdapater.TYPE_SEARCH -> searchResultList.size
            NotePageAdapater.TYPE_PAGE -> {this.pageCount}
            else -> files.size
        }

        return count
    }

    /**
     * All rows share the adapter's mode, so onCreateViewHolder picks one layout for the whole
     * list.
     */
    override fun getItemViewType(position: Int): Int {
        return showType
    }

    /**
     * Compares holder.index, a page index, with the current page. The current page gets the raised
     * elevation and the active background, and every other page gets the flat one.
     */
    private fun setupCardView(holder: ViewHolder) {
        val v = holder.itemView
        if (v is CardView) {
            val color: Float
            holder.index.run {
                if (this == panelManager!!.currentPageIndex) {
                    color = Utils.dpiTopixel(mContext, selectedElevation)
                    v.findViewById<View>(R.id.image_view_layout).setBackgroundResource(R.drawable.page_item_actived_background)
                } else {
                    v.findViewById<View>(R.id.image_view_layout).setBackgroundColor(ContextCompat.getColor(mContext, R.color.base_background_color))
                    color = Utils.dpiTopixel(mContext, normalElevation)
                }
            }

            v.cardElevation = color
        }
    }

    /**
     * Binds a row by type. Page, bookmark and search rows set their highlight, popup icon,
     * preview, bookmark toggle and editable name. The navigation row shows the location. Note rows
     * show a folder arrow or a cached thumbnail. A page whose info cannot be loaded returns early,
     * leaving its bookmark and name unbound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = getItemViewType(position)
        var index: Int = -1

        holder.type = type

        val appColor = mContext.resources.getColor(R.color.app_color)
        val textColor = mContext.resources.getColor(R.color.text_color)
        var isActive = false
        // holder.index is read when the tap happens, not at bind time, so a later rebind of the
        // holder is respected.
        holder.root?.setOnClickListener {
            if (showType == NotePageAdapater.TYPE_BOOKMARK) {
                if (position < bookmarkList.size) {
                    onItemClick(holder, holder.itemView, holder.index)
                }
            } else {
                XLog.dbg("### " + position + " , " + holder.index)
                onItemClick(holder, holder.itemView, holder.index)
            }
        }

        when (type) {
            NotePageAdapater.TYPE_PAGE, NotePageAdapater.TYPE_BOOKMARK, NotePageAdapater.TYPE_SEARCH -> {
                // Search positions past the result list are left unbound.
                if (type == NotePageAdapater.TYPE_SEARCH) {
                    if (position >= searchResultList.size) {
                        return
                    }
                }
                // holder.index and holder.path are what the background render checks to detect
                // that the holder was rebound.
                index = getIndex(position)
                holder.index = index
                holder.path = currentPath

                setupCardView(holder)

                // activeIndex stores the row position, while the comparison uses the page index.
                if (index == panelManager!!.currentPageIndex) {
                    activeIndex = position
                    holder.name!!.setTextColor(appColor)
                } else {
                    holder.name!!.setTextColor(textColor)
                }

                // This icon opens a popup menu rather than deleting directly. The index comes from
                // currentPages when the page is there.
                holder.delete?.run {
                    setOnClickListener {
                        val loc = intArrayOf(0, 0)
                        getLocationInWindow(loc)
                        var index = holder.index
                        holder.page?.run {
                            val i = panelManager!!.currentPages.indexOf(this)

                            if (i >= 0) {
                                index = i
                            }
                        }
                        onItemTouchListener?.onPopupMenu(loc[0].toFloat(), loc[1].toFloat(), index, this)
                    }
                }

                // With simple display the preview is hidden, except on search rows, which always
                // show it.
                if (!pageDisplayComplex && type != NotePageAdapater.TYPE_SEARCH)
                    holder.image?.run {hide()}
                else
                    holder.image?.run {show()}

                // Because the return exits the whole bind, a row with no page skips the bookmark
                // and name setup too.
                if (holder.image != null && holder.image!!.visibility == View.VISIBLE) {
                    val page = this.getPage(position) ?: return

                    holder.page = page

                    val pagePath = PanelManager.getResPagePath(panelManager!!.noteInfo, page)
                    page.setFile(pagePath)

                    if (!page.isInfoLoaded) {
                        if (!page.loadInfoFromFile(pagePath)) {
                            return
                        }
                    }

                    // A portrait document (width <= height) swaps the two dimension values; for
                    // example, 100 by 140 becomes 140 by 100.
                    var width = this@NotePageAdapater.mContext.resources.getDimensionPixelSize(R.dimen.page_preview_width)
                    var height = this@NotePageAdapater.mContext.resources.getDimensionPixelSize(R.dimen.page_preview_height)
                    val finalIndex = index
                    val landscape = page.pageInfo.orientation == NoteInfo.PageOrientation.landscape

                    if (page.isDocument) {
                        if (page.pageInfo.width <= page.pageInfo.height) {
                            val b = width

                            width = height
                            height = b
                        }

                        holder.image!!.minimumWidth = width
                        holder.image!!.minimumHeight = height
                    } else {
                        // Non-document pages swap the dimensions on a portrait screen or in fixed
                        // page mode. In fixed mode, landscape pages set their minimum size with
                        // the dimensions reversed.
                        if (mContext.resources.displayMetrics.heightPixels > mContext.resources.displayMetrics.widthPixels || panelManager!!.isFixedPageMode) {
                            val b = width

                            width = height
                            height = b
                        }

                        if (panelManager!!.isFixedPageMode && landscape) {
                            holder.image!!.minimumWidth = height
                            holder.image!!.minimumHeight = width
                        } else {
                            holder.image!!.minimumWidth = width
                            holder.image!!.minimumHeight = height
                        }
                    }

                    // Rendering runs on a new thread with a 10 argument. width, height and index
                    // are captured from this bind.
                    Utils.runInNewThread(10) {
                        // The holder was rebound to another page meanwhile
                        if (finalIndex != holder.index) {
                            return@runInNewThread
                        }
                        if (panelManager!!.isFixedPageMode) {
                            if (landscape) {
                                val ratio = width.toFloat() / height.toFloat()

                                width = (height.toFloat() * ratio).toInt()
                                height = (width.toFloat() * ratio).toInt()
                            }
                        }
                        val path = panelManager!!.getNotePath()
                        val index = getIndex(position)
                        // Any change to the note path, page file, summary, size, usn or offset
                        // produces a new key, so a stale preview is never found.
                        val summary = "$path-${page.filePath}-${page.summary}-$width-$height-${page.usn}-${page.offset}"
                        var cacheBitmap: Bitmap? = null
                        var cacheKey = false

                        // The current page and search results are always redrawn
                        if (index != panelManager!!.currentPageIndex && type != NotePageAdapater.TYPE_SEARCH) {
                            cacheKey = true
                            cacheBitmap = BitmapUtils.getFromCache(summary)
                        }

                        val cache = cacheBitmap

                        if (cache != null) {
                            Utils.runInUIThread {
                                // The holder now shows another page, so the original position is
                                // asked to rebind instead of showing this image.
                                if (finalIndex != holder.index) {
                                    notifyPageUpdate(position)
                                    return@runInUIThread
                                }
                                val old = holder.bitmap
                                holder.image!!.setImageBitmap(cache)
                                if (old != null && !old.isRecycled) {

                                    Utils.runInNewThread(20000) {
                                        synchronized(old){
                                            old.recycle()
                                        }
                                    }
                                }
                                holder.bitmap = cache
                            }
                            return@runInNewThread
                        }
                        // Page content is loaded on demand. If loading fails, the row silently
                        // keeps its previous image.
                        if (!page.isContentLoaded) {
                            try {
                                page.loadContent(pagePath)
                            } catch (e: Exception) {
                                return@runInNewThread
                            }
                        }

                        var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                        // PDF pages, fixed-size pages and the current page each use their own
                        // renderer. Other pages use getScreenBitmap.
                        if (panelManager!!.isPdfPageMode(page)) {
                            panelManager!!.getPdfPagePreview(panelManager!!.getPdfRenderer(), panelManager!!.noteInfo, page, index, null, bitmap, width, height)
                        } else if (panelManager!!.isFixedPageMode) {
                            panelManager!!.getPagePreview(page, index, bitmap, width, height)
                        } else {
                            if (panelManager!!.getCurrentPageIndex() == index) {
                                panelManager!!.getSuitBitmap(index, bitmap, width, height, true, true)
                            } else {
                                panelManager!!.getScreenBitmap(index, bitmap, width, height)
                            }
                        }

                        Utils.runInUIThread {
                            if (finalIndex != holder.index) {
                                notifyPageUpdate(position)
                                return@runInUIThread
                            }
                            val old = holder.bitmap
                            holder.image!!.setImageBitmap(bitmap)
                            if (old != null && !old.isRecycled) {

                                Utils.runInComputationThread(20000) {
                                    synchronized(old){
                                        old.recycle()
                                    }
                                }
                            }
                            holder.bitmap = bitmap
                        }
                        // A bitmap this class later replaces in a holder gets recycled, so it is
                        // cached only while it is still usable.
                        if (cacheKey) {
                            if (!bitmap.isRecycled) {
                                BitmapUtils.setCacheBitmap(bitmap, summary)
                            }
                        }
                    }
                }

                // Toggling the bookmark flips the page flag and marks the panel dirty, so the
                // change is saved.
                holder.bookmark?.run {
                    val p  = holder.page

                    if (p != null) {
                        isActivated = p.isBookmark

                        setOnClickListener {
                            p.isBookmark = !p.isBookmark
                            isActivated = p.isBookmark

                            panelManager!!.setDirty(true)
                        }
                    }
                }

                // Shows the page name. When the name is empty it shows a 1-based number from the
                // page's place in currentPages, or from the row position if the page is not found.
                holder.name?.run {
                    val pos = position
                    val p = getPage(position) ?: return

                    if (!p.isInfoLoaded) {
                        p.loadInfo()
                    }

                    if (p.name.isEmpty()) {
                        val i = panelManager!!.currentPages.indexOf(p)
                        var page = if (i < 0) {
                            pos
                        } else {
                            i
                        }
                        setText(String.format("%d", page + 1))
                    } else {
                        setText(p.name)
                    }

                    // Done or Enter commits the name, marks the panel dirty and hides the
                    // keyboard. The listener returns true for every action.
                    setOnEditorActionListener (TextView.OnEditorActionListener { _, actionId, event ->
                        if (actionId == EditorInfo.IME_ACTION_DONE || (event?.keyCode == KeyEvent.KEYCODE_ENTER)) {
                            val name  = text.toString()
                            p.name = name

                            panelManager!!.setDirty(true)

                            clearFocus()
                            val imm =
                                this@NotePageAdapater.panelManager!!.getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE
                                ) as InputMethodManager

                            imm.hideSoftInputFromWindow(this@run.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        }
                        true
                    })


                    // Losing focus also commits the name, so edits are kept without pressing Done.
                    setOnFocusChangeListener { v, hasFocus ->
                        if (!hasFocus) {
                            val name  = text.toString()
                            p.name = name

                            panelManager!!.setDirty(true)

                            v.clearFocus()
                            val imm = this@NotePageAdapater.panelManager!!.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        }
                    }
                }
            }
            // The label is the note_all string at the open note's path, the folder name for a
            // directory, or the note's stored name otherwise.
            NotePageAdapater.TYPE_NAVIGATION -> {
                holder.name?.run {
                    if (panelManager!!.getNotePath() == currentPath) {
                        setText(this@NotePageAdapater.mContext.resources.getString(R.string.note_all))
                    } else {
                        val file = File(currentPath)
                        if (file.isDirectory) {
                            setText(file.name)
                        } else {
                            val info =  NoteFileUtils.getNoteInfo(currentPath)
                            if (info != null)
                                setText(info.name)
                        }
                    }
                    holder.image!!.visibility = View.VISIBLE
                }
                setNavColor(holder)
            }
            // For notes, holder.index is the row position in files, and the popup menu reports
            // that position.
            NotePageAdapater.TYPE_NOTE, NotePageAdapater.TYPE_HISTORY -> {
                val path = files[position]
                val file = File(path)

                holder.index = position
                holder.path = file.absolutePath

                holder.menu?.run {
                    setOnClickListener {
                        val loc = intArrayOf(0, 0)
                        getLocationInWindow(loc)
                        onItemTouchListener?.onPopupMenu(loc[0].toFloat(), loc[1].toFloat(), holder.index, this)
                    }
                }

                // Directories show a small right arrow at icon size and clear any leftover
                // thumbnail.
                if (file.isDirectory) {

                    holder.note_name!!.setText(file.name)

                    holder.image!!.visibility = View.VISIBLE

                    holder.note_name!!.setTextColor(textColor)

                    holder.image?.run {
                        val params = layoutParams
                        params.width = iconWidth.toInt()
                        params.height = iconHeight.toInt()
                        layoutParams = params

                        setBackgroundResource(R.drawable.ic_right_arrow)
                        setImageBitmap(null)
                    }
                } else {
                    // A note is highlighted when any open panel manager has it loaded. That moves
                    // the open-note color from the last highlighted view.
                    val p = file.absolutePath

                    val info = NoteFileUtils.getNoteInfo(p)

                    if (info != null) {
                        holder.note_name!!.setText(info.name)
                    }

                    BaseActivity.getPanelManagers().run {
                        for (pa in this) {
                            if (p == File(pa.getNotePath()).absolutePath) {
                                isActive = true
                                break
                            }
                        }
                    }

                    if (isActive) {
                        currentNoteTextView?.run {setTextColor(textColor)}
                        holder.note_name!!.setTextColor(appColor)
                        currentNoteTextView = holder.note_name
                        activeIndex = position
                    } else {
                        holder.note_name!!.setTextColor(textColor)
                    }
                    // The thumbnail is cached in NOTE_THUMB under the note path's MD5 plus
                    // "_little". holder.cachePath records it.
                    var cacheFile = BaseActivity.NOTE_THUMB + Utils.getMD5(p) + "_little"
                    holder.cachePath = cacheFile

                    val f = File(cacheFile)

                    holder.image?.run {
                        setImageBitmap(null)

                        val params = layoutParams
                        params.width = this@NotePageAdapater.pageWidth.toInt()
                        params.height = this@NotePageAdapater.pageHeight.toInt()
                        layoutParams = params
                        setBackgroundResource(0)
                    }

                    // Uses the cached file when it is not older than the note's date. Otherwise it
                    // renders at A4 reference size with getNotePreview, saves the result and shows
                    // it through showPicture. A null info makes info!! throw, and the error is
                    // logged.
                    Utils.runInNewThread {
                        try {
                            // Reuse the cached thumbnail if it is newer than the note
                            if (f.exists() && (f.lastModified() >= info!!.date)) {
                                this@NotePageAdapater.showPicture(holder, cacheFile, position, p)
                                return@runInNewThread
                            }
                            // Give another thread rendering the same note up to a second to finish
                            if (this@NotePageAdapater.loadingPath.contains(p)) {
                                var times = 5
                                while (times > 0) {
                                    Thread.sleep(200)
                                    if (!this@NotePageAdapater.loadingPath.contains(p)) {
                                        break
                                    }
                                    times--
                                }

                            }
                            var pageWidth = NoteInfo.A4_Page.width
                            var pageHeight = NoteInfo.A4_Page.height
                            this@NotePageAdapater.loadingPath.add(p)
                            holder.bitmap = this@NotePageAdapater.panelManager!!.getNotePreview(p, holder.bitmap, this@NotePageAdapater.pageWidth.toInt(), this@NotePageAdapater.pageHeight.toInt(), pageWidth, pageHeight)
                            val bmp = holder.bitmap
                            if (bmp != null) {
                                if (!bmp.isRecycled) {
                                    if (BitmapUtils.saveBitmapToFile(bmp, cacheFile)) {
                                        this@NotePageAdapater.showPicture(holder, cacheFile, position, p)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            XLog.error("show picture", e)
                        } finally {
                            // The path is removed even on failure, so later binds do not wait for
                            // a render that has ended.
                            this@NotePageAdapater.loadingPath.remove(p)
                        }
                    }
                }

            }
            else -> {}
        }
    }

    /**
     * Note and history rows use note_item, the navigation row uses nav_item, and every other type
     * uses page_item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        when (i) {
            NotePageAdapater.TYPE_NOTE, NotePageAdapater.TYPE_HISTORY -> {
                val view = LayoutInflater.from(this.mContext).inflate(R.layout.note_item, parent, false)
                return ViewHolder(view)
            }
            NotePageAdapater.TYPE_NAVIGATION -> {
                val view = LayoutInflater.from(this.mContext).inflate(R.layout.nav_item, parent, false)
                return ViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(this.mContext).inflate(R.layout.page_item, parent, false)
                return ViewHolder(view)
            }
        }
    }

    override fun onViewRecycled(holder: NotePageAdapater.ViewHolder) {
        super.onViewRecycled(holder)
    }

    /**
     * Each view lookup may be null, because the three layouts contain different views.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var image: ImageView? = v.findViewById(R.id.image)
        var name: EditText? = v.findViewById(R.id.name)
        var note_name: TextView? = v.findViewById(R.id.note_name)
        var delete: ImageView? = v.findViewById(R.id.delete)
        var root: View? = v.findViewById(R.id.root)
        var bookmark: ImageView? = v.findViewById(R.id.bookmark)
        var menu : ImageView? = v.findViewById(R.id.menu)

        /**
         * bitmap is the image now shown, and the bitmap that is recycled once it is replaced. page
         * is the bound page. index holds a page index for page rows and a files position for note
         * rows.
         */
        var bitmap: Bitmap? = null
        var page: NotePage? = null
        var path: String = ""
        var index: Int = -1
        var type: Int = NotePageAdapater.TYPE_PAGE
        var cachePath: String = ""
    }
}
