/*
 * The board's children are stacked in the order they were added: the PanelView at index 0, then
 * the selection menu, then the text editor once text mode is first used. Listeners read the
 * manager field when they fire, so once destroy clears it, the menu, the colour popup and the text
 * editor no longer reach the manager. The selection menu follows the manager's move and release
 * callbacks. Its edge and fill buttons open one colour popup, built once and reused, and mDrawType
 * tells its clicks which colour to set.
 */
package com.obtenor.draw

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.ColorPickerAdapter
import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.paint.PanelManager
import com.obtenor.paint.PanelView
import com.obtenor.paint.utils.Utils
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter

/**
 * The board a PanelManager draws on (R.id.drawboard / R.id.drawboard2 in activity_main): it hosts
 * the manager's PanelView, the menu over a selection (copy, delete, to front/back, edge and fill
 * colour) and hands links to other notes to JumpLinkShower. BoardManager hands it to
 * PanelManager.setBoard; initPanelManager calls init, then the manager's init with surfaceHolder
 * and the board's size, then initDone.
 */
open class PadWhiteBoard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : RelativeLayout(context, attrs) {

    /** The ends of the page list: a tap adds a page before the first or after the last one. */
    interface AddPageListener {
        fun onAddFirst(manager: PanelManager)
        fun onAddLast(manager: PanelManager)
        /**
         * The long-press forms for the same two ends.
         */
        fun onLongPressedAddFirst(manager: PanelManager)
        fun onLongPressedAddLast(manager: PanelManager)
    }

    /** No colour of the picker is the selection's: none is marked. */
    val UNVALID_COLOR = 1

    /**
     * Set by init or setPanelManager and cleared by destroy; every listener of the board reads it
     * at the moment it fires.
     */
    private var manager: PanelManager? = null
    val panelManager: PanelManager?
        get() = manager

    /**
     * Only swaps the reference; the view, menu and listeners are set up by init.
     */
    fun setPanelManager(panelManager: PanelManager?) {
        manager = panelManager
    }

    var addPageListener: AddPageListener? = null
        /**
         * Changed only through setAddPageListener.
         */
        private set

    fun setAddPageListener(listener: AddPageListener?) {
        addPageListener = listener
    }

    private var panelView: PanelView? = null

    /**
     * Null until init has put a PanelView on the board.
     */
    val surfaceHolder: SurfaceHolder?
        get() = panelView?.holder

    /**
     * Without a manager, reads give VERTICAL and writes are dropped.
     */
    var swipeOrientation: PanelManager.SwipeOrientation
        get() = manager?.swipeOrientation ?: PanelManager.SwipeOrientation.VERTICAL
        /**
         * Renamed because the property's setter would otherwise clash on the JVM with
         * setSwipeOrientation below, which has the same signature.
         */
        @JvmName("changeSwipeOrientation")
        set(value) {
            manager?.setSwipeOrientation(value)
        }

    /**
     * Goes through the property, so it too does nothing without a manager.
     */
    fun setSwipeOrientation(orientation: PanelManager.SwipeOrientation) {
        swipeOrientation = orientation
    }

    /** 0: the colour popup sets the selection's fill, 1: its edge (paint) colour. */
    var mDrawType = 1

    /** The edge colour last given to the selection from the popup. */
    var selectedEdgeColor = UNVALID_COLOR

    /** The material colours of the popup. */
    var adapter: ColorPickerAdapter? = null
        private set

    /**
     * Filled once, when the colour popup is first built; a colour's index here is its position in
     * the material list.
     */
    private val colors = ArrayList<ColorItem>()
    private var selectMenu: ViewGroup? = null
    private var colorsWindow: PopupWindow? = null

    /** Puts the manager's view on the board; the manager is initialised with surfaceHolder next. */
    fun init(panelManager: PanelManager) {
        manager = panelManager
        // Removes the previous view and menu, so a repeated init does not stack them.
        panelView?.let { removeView(it) }
        selectMenu?.let { removeView(it) }
        val view = PanelView(context, panelManager)
        panelView = view
        // Index 0 puts the drawing under the menu and the text editor, which are added later.
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        panelManager.setJumpLinkerListener(PadWhiteBoardJumpListener(this, panelManager))
        initSelectMenu(panelManager)
    }

    /** The manager has its surface and size. */
    fun initDone() {
        manager?.reDraw()
    }

    /** Pages were put in at position (a paste): the board shows the note as it is now. */
    fun insertPages(position: Int) {
        manager?.let {
            // Redraws only for a position inside the current pages: with 3 pages, position 3
            // redraws nothing.
            if (position in 0 until it.pageCount()) it.reDraw()
        }
    }

