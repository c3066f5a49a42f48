/*
 * Sets up the drawing-pad screen. Toolbar buttons are bound to actions on the activated
 * PanelManager, or on every panel manager. Saving and leaving template editing run on a new thread
 * behind a loading indicator, which is always dismissed back on the UI thread. Static PanelManager
 * and BaseActivity listeners show the paste and link buttons and re-lay out the boards whenever
 * the activated manager changes. drawBoard0 and drawBoard1 share the board layout, split by a
 * draggable line whose margin sets their sizes, and a note dragged from the page list onto either
 * side opens in a split window.
 */
package com.obtenor.board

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
import com.obtenor.board.activity.NoteBaseActivity
import com.obtenor.board.crop.view.SearchWebView
import com.obtenor.board.views.SvgView
import com.obtenor.board.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.show
import java.io.File
import n.c0

/**
 * Screen activity for the pad; initView needs mRoot and drawBoard0 already assigned, because it
 * reads mRoot's size and may attach a new panel manager to drawBoard0.
 */
class PadActivity : NoteBaseActivity() {

	private var penLayout: ViewGroup? = null
	/**
	 * Holds the selection, shape, text and erase buttons, in that order of registration inside
	 * initView.
	 */
	private val menuItemList: MutableList<View> = ArrayList()

	private lateinit var mEditSuccess: View

	private lateinit var tvNoteName: TextView

	private lateinit var mRedoView: SvgView
	private lateinit var mUndoView: SvgView


	private lateinit var contentView: FrameLayout
	/**
	 * Its icon mirrors whether the assist cover is enabled on the activated manager.
	 */
	private var cornellView: SvgView? = null
	private var mSaveButton: View? = null
	private var mShapeButton: View? = null
	lateinit var drawBoard0: PadWhiteBoard
	private var fullScreenView: SvgView? = null
	lateinit var mRoot: ViewGroup

	private lateinit var mTextButton: View
	private lateinit var eraseView: SvgView

	internal lateinit var mSelection: View
	var mPasteView: View? = null
	var mPaste2View: View? = null

	var mLinkView: View? = null
	var mLink2View: View? = null

	internal var webSearch: SearchWebView? = null


	var notePageAdapater : NotePageAdapater? = null

	private var mWidth = 0
	private var mHeight = 0

	private var mClient: c0? = null


	private var notePagesItemHelperCallback: ItemHelperCallback? = null

	/**
	 * Last raw X (landscape) or raw Y (portrait) seen on the split line; each move adds the
	 * distance since this value and then overwrites it, so the margin tracks the finger step by
	 * step.
	 */
	private var splitLineDown = 0f


	/**
	 * Written when a drag starts in onDragging and read back in onDropped, because the drop
	 * callback does not look the item up again.
	 */
	private var dragingNotePath: String? = null

	/**
	 * When true and webSearchUrl is non-null at the end of initView, the search view is opened
	 * again and loaded with that URL.
	 */
	private var webSearchShow = false
	private var webSearchUrl: String? = null

	// Follows the system auto-rotate setting.
	private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
		private val resolver: ContentResolver = contentResolver

