/*
 * Applies a tapped custom swatch to the board's selection: fill colour when mDrawType is 0,
 * otherwise edge colour. It then clears the adapter's active entry and the colour-picker
 * selection.
 */
package com.obtenor.draw

import android.view.View
import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.colorpicker.model.ColorItem
import com.obtenor.paint.utils.inList

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter

class CustomColorClickListener(private val customColorItemList: MutableList<ColorItem>?,
                               private val board: PadWhiteBoard) : MultiItemTypeAdapter.OnItemClickListener {

    override fun onItemClick(view: View, holder: RecyclerView.ViewHolder, position: Int) {
        // Returns early when inList rejects the position; a null list throws here.
        if (!inList(position, customColorItemList!!)) return

        val color = customColorItemList[position].color

        if (board.mDrawType == 0) {
            board.panelManager!!.selectedSetFillColor(true, color)
        } else {
            // Edge mode also stores the colour on the board before applying it to the selection.
            board.selectedEdgeColor = color
            board.panelManager!!.selectedSetPaintColor(true, color)
        }
        // -1 leaves no adapter entry active after a custom pick.
        board.adapter!!.setActivePosition(-1)
        board.adapter!!.notifyDataSetChanged()
        board.setColorPickerSelect(board.UNVALID_COLOR)
    }

    override fun onItemLongClick(view: View, holder: RecyclerView.ViewHolder, position: Int): Boolean {
        // Long presses are consumed without action.
        return true
    }

}
