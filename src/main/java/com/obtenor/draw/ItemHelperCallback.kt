/*
 * Handles drag-to-reorder in a note list and forwards each drag position to a listener.
 * onSelectedChanged starts and ends a drag, scaling the item and reporting start or drop.
 * onChildDraw records the item's position on every frame. onMove reorders pages through the panel
 * manager or files through NoteFileUtils, with a 200 ms lockout between moves. clearView scales
 * the item back and, after any move, schedules a PostMoveRefresher.
 */
package com.obtenor.draw

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Canvas
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import androidx.recyclerview.widget.ItemTouchHelper
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.NoteFileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class ItemHelperCallback(val boardManager: BoardManager) : ItemTouchHelper.Callback() {
    val manager: PanelManager
    var view: RecyclerView? = null
    var adapter: NotePageAdapater? = null
    private var drawListener: DragListener? = null
    private var selectedPosition = -1
    private var dragX = 0f
    private var dragY = 0f
    /**
     * Set by onMove when a reorder succeeds during the current drag, so clearView knows the list
     * needs a refresh.
     */
    private var hasMoved = false
    /**
     * True for 200 ms after each successful move, and onMove refuses moves while it is set.
     */
    private var movingInterval = false

    private var swipe = false
    private var inited = false
    private var textView: TextView? = null
    private var deleteConfirm = false
    private var deleteButtonWidth = -1
    private fun resetDeleteButton() {
        textView?.setText(R.string.delete)
        deleteConfirm = false
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        textView?.visibility = View.GONE
        resetDeleteButton()
        if (!swipe) {
            // Only animates back when a drag left the item scaled, running from the 1.1 set in
            // onSelectedChanged down to 1.
            if (!Utils.isFloatEqual(viewHolder.itemView.scaleX, 1f)) {
                val scaleDownX =
                    ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.1f, 1f)
                val scaleDownY =
                    ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.1f, 1f)
                val scaleDown = AnimatorSet()
                scaleDown.duration = 200
                scaleDown.play(scaleDownX).with(scaleDownY)
                scaleDown.start()
            }
        }

        // The refresh is delayed by 200 ms, the same length as the scale-back animation, and
        // either reloads files or redraws all rows depending on the item type.
        if (hasMoved) {
            val vh = (viewHolder as NotePageAdapater.ViewHolder)
            Utils.runInUIThread(200, PostMoveRefresher(vh, this))
        }
        super.clearView(recyclerView, viewHolder)
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val dragFlags = 15
        // Items for which isLongPressDragEnabled is false get no drag flags and no swipe flags, so
        // they cannot be moved.
        return makeMovementFlags(if (isLongPressDragEnabled(viewHolder)) dragFlags else 0, 0)
    }

    fun isLongPressDragEnabled(viewHolder: RecyclerView.ViewHolder?): Boolean {
        if (viewHolder as NotePageAdapater.ViewHolder? == null || viewHolder.type != 3) {
            return true
        }
        return false
    }

    fun isItemViewSwipeEnabled(viewHolder: RecyclerView.ViewHolder?): Boolean {
        return false
    }

    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // Records the item's current position on every frame so that onSelectedChanged can report
        // the last one when the item is dropped.
        dragX = viewHolder.itemView.x
        dragY = viewHolder.itemView.y
        if (actionState != 0) {
            if (selectedPosition >= 0) {
                if (drawListener != null) {
                    drawListener!!.onDragging(dragX, dragY, selectedPosition, false)
                }
            }
        }
        super.onChildDraw(
            canvas,
            recyclerView,
            viewHolder,
            dX,
            dY,
            actionState,
            isCurrentlyActive
        )
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val fromPosition = viewHolder.adapterPosition
        val toPosition = target.adapterPosition
        // While the lockout is set the move is refused, so a fast drag across many rows advances
        // at most one step per 200 ms.
        if (movingInterval) {
            return false
        }
        // Type 1 items are reordered in the panel manager and renumbered, while type 2 items are
        // moved with NoteFileUtils and then in the adapter.
        if ((viewHolder as NotePageAdapater.ViewHolder).type == 1) {
            if (manager.movePageIndex(fromPosition, toPosition)) {
                recyclerView.adapter?.apply {
                    notifyItemMoved(fromPosition, toPosition)
                    updatePageNumber(recyclerView)
                }
                hasMoved = true
                //此处防抖
                movingInterval = true
                Utils.runInUIThread(200) { movingInterval = false }
            }
        } else if ((viewHolder as NotePageAdapater.ViewHolder).type == 2) {
            if (NoteFileUtils.moveItemInNode(viewHolder.path, toPosition)) {
                val adapter = recyclerView.adapter as NotePageAdapater?
                adapter?.moveFiles(fromPosition, toPosition)
                hasMoved = true
                movingInterval = true
                Utils.runInUIThread(200) { movingInterval = false }
            }
        }
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}


    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        XLog.dbg("onSelected: $actionState , ${viewHolder?.adapterPosition}")
        if (viewHolder != null) {
            selectedPosition = viewHolder.adapterPosition
        }
        swipe = actionState == 1
        // drag started
        if (actionState == 2) {
            // Reports the drag start with hasChanged true, using the position from the last
            // onChildDraw frame, and clears hasMoved for this new drag.
            if (drawListener != null) {
                drawListener!!.onDragging(dragX, dragY, selectedPosition, true)
            }
            hasMoved = false
            viewHolder?.let {
                val scaleDownX = ObjectAnimator.ofFloat(it.itemView, "scaleX", 1f, 1.1f)
                val scaleDownY = ObjectAnimator.ofFloat(it.itemView, "scaleY", 1f, 1.1f)
                val scaleDown = AnimatorSet()
                scaleDown.duration = 200
                scaleDown.interpolator = DecelerateInterpolator()
                scaleDown.play(scaleDownX).with(scaleDownY)
                scaleDown.start()
            }
        } else if (actionState == 0) {
            // item released
            if (drawListener != null) {
                // The drop uses the last position recorded by onChildDraw, and selectedPosition is
                // then reset so later frames are not reported.
                drawListener!!.onDropped(dragX, dragY, selectedPosition)
            }
            selectedPosition = -1
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    fun setDrawListener(listener: DragListener) {
        drawListener = listener
    }

    /**
     * Receives the dragged item view's x and y: onDragging on start with hasChanged true and on
     * each later frame with false, then onDropped once on release.
     */
    interface DragListener {
        fun onDragging(x: Float, y: Float, selected: Int, hasChanged: Boolean)
        fun onDropped(x: Float, y: Float, selected: Int)
    }

    fun updatePageNumber(recyclerView: RecyclerView){
        recyclerView.adapter?.let {
            // Walks every adapter position, but only holders that are currently bound are found,
            // so off-screen rows are skipped; position 0 shows "1".
            for(i in 0 until it.itemCount){
                (recyclerView.findViewHolderForAdapterPosition(i) as NotePageAdapater.ViewHolder?)?.let { holder->
                    if(holder.type==1){
                        holder.name?.setText("${i+1}")
                    }
                }
            }
        }
    }

    /**
     * Captures the active panel manager once, so construction throws if none is active, and later
     * changes of the active panel are not seen here.
     */
    init {
        manager = boardManager.activatedPanelManager!!
    }
}