		fun register() {
			// The second argument false means changes to descendant URIs of this setting are not
			// reported.
			resolver.registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, this)
		}

		fun unregister() {
			resolver.unregisterContentObserver(this)
		}

		override fun onChange(selfChange: Boolean) {
			super.onChange(selfChange)
			// Runs on every change of the auto-rotate setting, so the activity re-applies its
			// orientation handling without being restarted.
			enableOrientationSensor()
		}
	}

	/**
	 * Dragging a note onto a board is only handled while the page menu is in notes or history
	 * mode.
	 */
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
		tvNoteName = findViewById(R.id.note_name) as TextView
		mClient = c0.a().d()

		penLayout = findViewById(R.id.pen_layout) as ViewGroup?
		findViewById<View>(R.id.left_menu_view).setOnClickListener(
			LeftMenuClickListener(this@PadActivity)
		)

		cornellView = findViewById(R.id.cornell) as SvgView?
		updateCornellButton()
		cornellView?.setOnClickListener(object: View.OnClickListener {
			override fun onClick(v: View?) {
				if(!checkProFeature(this@PadActivity, R.string.cornel_cover)) return

				val pm = getActivatedPanelManager()
				if(pm != null) {
					// The new state is taken from the activated manager alone and pushed to every
					// manager; if the two boards differed, both end up with the same value, e.g.
					// activated off and other on gives both on.
					val enable = !pm.isEnableAssistCover()
					for(p in getPanelManagers()) {
						p.setEnableAssistCover(enable)
					}

					if(enable) {
						cornellView?.setVectorDrawable(R.drawable.ic_cornell_cover)
					}
					else {
						cornellView?.setVectorDrawable(R.drawable.ic_cornell_normal)
					}
				}
			}
		})

		findViewById<View>(R.id.add_page).run {
			setOnClickListener {
				this@PadActivity.onAddPage(it)
			}
			setOnLongClickListener {
				return@setOnLongClickListener this@PadActivity.onLongAddPage(it)
			}
		}

		mEditSuccess = findViewById(R.id.edit_success) as View
		// Leaves template editing on a background thread, saving to lastNotePath when it is a note
		// path and to mUserData's path otherwise; any exception, including a null mUserData, is
		// logged, and finally always dismisses the loading view on the UI thread.
		mEditSuccess?.setOnClickListener {
			val pm = getActivatedPanelManager() ?: return@setOnClickListener
			this@PadActivity.showLoading()
			Utils.runInNewThread {
				try {
					val notePath = if(PanelManager.isNotePath(pm.lastNotePath)) {
						pm.lastNotePath
					} else {
						mUserData!!.path
					}
					val result = pm.exitTemplateEditingMode(notePath, true)
					XLog.dbg("exit template $result")

				} catch(e: Exception) {
					XLog.error("exit template", e)
				}
				finally {
					Utils.runInUIThread {
						this@PadActivity.dismissLoading()
					}
				}
			}
		}

		mUndoView = findViewById(R.id.undo_board) as SvgView
		mRedoView = findViewById(R.id.redo_board) as SvgView
		mUndoView.setOnClickListener(undoClickListener)
		mRedoView.setOnClickListener(redoClickListener)

		initShrinkTool()

		mSelection = findViewById(R.id.selection) as View
		menuItemList.add(mSelection)
		mSelection.setOnClickListener {
			// The text button below uses mode 6, and setup ends by selecting mode 0.
			this@PadActivity.setPanelMode(3)
		}
		mPasteView = findViewById(R.id.paste) as View?
		mPaste2View = findViewById(R.id.paste2) as View?
		val pl = PasteListener()
		// One listener instance serves both paste views; the first view must exist, while the
		// second is optional.
		mPasteView!!.setOnClickListener(pl)
		mPaste2View?.setOnClickListener(pl)

		mLinkView = findViewById(R.id.link) as View?
		mLink2View = findViewById(R.id.link2) as View?
		val linkListener = object: View.OnClickListener {
			override fun onClick(v: View?) {
				val pm = getActivatedPanelManager()
				pm?.pasteLink()

				// Both link views are hidden after pasting the link, whichever one was tapped.
				mLinkView?.hide()
				mLink2View?.hide()
			}
		}
		mLinkView?.setOnClickListener(linkListener)
		mLink2View?.setOnClickListener(linkListener)

		val isLock = sharedPreferences.getBoolean("lock", false)
		findViewById<SvgView>(R.id.lock).also {button ->
			button.isActivated = isLock

			val pm = getActivatedPanelManager()
			// With no activated manager, one is created and attached to drawBoard0 first, so the
			// loop below always has at least one manager to apply the stored lock setting to.
			if(pm == null) {
				val p =  newPanelManager()
				boardManager.addPanelManager(p, drawBoard0)
				initPanelManager(p, drawBoard0)
			}
			for(pm in getPanelManagers()) {
				// A locked pad (true in preferences) disables moving and scaling on every manager.
				pm.enableMoveAndScale(!isLock)
			}

			button.setOnClickListener(
				LockClickListener(button, sharedPreferences)
			)
		}

		fullScreenView = findViewById(R.id.fullscreen) as SvgView
		// 用户数据为空，按设定更新全屏状态
		if (mUserData == null) updateFullScreenState()
		// 用户数据不为空，全屏显示
		else showFullScreen(true)
		fullScreenView?.setOnClickListener{
			val pm = this@PadActivity
			val setting = pm.isFullScreen()
			pm.showFullScreen(!setting)
		}

		PanelManager.setOnCopyListener(object: PanelManager.OnCopyListener {
			override fun onCopyListener(hasCopy: Boolean) {
				// Copy events are ignored while loading is null.
				if(loading == null) return

				// Only a true value shows the paste buttons; false leaves them as they are. The
				// second button needs mUserData non-null with isHideToolBar false, since a null
				// comparison is not equal to false.
				if(hasCopy) {
					mPasteView?.also {
						it.show()
						it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity,
							R.anim.scale_show
						))
					}

					if(mUserData?.isHideToolBar == false) {
						mPaste2View?.also {
							it.show()
							it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity,
								R.anim.scale_show
							))
						}
					}
				}

			}
		})

		PanelManager.setOnLinkListener(object : PanelManager.OnLinkListener {
			override fun onLinkEvent(linked: Boolean) {
				// Unlike the copy listener, a false event here hides both link views.
				if(linked) {
					mLinkView?.also {
						it.show()
						it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity,
								R.anim.scale_show
						))
					}

					if(mUserData?.isHideToolBar == false) {
						mLink2View?.also {
							it.show()
							it.startAnimation(AnimationUtils.loadAnimation(this@PadActivity,
									R.anim.scale_show
							))
						}
					}
				}
				else {
					mLinkView?.hide()
					mLink2View?.hide()
				}
			}
		})

		mSaveButton = this@PadActivity.findViewById(R.id.note_save) as View
		mSaveButton?.setOnClickListener {
			val pm = getActivatedPanelManager()
			if (pm != null) {
				this@PadActivity.showLoading(300000)
				Utils.runInNewThread {
					try {
						// saveNote runs off the UI thread; the result toast and dismissal are
						// posted back to the UI thread, and an exception dismisses the loading
						// view without any toast.
						val result = pm.saveNote()
						Utils.runInUIThread {
							if(result) {
								this@PadActivity.showToast(R.string.save_note_successs)
							}
							else {
								this@PadActivity.showToast(R.string.save_note_fail)
							}
							this@PadActivity.dismissLoading()
						}
					}catch (e: Exception) {
						e.printStackTrace()
						Utils.runInUIThread {
							this@PadActivity.dismissLoading()
						}
					}
				}
			}
		}

		mShapeButton = findViewById(R.id.shape) as View
		menuItemList.add(mShapeButton!!)

		mTextButton = findViewById(R.id.text) as View
		menuItemList.add(mTextButton!!)
		mTextButton.setOnClickListener {
			this@PadActivity.setPanelMode(6)
		}


		eraseView = findViewById(R.id.clean_board) as SvgView
		menuItemList.add(eraseView)

		// Creates the picture directory and any missing parents; it has no effect when the
		// directory already exists.
		File(BaseActivity.PICTURE_DIR).mkdirs()
		contentView = findViewById(R.id.content_view) as FrameLayout

		initPenSettingView()
		initShapeView()
		initExportView()
		initPreviewPageToolbar()
		initMoreFunctionWindow()
		initEraseWindow()

		initLeftMenuView()

		changeNoteTile()
		showUpdateContent()

		// Undo and redo start disabled because no edit has happened yet on this screen.
		mUndoView.setEnabled(false)
		mRedoView.setEnabled(false)


		setPanelMode(0)
		insertNote(false)

		PanelUtils.init()

		// The view stub is inflated 500 ms later instead of during initView.
		mRoot.postDelayed(object: Runnable {
			override fun run() {
				this@PadActivity.initViewStub()
			}
		}, 500)

		initPageButtons()

		if(webSearchShow) {
			webSearchUrl?.also {url ->
				webSearch()
				// Posted to the search view's queue, so loading runs after the current setup pass
				// instead of inline.
				webSearch?.post(WebSearchRunnable(url, this@PadActivity))
			}
		}

		// Dragging the split line resizes the two boards; a board left too small is closed on release.
		val splitLine = findViewById<SvgView>(R.id.split_line)
		splitLine.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View?, event: MotionEvent): Boolean {
				// An up event is handled here and again in the else branch below. It clears stop
				// on every manager, and after 100 ms the split line's paths get the same call
				// chain used on press, with 1f instead of 0.8f.
				if(event.isUp()) {
					for(pm in getPanelManagers()) {
						pm.stop = false
					}

					Utils.runInUIThread(100, {
						for(path in splitLine.findAllRichPaths()) {
							path.setPivotToCenter(true)
							i.g.c.e(path).also {
								it.i(1f)
								it.b(100L)
								it.l()
							}
						}
					})
				}
				// Press records the start coordinate and sets stop on all managers for the length
				// of the drag.
				if(event.isDown()) {
					if(isLandscape()) {
						splitLineDown = event.getRawX()
					}
					else {
						splitLineDown = event.getRawY()
					}

					for(pm in getPanelManagers()) {
						pm.stop = true
					}

					for(path in splitLine.findAllRichPaths()) {
						path.setPivotToCenter(true)
						i.g.c.e(path).also {
							it.i(0.8f)
							it.b(100L)
							it.l()
						}
					}
				}
				else {
					val lp = splitLine.layoutParams as RelativeLayout.LayoutParams
					if(isLandscape()) {
						// Example: landscape, down at raw X 400, move to 430: diff is 30,
						// leftMargin goes from 300 to 330, and splitLineDown becomes 430. A
						// release with no movement is forced to diff 1, so the layout params still
						// change.
						var diff = (event.getRawX() - splitLineDown).toInt()
						splitLineDown = event.getRawX()
						if(event.isUp() && diff == 0) diff = 1

						lp.leftMargin += diff
						val minMargin = resources.getDimensionPixelSize(R.dimen.mobile_menu_height)
						// leftMargin is clamped to at least mobile_menu_height + 1, and topMargin
						// below to at least 1, so the line cannot be dragged off the start edge.
						if(lp.leftMargin < minMargin + 1) {
							lp.leftMargin = minMargin + 1
						}
					}
					else {
						var diff = (event.getRawY() - splitLineDown).toInt()
						splitLineDown = event.getRawY()
						if(event.isUp() && diff == 0) diff = 1

						lp.topMargin += diff
						if(lp.topMargin < 1) lp.topMargin = 1
					}

					if(event.isUp()) {
						drawBoard1.setAlpha(1f)
						drawBoard0.setAlpha(1f)

						val iconSize = resources.getDimensionPixelSize(R.dimen.menu_icon_sise)
						val split = iconSize * 2
						val fw = if(isLandscape()) drawBoard0.getWidth() else drawBoard0.getHeight()
						val sw = if(isLandscape()) drawBoard1.getWidth() else drawBoard1.getHeight()
						// On release, a board thinner than two icon sizes is closed; with a 48 px
						// icon the limit is 96 px. The start board is checked first, so at most
						// one board closes per release.
						if(fw < split) {
							closeStartWindow()
						}
						else if(sw < split) {
							closeEndWindow()
						}

						// Delayed by 30 ms so the size checks run after the setLayoutParams call
						// below has been applied.
						Utils.runInUIThread(30, {
							checkBoardPanelManagerSize(drawBoard0)
							checkBoardPanelManagerSize(drawBoard1)
						})
					}
					else {
						val iconSize = resources.getDimensionPixelSize(R.dimen.menu_icon_sise)
						val split = iconSize * 2
						val fw = if(isLandscape()) drawBoard0.getWidth() else drawBoard0.getHeight()
						val sw = if(isLandscape()) drawBoard1.getWidth() else drawBoard1.getHeight()
						// While dragging, a board under the closing limit is faded to 0.3 and
						// restored to 1 as soon as it grows past the limit again.
						if(fw < split) {
							drawBoard0.setAlpha(0.3f)
						}
						else {
							drawBoard0.setAlpha(1f)
						}

						if(sw < split) {
							drawBoard1.setAlpha(0.3f)
						}
						else {
							drawBoard1.setAlpha(1f)
						}
					}
					splitLine.setLayoutParams(lp)
				}

				// Returning true consumes every event, which keeps move and up events coming to
				// this listener after the down.
				return true
			}
		})


		// Dragging a note from the page list onto a board opens it in a split window.
		val boardLayout = findViewById<ViewGroup>(R.id.board_layout)
		getPanelManagers().size
		val activatedBorder = findViewById<View>(R.id.activate_boarder)
		val splitWidth = resources.getDimensionPixelSize(R.dimen.split_window_line_width)

		mWidth = mRoot.width
		mHeight = mRoot.height

		// The callback is created only once and reused if initView runs again.
		if(notePagesItemHelperCallback == null)
			notePagesItemHelperCallback = ItemHelperCallback(boardManager)
		notePagesItemHelperCallback?.setDrawListener(object: ItemHelperCallback.DragListener {
			override fun onDropped(x: Float, y: Float, position: Int) {
				val adapter = notePageAdapater ?: return
				if(pageMenuMode != PageMenuMode.notes && pageMenuMode != PageMenuMode.history) return

				Utils.runInUIThread(20, {
					activatedBorder.setBackgroundResource(R.drawable.rect_border)
				})
				val notePath = dragingNotePath
				if(!PanelManager.isNotePath(notePath)) return
				var result = false

				// Drops over the page preview list are ignored. With one manager the board layout
				// is halved; with two, the split line's margin decides the side, e.g. x 500
				// against leftMargin 600 opens the note in the front board.
				if(x > pagePreviewList.width) {
					var isFront = true
					if(isLandscape()) {
						isFront = x < boardLayout.width / 2
						if(getPanelManagers().size >= 2) {
							val lp = splitLine.layoutParams as RelativeLayout.LayoutParams?
							isFront = (x < lp!!.leftMargin)
						}
					}
					else {
						isFront = y < boardLayout.height / 2
						if(getPanelManagers().size >= 2) {
							val lp = splitLine.layoutParams as RelativeLayout.LayoutParams?
							isFront = (y < lp!!.topMargin)
						}
					}

					result = this@PadActivity.openNoteInSplitWindow(notePath!!, isFront)
					XLog.dbg("result: $result")
				}

				// A failed or skipped open restores the activated border to its normal placement.
				if(!result) {
					setupActivatedBoader()
				}
			}


			override fun onDragging(x: Float, y: Float, position: Int, isStart: Boolean) {
				val adapter = notePageAdapater ?: return
				if(pageMenuMode != PageMenuMode.notes && pageMenuMode != PageMenuMode.history) return
				val path = adapter.getItem(position)
				if(!PanelManager.isNotePath(path)) return
				if(isStart) dragingNotePath = path

				// While the finger is over a board, the border is re-anchored to cover the side
				// that would receive the drop: the front side from 0 to the split position, or the
				// back side starting one split-line width past it.
				if(x > pagePreviewList.width) {
					val lp = activatedBorder.layoutParams as RelativeLayout.LayoutParams
					lp.removeRule(RelativeLayout.ALIGN_RIGHT)
					lp.removeRule(RelativeLayout.ALIGN_LEFT)
					lp.removeRule(RelativeLayout.ALIGN_TOP)
					lp.removeRule(RelativeLayout.ALIGN_BOTTOM)

					var boarderWidth = 0
					if(isLandscape()) {
						boarderWidth = boardLayout.width / 2
						if(getPanelManagers().size == 2) {
							val lp = splitLine.layoutParams as RelativeLayout.LayoutParams?
							if(lp != null) {
								boarderWidth = lp.leftMargin
							}
						}

						if(x < boarderWidth) {
							activatedBorder.show()
							lp.width = boarderWidth
							lp.leftMargin = 0
						}
						else {
							activatedBorder.show()
							lp.leftMargin = resources.getDimensionPixelSize(R.dimen.split_window_line_width) + boarderWidth
							if(getPanelManagers().size == 2) {
								lp.width = drawBoard1.width
							}
							else
								lp.width = boarderWidth
						}
					}
					else {
						boarderWidth = boardLayout.height / 2
						if(getPanelManagers().size == 2) {
							val lp = splitLine.layoutParams as RelativeLayout.LayoutParams?
							if(lp != null) {
								boarderWidth = lp.topMargin
							}
						}

						// In portrait the y value is shifted by the height difference between the
						// board layout and the page list before it is compared with the split
						// position.
						if(y + (boardLayout.height - pagePreviewList.height) < boarderWidth) {
							activatedBorder.show()
							lp.height = boarderWidth
							lp.topMargin = 0
						}
						else {
							activatedBorder.show()
							lp.topMargin = resources.getDimensionPixelSize(R.dimen.split_window_line_width) + boarderWidth
							if(getPanelManagers().size == 2) {
								lp.height = drawBoard1.height
							}
							else
								lp.height = boarderWidth
						}
					}

					activatedBorder.setBackgroundResource(R.drawable.rect_shadow)

					activatedBorder.setLayoutParams(lp)
				}
				else {
					// Moving back over the list restores the plain border and its normal
					// placement.
					activatedBorder.setBackgroundResource(R.drawable.rect_border)
					setupActivatedBoader()
				}
			}
		})

		findViewById<View>(R.id.exchange_board).setOnClickListener {
			val list = getPanelManagers()
			// Swapping boards needs at least two managers; with fewer, the tap does nothing.
			if(list.size <= 1) return@setOnClickListener

			switchBoards()

			setupBoardParams()
		}

		BaseActivity.setOnPanelManagerEvent(object: BaseActivity.OnPanelManagerEvent {
			override fun onActivatedChanged(panelManager: PanelManager) {
				val pm = panelManager
				Utils.runInUIThread {
					// In notes mode the list switches to the folder of the newly activated note;
					// in other modes only the page list is refreshed.
					if(this@PadActivity.pageMenuMode == PageMenuMode.notes) {
						notePageAdapater?.also { adapter ->
							val folderPath = FileUtils.getParentPath(pm.notePath)
							adapter.currentPath = folderPath
							adapter.updateNoteFiles()

							this@PadActivity.setNavPath(FileUtils.getParentPath(pm.notePath))
						}
					}
					else {
						notePageAdapater?.notifyPageChanged()
					}

					updateViewsInfo()

					// With more than one manager, drawBoard0 is anchored to the split line and
					// kept a line-width away from it; otherwise those rules and margins are
					// removed, so the board fills the layout.
					if(getPanelManagers().size > 1) {
						splitLine.show()

						var lp = drawBoard0.layoutParams as RelativeLayout.LayoutParams
						if(isLandscape()) {
							lp.addRule(RelativeLayout.ALIGN_RIGHT, splitLine.id)
							lp.rightMargin = splitWidth
						}
						else {
							lp.addRule(RelativeLayout.ALIGN_BOTTOM, splitLine.id)
							lp.bottomMargin = splitWidth
						}
						drawBoard0.layoutParams = lp

						activatedBorder.setBackgroundResource(R.drawable.rect_border)
					}
					else {
						var lp = drawBoard0.layoutParams as RelativeLayout.LayoutParams
						lp.removeRule(RelativeLayout.ALIGN_RIGHT)
						lp.removeRule(RelativeLayout.ALIGN_BOTTOM)
						lp.rightMargin = 0
						lp.bottomMargin = 0
						drawBoard0.layoutParams = lp
					}

					setupActivatedBoader()

					this@PadActivity.updatePageMenuBar()
				}
			}

			override fun onRemoved(panelManager: PanelManager) {
			}
		})

		// With two or more managers, the current activated manager is set again with the flag
		// true; with a single manager this step is skipped.
		if(getPanelManagers().size > 1) {
			BaseActivity.setActivatedPanelManager(BaseActivity.getActivatedPanelManager(), true)
		}

		// Brings the tool views into line with the activated manager's current work mode.
		getActivatedPanelManager()?.let {
			refreshWorkMode(it, it.workMode)
		}
	}

}