    /**
     * The manager leaves the board (it is freed next, off the UI thread): the board lets go of it
     * and takes its view down on the UI thread.
     */
    fun destroy() {
        // The listeners are cleared first, so later selection moves or link taps no longer call
        // back into this board.
        manager?.setJumpLinkerListener(null)
        manager?.setOnSelectMoveListener(null)
        manager = null
        // The view is captured now, so the posted removal takes down this manager's view even if
        // an init has put a new one in meanwhile.
        val view = panelView
        post {
            view?.let { removeView(it) }
            // The field is cleared only when no new view has replaced the captured one.
            if (panelView === view) panelView = null
            colorsWindow?.dismiss()
        }
    }

    /**
     * Inflated on the first tap in text mode and then kept, hidden while not in use.
     */
    private var textEditor: View? = null

    /**
     * In text mode (6) a tap opens an editor where it lands and the next tap puts what was typed
     * on the page, as MeetWhiteBoard does on the meeting board. The tap goes on to the board too.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val manager = manager
        // Only the finger going down toggles the editor; moves and lifts pass straight through.
        if (manager != null && ev.actionMasked == MotionEvent.ACTION_DOWN && (manager.mode == 6 || manager.isTextWriting)) {
            val editor = textEditor ?: LayoutInflater.from(context).inflate(R.layout.mobile_edittext_view, this, false)
                .also { textEditor = it; it.visibility = View.GONE; addView(it) }
            val edit = editor.findViewById<EditText>(R.id.edit_text)
            val input = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // A visible editor means this tap ends typing, and the text is committed at the
            // editor's position.
            if (editor.visibility == View.VISIBLE) {
                editor.visibility = View.GONE
                // Empty text puts nothing on the page, but the editor still closes.
                if (edit.text.isNotEmpty()) {
                    manager.insertText(edit.text.toString(), edit.textSize, editor.x, editor.y, false, true)
                    manager.setOperating(false)
                }
                edit.setText("")
                input.hideSoftInputFromWindow(windowToken, 0)
                // Text mode lasts for one text; the manager then goes back to mode 0.
                if (manager.mode == 6) manager.setMode(0, false, true)
                manager.setTextWriting(false)
            } else {
                manager.setTextWriting(true)
                // The editor's top-left corner goes where the finger landed, in board coordinates.
                editor.x = ev.x
                editor.y = ev.y
                edit.setText("")
                // The size is a pixel dimension, so COMPLEX_UNIT_PX keeps it from being scaled a
                // second time.
                edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.more_text_size))
                editor.visibility = View.VISIBLE
                edit.requestFocus()
                input.showSoftInput(edit, 0)
            }
        }
        // The tap always reaches the board as well, whether or not the editor toggled.
        return super.dispatchTouchEvent(ev)
    }

    /** Marks the colour in the popup, or none for UNVALID_COLOR (or a colour not in it). */
    fun setColorPickerSelect(color: Int) {
        // The adapter exists only once the colour popup has been built; before that, nothing is
        // marked.
        val adapter = adapter ?: return
        adapter.activePosition = if (color == UNVALID_COLOR) -1 else colors.indexOfFirst { it.color == color }
        // For UNVALID_COLOR, currentColor keeps its last value; only the mark is removed.
        if (color != UNVALID_COLOR) adapter.currentColor = color
        adapter.notifyDataSetChanged()
    }

