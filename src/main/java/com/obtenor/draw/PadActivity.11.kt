package com.obtenor.draw

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show
import io.reactivex.functions.Consumer as c
import java.io.File
import okhttp3.OkHttpClient

class PadActivity : NoteBaseActivity() {

    private var contentView: FrameLayout? = null
    private var cornellView: SvgView? = null
    lateinit var drawBoard0: PadWhiteBoard
    private var eraseView: SvgView? = null
    private var fullScreenView: SvgView? = null
    private var mClient: OkHttpClient? = null
    private var mEditSuccess: View? = null
    var mLink2View: View? = null
    var mLinkView: View? = null
    var mPaste2View: View? = null
    var mPasteView: View? = null
    private var mRedoView: SvgView? = null
    var mRoot: ViewGroup? = null
    private var mSaveButton: View? = null
    private var mSelection: View? = null
    private var mShapeButton: View? = null
    private var mTextButton: View? = null
    private var mUndoView: SvgView? = null
    var notePageAdapater: NotePageAdapater? = null
    private var notePagesItemHelperCallback: ItemHelperCallback? = null
    private var penLayout: ViewGroup? = null
    private var splitLineDown = 0f
    private var tvNoteName: TextView? = null

    var webSearch: SearchWebView? = null
    private var webSearchShow = false
    private var webSearchUrl: String? = null
    private var mWidth = 1920
    private var mHeight = 1080
    private var dragingNotePath: String? = null
    private var menuItemList: MutableList<View> = ArrayList()

