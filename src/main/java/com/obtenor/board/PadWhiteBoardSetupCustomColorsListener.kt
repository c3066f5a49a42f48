/*
 * Handles taps on the custom color list. A tap applies the tapped color to the current selection,
 * as the fill color when the draw type is 0 and as the edge and paint color otherwise. It then
 * clears the adapter's active position and resets the picker selection.
 */
package com.obtenor.board

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.board.colorpicker.model.ColorItem
import com.obtenor.paint.utils.inList

import i.j.a.b.b

internal class PadWhiteBoardSetupCustomColorsListener(
    private val customColorItemList: List<ColorItem>,
    private val board: PadWhiteBoard
) : b.c {
    override fun onItemLongClick(
        view: View,
        holder: RecyclerView.b0,
        position: Int
    ): Boolean {
        // Long clicks are reported as handled but do nothing.
        return true
    }

    override fun onItemClick(view: View, holder: RecyclerView.b0, position: Int) {
        // Positions outside the list are ignored before indexing.
        if (!inList(position, customColorItemList))
            return

        val color = customColorItemList[position].color

        if (board.mDrawType == 0) {
            board.panelManager!!.selectedSetFillColor(true, color)
        } else {
            board.selectedEdgeColor = color
            board.panelManager!!.selectedSetPaintColor(true, color)
        }

        // With -1 as the active position, no list entry is marked active; the full refresh redraws
        // every entry.
        board.adapter!!.setActivePosition(-1)
        board.adapter!!.notifyDataSetChanged()
        board.setColorPickerSelect(board.UNVALID_COLOR)
    }
}