    private fun initSelectMenu(panelManager: PanelManager) {
        val inflater = LayoutInflater.from(context)
        // Inflated with the board as parent to get its layout params, then added by hand and kept
        // hidden until a selection is released.
        val menu = inflater.inflate(R.layout.select_menu, this, false) as ViewGroup
        selectMenu = menu
        addView(menu, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        menu.visibility = View.GONE
        // The buttons go through the manager field, so after destroy they do nothing.
        menu.findViewById<View>(R.id.selected_copy)?.setOnClickListener { manager?.selectedCopy(true) }
        menu.findViewById<View>(R.id.selected_delete)?.setOnClickListener { manager?.selectedDelete(true) }
        menu.findViewById<View>(R.id.selected_up)?.setOnClickListener { manager?.selectedUp(true) }
        menu.findViewById<View>(R.id.selected_down)?.setOnClickListener { manager?.selectedDown(true) }
        // The edge button opens the popup in edge mode (1), the fill button in fill mode (0).
        menu.findViewById<View>(R.id.selected_edge)?.setOnClickListener { showColors(it, 1) }
        menu.findViewById<View>(R.id.selected_fille)?.setOnClickListener { showColors(it, 0) }

        panelManager.setOnSelectMoveListener(object : PanelManager.OnSelectMoveListener {
            override fun onSelectMove(rect: Rect?) {
                // Views are changed only on the UI thread, whichever thread reports the move.
                Utils.runInUIThread { placeSelectMenu(rect, false) }
            }

            override fun onSelectRelease(rect: Rect?) {
                Utils.runInUIThread { placeSelectMenu(rect, true) }
            }

            override fun onSelectDown() {}
        })
    }

    /** While the selection moves the menu hides; on release it shows under (or above) it. */
    private fun placeSelectMenu(rect: Rect?, show: Boolean) {
        val menu = selectMenu ?: return
        val manager = manager ?: return
        // Hides the menu while the selection moves, when nothing is selected or when the rectangle
        // is empty. On a release it also closes the colour popup.
        if (!show || !manager.isSelected || rect == null || rect.isEmpty) {
            menu.visibility = View.GONE
            if (show) colorsWindow?.dismiss()
            return
        }
        // The fill and edge buttons show only for selections the manager says can take them.
        menu.findViewById<View>(R.id.selected_fille)?.visibility = if (manager.isSelectedFillable) View.VISIBLE else View.GONE
        menu.findViewById<View>(R.id.selected_edge)?.visibility = if (manager.isSelectedColorable) View.VISIBLE else View.GONE
        val params = menu.layoutParams as LayoutParams
        val x = manager.toScreenPosX(rect.left.toFloat()).toInt()
        // Keeps the menu inside the board's width: a board 1000 wide, a menu 300 wide and x 900
        // give 700. maxOf(0, ...) keeps the range valid when the menu is wider than the board.
        params.leftMargin = x.coerceIn(0, maxOf(0, width - menu.width))
        var y = manager.toScreenPosY(rect.bottom.toFloat()).toInt() + 10
        // When y lands within 2.5 menu heights of the bottom, the menu goes 10 px above the
        // selection instead. With height 800 and a menu 60 tall, the limit is 650, so y 700 moves
        // up.
        if (y > height - menu.height * 2.5f) {
            y = manager.toScreenPosY(rect.top.toFloat()).toInt() - 10 - menu.height
        }
        // A selection near the top cannot push the menu above the board.
        params.topMargin = maxOf(0, y)
        menu.layoutParams = params
        menu.visibility = View.VISIBLE
    }

    /** The material colours, then the user's own colours, in a popup under the button. */
    private fun showColors(anchor: View, drawType: Int) {
        // Set before showing, so the popup's clicks know which colour to change.
        mDrawType = drawType
        // Built on first use and reused after that.
        val window = colorsWindow ?: createColorsWindow()
        // The edge popup marks the last edge colour chosen; the fill popup marks none.
        setColorPickerSelect(if (drawType == 1) selectedEdgeColor else UNVALID_COLOR)
        window.showAsDropDown(anchor, 0, 3, Gravity.TOP or Gravity.START)
    }

    private fun createColorsWindow(): PopupWindow {
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        val materialList = LayoutInflater.from(context).inflate(R.layout.material_colors_menu, content, false) as RecyclerView
        materialList.layoutManager = GridLayoutManager(context, 4)
        // Runs once per board, since colorsWindow is set at the end and later calls reuse it.
        for (color in resources.getIntArray(R.array.material_colors)) {
            colors.add(ColorItem().apply { type = 0; this.color = color })
        }
        val pickerAdapter = ColorPickerAdapter(context, R.layout.material_color_item, colors)
        adapter = pickerAdapter
        pickerAdapter.setOnItemClickListener(object : MultiItemTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
                // Tapping the colour already marked changes nothing.
                if (position == pickerAdapter.activePosition) return
                val color = colors[position].color
                // Fill mode sets the fill colour; edge mode sets the paint colour and remembers it
                // for the next edge popup.
                if (mDrawType == 0) {
                    manager?.selectedSetFillColor(true, color)
                } else {
                    selectedEdgeColor = color
                    manager?.selectedSetPaintColor(true, color)
                }
                pickerAdapter.currentColor = color
                pickerAdapter.activePosition = position
                pickerAdapter.notifyDataSetChanged()
            }

            override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, position: Int): Boolean = false
        })
        materialList.adapter = pickerAdapter
        content.addView(materialList)

        // With no user data or no custom colours, the popup shows only the material list.
        val customColors = NoteBaseActivity.mUserData?.customColors
        if (!customColors.isNullOrEmpty()) {
            val customItems: MutableList<ColorItem> = customColors.map { c -> ColorItem().apply { type = 0; color = c } }.toMutableList()
            val customList = LayoutInflater.from(context).inflate(R.layout.material_colors_menu, content, false) as RecyclerView
            customList.layoutManager = GridLayoutManager(context, 4)
            val customAdapter = ColorPickerAdapter(context, R.layout.material_color_item, customItems)
            // No custom colour is marked when the popup opens.
            customAdapter.activePosition = -1
            customAdapter.setOnItemClickListener(CustomColorClickListener(customItems, this))
            customList.adapter = customAdapter
            content.addView(customList)
        }

        // Focusable, with outside touches allowed and a background set, so a tap beside the popup
        // or the back key closes it.
        val window = PopupWindow(content, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true)
        window.isOutsideTouchable = true
        window.setBackgroundDrawable(ColorDrawable(0))
        colorsWindow = window
        return window
    }
}