    private inner class RotationObserver
    /**
     * Creates an observer
     *
     * @param handler The handler object
     */
    (handler: Handler) : ContentObserver(handler) {
        /**
         * The content resolver
         */
        private val resolver: ContentResolver

        init {
            this.resolver = contentResolver
        }

        /**
         * Method which is called by the base class when an URI is recognized as
         * a change.
         */
        override fun onChange(change: Boolean) {
            super.onChange(change)
            // A change to the auto-rotate setting re-applies the orientation sensor state to this
            // activity.
            enableOrientationSensor(this@PadActivity)
        }

        /**
         * Registers this observer for the URI associated with autorotation.
         */
        fun registerObserver() {
            // Only the accelerometer_rotation URI itself is watched, not its descendants.
            resolver.registerContentObserver(
                Settings.System.getUriFor("accelerometer_rotation"), false, this
            )
        }

        /**
         * Unregisters this observer.
         */
        fun unregisterObserver() {
            resolver.unregisterContentObserver(this)
        }
    }

    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        history,
        catalog
    }

    internal fun initView() {
        tvNoteName = findViewById<View>(R.id.note_name) as TextView
        mClient = OkHttpClient.Builder().build()
        penLayout = findViewById(R.id.pen_layout)

        findViewById<View>(R.id.left_menu_view).setOnClickListener(SideMenuClickListener(this))

        cornellView = findViewById(R.id.cornell)
        updateCornellButton()
        cornellView?.setOnClickListener {
            if (!checkProFeature(this@PadActivity, R.string.cornel_cover)) {
                return@setOnClickListener
            }
            // The new cover state is the inverse of the activated manager's state. It is written
            // to every panel manager so that all boards stay in step.
            activatedPanelManager?.let {
                val coverEnabled = !it.isEnableAssistCover
                for (p in panelManagers) {
                    p.isEnableAssistCover = coverEnabled
                }

                if (coverEnabled) {
                    cornellView?.setVectorDrawable(R.drawable.ic_cornell_cover)
                } else {
                    cornellView?.setVectorDrawable(R.drawable.ic_cornell_normal)
                }
            }
        }

        val addPage = findViewById<View>(R.id.add_page)
        addPage.setOnClickListener { v: View -> onAddPage(this@PadActivity, v) }
        addPage.setOnLongClickListener { v: View -> onLongAddPage(this@PadActivity, v) }

        mEditSuccess = findViewById(R.id.edit_success)
        mEditSuccess!!.setOnClickListener {
            activatedPanelManager?.let { p ->
                showLoading()
                Utils.runInNewThread<Any>(object : c<Any> {

                    override fun accept(o: Any) {
                        try {
                            // lastNotePath is used when it is a note path; otherwise mUserData's
                            // path is used. If mUserData is null the !! throws, the catch below
                            // logs it, and finally still dismisses the loading view.
                            val notePath =
                                if (PanelManager.isNotePath(p.lastNotePath)) p.lastNotePath else mUserData!!.path
                            XLog.dbg("exit template ${p.exitTemplateEditingMode(notePath, true)}")
                        } catch (e: Exception) {
                            XLog.error("exit template", e)
                        } finally {
                            Utils.runInUIThread(object : c<Any> {
                                override fun accept(o: Any) {
                                    dismissLoading()
                                }
                            })
                        }

                    }
                })
            }

        }

        val undoView = findViewById<SvgView>(R.id.undo_board)
        val redoView = findViewById<SvgView>(R.id.redo_board)
        mUndoView = undoView
        mRedoView = redoView
        undoView.setOnClickListener(UndoClickListener.instance)
        mRedoView!!.setOnClickListener(RedoClickListener.instance)
        initShrinkTool(this)

        mSelection = findViewById(R.id.selection)
        menuItemList.add(mSelection!!)
        mSelection!!.setOnClickListener { _: View -> setPanelMode(this@PadActivity, 3) }

        mPasteView = findViewById(R.id.paste)
        mPaste2View = findViewById(R.id.paste2)
        val pasteClickListener = PasteListener()
        mPasteView!!.setOnClickListener(pasteClickListener)
        mPaste2View?.setOnClickListener(pasteClickListener)

        mLinkView = findViewById(R.id.link)
        mLink2View = findViewById(R.id.link2)
        val linkClickListener = View.OnClickListener {
            val p = activatedPanelManager
            // Both link buttons are hidden once a link has been pasted.
            p?.pasteLink()
            mLinkView?.hide()
            mLink2View?.hide()
        }
        mLinkView?.setOnClickListener(linkClickListener)
        mLink2View?.setOnClickListener(linkClickListener)

        val pref = sharedPreferences
        // The preference "lock" being true means move and scale are disabled, so each manager
        // receives the inverse below.
        val enableMoveAndScale = pref.getBoolean("lock", false)
        val lock = findViewById<View>(R.id.lock) as SvgView
        lock.isActivated = enableMoveAndScale

        // When no manager is activated, one is created for drawBoard0 before the loop below, so
        // the lock setting reaches it too. drawBoard0 must already be initialised here.
        if (activatedPanelManager == null) {
            val pManager = newPanelManager(this)
            boardManager.addPanelManager(pManager, drawBoard0)
            initPanelManager(this, pManager, drawBoard0)
        }

        for (p in panelManagers) {
            p.enableMoveAndScale(!enableMoveAndScale)
        }

        lock.setOnClickListener(MoveScaleLockToggleListener(lock, pref))

        fullScreenView = findViewById<View>(R.id.fullscreen) as SvgView
        // Full screen is switched on whenever mUserData is present. Otherwise the current full
        // screen state is refreshed.
        if (mUserData == null) {
            updateFullScreenState(this)
        } else {
            showFullScreen(this, true)
        }

        fullScreenView?.setOnClickListener {
            val isFS = isFullScreen
            showFullScreen(this@PadActivity, !isFS)
        }

        PanelManager.setOnCopyListener { hasCopy ->
            if (loading == null) {
                return@setOnCopyListener
            }

            if (hasCopy) {
                mPasteView?.let {
                    it.show()
                    it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity, R.anim.scale_show))
                }
                // The second paste button appears only when mUserData exists and its toolbar is
                // not hidden. A null mUserData leaves it hidden.
                if (mUserData?.isHideToolBar == false) {
                    mPaste2View?.let {
                        it.show()
                        it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity, R.anim.scale_show))
                    }
                }
            }
        }

        PanelManager.setOnLinkListener { hasLink ->
            if (hasLink) {
                mLinkView?.let {
                    it.show()
                    it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity, R.anim.scale_show))
                }
                if (mUserData?.isHideToolBar == false) {
                    mLink2View?.let {
                        it.show()
                        it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity, R.anim.scale_show))
                    }
                }
            } else {
                mLinkView?.hide()
                mLink2View?.hide()
            }
        }

        mSaveButton = findViewById(R.id.note_save)
        mSaveButton!!.setOnClickListener { _: View ->
            activatedPanelManager?.let {
                showLoading(300000)
                Utils.runInNewThread<Any>(object : c<Any> {
                    override fun accept(o: Any) {
                        try {
                            // The save runs off the UI thread. On success or failure a toast is
                            // shown; if it throws, loading is only dismissed and no toast appears.
                            val success = it.saveNote()
                            Utils.runInUIThread(object : c<Any> {
                                override fun accept(o: Any) {
                                    if (success) {
                                        showToast(R.string.save_note_successs)
                                    } else {
                                        showToast(R.string.save_note_fail)
                                    }
                                    dismissLoading()
                                }
                            })
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Utils.runInUIThread(object : c<Any> {
                                override fun accept(o: Any) {
                                    dismissLoading()
                                }
                            })

                        }
                    }
                })
            }
        }
        mShapeButton = findViewById(R.id.shape)
        menuItemList.add(mShapeButton!!)
        mTextButton = findViewById(R.id.text)
        menuItemList.add(mTextButton!!)
        mTextButton!!.setOnClickListener { setPanelMode(this@PadActivity, 6) }

        eraseView = findViewById<View>(R.id.clean_board) as SvgView
        menuItemList.add(eraseView!!)
        val f = File(PICTURE_DIR)
        f.mkdirs()

        contentView = findViewById<View>(R.id.content_view) as FrameLayout

        initPenSettingView()
        initShapeView()
        initExportView()

        initPreviewPageToolbar()
        initMoreFunctionWindow()
        initEraseWindow()

        initLeftMenuView()

        changeNoteTile()

        showUpdateContent(this)

        // Undo and redo start disabled.
        undoView.isEnabled = false
        redoView.isEnabled = false

        setPanelMode(this, 0)


        insertNote(this, false)

        PanelUtils.init()

        // View stubs are inflated 500 ms later rather than during this setup.
        mRoot!!.postDelayed({ initViewStub() }, 500)

        initPageButtons()

        // A web search that was showing is reopened, and its URL loaded, only when both the flag
        // and the URL are set.
        if (webSearchShow) {
            webSearchUrl?.let { url ->
                webSearch()
                webSearch?.post(LoadUrlRunnable(url, this))
            }
        }

        // Split Line
        val splitLine = findViewById<SvgView>(R.id.split_line)
        splitLine.setOnTouchListener { _: View, event: MotionEvent ->
            if (event.isUp) {
                for (p in panelManagers) {
                    p.stop = false
                }

                Utils.runInUIThread(100, object : c<Any> {
                    override fun accept(o: Any) {
                        for (path in splitLine.findAllRichPaths()) {
                            path.setPivotToCenter(true)
                            val animator = com.richpathanimator.RichPathAnimator.animate(path)
                            animator.scale(1.0f)
                            animator.duration(100L)
                            animator.start()
                        }
                    }
                })
            }

            if (event.isDown) {
                // splitLineDown holds the raw coordinate along the split axis: X in landscape, Y
                // in portrait. Every later move measures its delta from this value.
                splitLineDown = if (isLandscape) event.rawX else event.rawY
                // Panel managers are marked stop while the line is dragged. Only a release (see
                // above) sets stop back to false.
                for (p in panelManagers) {
                    p.stop = true
                }

                // The line's paths shrink to 0.8 on press. Once released, they return to 1.0 after
                // a 100 ms delay.
                for (path in splitLine.findAllRichPaths()) {
                    path.setPivotToCenter(true)
                    val animator = com.richpathanimator.RichPathAnimator.animate(path)
                    animator.scale(0.8f)
                    animator.duration(100L)
                    animator.start()
                }

            } else {
                val params = splitLine.layoutParams as RelativeLayout.LayoutParams
                if (isLandscape) {
                    // In landscape the split line follows the finger through its left margin. Each
                    // move adds the distance since the previous event and then stores the new raw
                    // position, so the margin changes step by step. For example, a press at rawX
                    // 500 and a move to 530 add 30 to leftMargin, and 530 becomes the new
                    // reference.
                    var ml = (event.rawX - splitLineDown).toInt()
                    splitLineDown = event.rawX
                    // A release with no movement still shifts the line by one pixel, so the margin
                    // always changes on release.
                    if (event.isUp && ml == 0) {
                        ml = 1
                    }
                    params.leftMargin += ml
                    // The left margin never drops below the mobile_menu_height dimension plus one
                    // pixel, whatever the drag distance.
                    if (params.leftMargin < resources.getDimensionPixelSize(R.dimen.mobile_menu_height) + 1) {
                        params.leftMargin = resources.getDimensionPixelSize(R.dimen.mobile_menu_height) + 1
                    }
                } else {
                    var mt = (event.rawY - splitLineDown).toInt()
                    splitLineDown = event.rawY
                    if (event.isUp && mt == 0) {
                        mt = 1
                    }
                    params.topMargin += mt
                    // In portrait the top margin never goes below 1.
                    if (params.topMargin < 1) {
                        params.topMargin = 1
                    }
                }

                if (event.isUp) {
                    drawBoard1.alpha = 1.0f
                    drawBoard0.alpha = 1.0f

                    // The threshold is twice menu_icon_sise. With a 48 px icon, for example, a
                    // board thinner than 96 px along the split axis is dimmed during the drag and
                    // closed on release.
                    val size = 2 * resources.getDimensionPixelSize(R.dimen.menu_icon_sise)
                    val w = if (isLandscape) drawBoard0.width else drawBoard0.height
                    val w1 = if (isLandscape) drawBoard1.width else drawBoard1.height

                    // The start window is checked first. If both boards are below the threshold,
                    // only the start window closes.
                    if (w<size) {
                        closeStartWindow(this@PadActivity)
                    } else if(w1<size){
                        closeEndWindow(this@PadActivity)
                    }
                    // This is posted with a 30 ms delay, so it runs after this handler has
                    // assigned splitLine.layoutParams and returned.
                    Utils.runInUIThread(30,object :c<Any>{
                        override fun accept(o: Any) {
                            checkBoardPanelManagerSize(this@PadActivity, drawBoard0);
                            checkBoardPanelManagerSize(this@PadActivity, drawBoard1);
                        }
                    })

                } else {
                    val size = 2 * resources.getDimensionPixelSize(R.dimen.menu_icon_sise)

                    val w = if (isLandscape) drawBoard0.width else drawBoard0.height
                    val w1 = if (isLandscape) drawBoard1.width else drawBoard1.height

                    if (w < size) {
                        drawBoard0.alpha = 0.3f
                    } else {
                        drawBoard0.alpha = 1.0f
                    }

                    if (w1 < size) {
                        drawBoard1.alpha = 0.3f
                    } else {
                        drawBoard1.alpha = 1.0f
                    }

                }

                splitLine.layoutParams = params
            }
            // Returning true consumes every event, so the line receives the whole gesture from
            // press to release.
            true
        }


        val layout = findViewById<ViewGroup>(R.id.board_layout)
        val pmc = panelManagers.size

        val activatedBorder = findViewById<View>(R.id.activate_boarder)
        val borderWidth = resources.getDimensionPixelSize(R.dimen.split_window_line_width)
        // These replace the 1920 x 1080 defaults with mRoot's current size.
        mWidth = mRoot!!.width
        mHeight = mRoot!!.height
        // The drag callback is created only once and then reused on later calls.
        if (notePagesItemHelperCallback == null) {
            notePagesItemHelperCallback = ItemHelperCallback(boardManager)
        }
        notePagesItemHelperCallback?.setDrawListener(object : ItemHelperCallback.DragListener {
            override fun onDragging(x: Float, y: Float, position: Int, isFirst: Boolean) {
                // Dragging is handled only in notes and history modes. Items whose path is not a
                // note path are ignored.
                if (notePageAdapater != null && (pageMenuMode == PadActivity.PageMenuMode.notes || pageMenuMode == PadActivity.PageMenuMode.history)) {
                    val path = notePageAdapater!!.getItem(position)
                    if (!PanelManager.isNotePath(path)) {
                        return
                    }

                    // The path is taken on the first drag event, and the drop uses that stored
                    // path rather than the drop position.
                    if (isFirst) {
                        dragingNotePath = path
                    }

                    // An x beyond the page preview list means the pointer is over the boards. A
                    // shadowed border then marks the half that would receive the note.
                    if (x > pagePreviewList.width) {
                        val params = activatedBorder.layoutParams as RelativeLayout.LayoutParams
                        params.removeRule(RelativeLayout.ALIGN_RIGHT)
                        params.removeRule(RelativeLayout.ALIGN_LEFT)
                        params.removeRule(RelativeLayout.ALIGN_TOP)
                        params.removeRule(RelativeLayout.ALIGN_BOTTOM)
                        if (isLandscape) {
                            // The default split is half the layout width; with two managers the
                            // split line's margin is used instead. For example, with a width of
                            // 1600 and one board, a drop on the right half gives a border at 800
                            // plus the line width, 800 wide.
                            var l = layout.width / 2
                            if (panelManagers.size == 2) {
                                val lineParams = splitLine.layoutParams as RelativeLayout.LayoutParams?
                                if (lineParams != null) {
                                    l = lineParams.leftMargin
                                }
                            }
                            if (x < layout.width / 2) {
                                activatedBorder.show()
                                params.width = l
                                params.leftMargin = 0
                            } else {
                                activatedBorder.show()
                                params.leftMargin = l + resources.getDimensionPixelSize(R.dimen.split_window_line_width)
                                if (panelManagers.size == 2) {
                                    params.width = drawBoard1.width
                                } else {
                                    params.width = l
                                }
                            }
                        } else {

                            var b = layout.height / 2
                            if (panelManagers.size == 2) {
                                val lineParams = splitLine.layoutParams as RelativeLayout.LayoutParams?
                                if (lineParams != null) {
                                    b = lineParams.topMargin
                                }
                            }

                            // y is measured within the preview list, so it is shifted by the
                            // height difference into layout coordinates. For example, with a
                            // layout of 2000, a list of 600 and y of 100, my is 1100, which falls
                            // in the lower half.
                            val my = y + (layout.height - pagePreviewList.height)
                            if (my < layout.height / 2) {
                                activatedBorder.show()
                                params.height = b
                                params.topMargin = 0
                            } else {
                                activatedBorder.show()
                                params.topMargin = b + resources.getDimensionPixelSize(R.dimen.split_window_line_width)
                                if (panelManagers.size == 2) {
                                    params.height = drawBoard1.height
                                } else {
                                    params.height = b
                                }
                            }
                        }
                        activatedBorder.setBackgroundResource(R.drawable.rect_shadow)
                        activatedBorder.layoutParams = params
                    } else {
                        // Moving back over the list restores the plain border around the activated
                        // board.
                        activatedBorder.setBackgroundResource(R.drawable.rect_border)
                        setupActivatedBoader(this@PadActivity)
                    }
                }

            }

            override fun onDropped(x: Float, y: Float, position: Int) {
                if (notePageAdapater != null && (pageMenuMode == PadActivity.PageMenuMode.notes || pageMenuMode == PadActivity.PageMenuMode.history)) {
                    // The plain border is restored 20 ms later, whatever the drop result.
                    Utils.runInUIThread(20,object :c<Any>{
                        override fun accept(o: Any) {
                            activatedBorder.setBackgroundResource(R.drawable.rect_border)
                        }

                    })
                    val path = dragingNotePath
                    if (!PanelManager.isNotePath(path)) {
                        return
                    }

                    // flag starts as true when the drop falls before the split, either half the
                    // layout or the split line once two managers exist. It is then replaced by the
                    // result of opening the note.
                    var flag = false
                    if (x > pagePreviewList.width) {
                        if(isLandscape){
                            flag = x < layout.width / 2
                            if (panelManagers.size >= 2) {
                                val lineParams = splitLine.layoutParams as RelativeLayout.LayoutParams
                                flag = x < lineParams.leftMargin
                            }
                        }else{
                            flag = y<layout.height / 2
                            if (panelManagers.size >= 2) {
                                val lineParams = splitLine.layoutParams as RelativeLayout.LayoutParams
                                flag = y < lineParams.topMargin
                            }
                        }
                        flag=openNoteInSplitWindow(this@PadActivity, path!!, flag);
                        XLog.dbg("result: $flag")
                    }
                    // When the note did not open in a split window, or the drop landed on the
                    // list, the border goes back to the activated board.
                    if (!flag) {
                        setupActivatedBoader(this@PadActivity)
                    }
                }
            }

        })

        findViewById<View>(R.id.exchange_board).setOnClickListener {
            // Swapping the boards needs at least two panel managers.
            if(panelManagers.size<=1){
                return@setOnClickListener
            }
            switchBoards(this@PadActivity)
            setupBoardParams(this@PadActivity);
        }


        setOnPanelManagerEvent(object :BaseActivity.OnPanelManagerEvent{
            override fun onActivatedChanged(panelManager: PanelManager) {
                // The update is posted to the UI thread because it changes views and layout
                // params.
                Utils.runInUIThread(object:c<Any>{
                    override fun accept(o: Any) {
                        if (pageMenuMode == PageMenuMode.notes) {
                            notePageAdapater?.let {
                                val parentPath = FileUtils.getParentPath(panelManager.notePath)
                                it.setCurrentPath(parentPath)
                                it.updateNoteFiles()
                                setNavPath(FileUtils.getParentPath(panelManager.notePath));
                            }
                        }else{
                            notePageAdapater?.notifyPageChanged();
                        }
                        updateViewsInfo(this@PadActivity);
                        // With a single manager drawBoard0 drops its alignment to the split line
                        // and fills the layout. With two it ends at the split line, separated by
                        // the border width.
                        if (panelManagers.size<=1){
                            val params = drawBoard0.layoutParams as RelativeLayout.LayoutParams
                            params.removeRule(RelativeLayout.ALIGN_RIGHT)
                            params.removeRule(RelativeLayout.ALIGN_BOTTOM)
                            params.rightMargin = 0
                            params.bottomMargin=0
                            drawBoard0.layoutParams = params
                        } else{
                            splitLine.show()
                            val params = drawBoard0.layoutParams as RelativeLayout.LayoutParams
                            if(isLandscape) {
                                params.addRule(RelativeLayout.ALIGN_RIGHT, splitLine.id)
                                params.rightMargin=borderWidth
                            }else {
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, splitLine.id)
                                params.bottomMargin=borderWidth
                            }
                            drawBoard0.layoutParams = params

                            activatedBorder.setBackgroundResource(R.drawable.rect_border)
                        }
                        setupActivatedBoader(this@PadActivity);
                        updatePageMenuBar();
                    }
                })
            }

            override fun onRemoved(manager: PanelManager) {

            }
        })

        // With several managers, the activated one is set again so the split layout and border are
        // applied.
        if(panelManagers.size>1){
            setActivatedPanelManager(activatedPanelManager,true);
        }

        activatedPanelManager?.let {
            refreshWorkMode(it,it.workMode)
        }
    }
}
