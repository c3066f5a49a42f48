/*
 * RecyclerView adapter that shows one page-background preview for each BackgroundType and sizes
 * the previews so that all of them fit across the list. Binding works out item width and padding
 * from the attached RecyclerView's measured width, the device orientation and the page
 * orientation, then takes the height from the A4 ratio. Each preview gets the shared bgColor and
 * alpha, and the item at activePosition is marked selected. bgColor, alpha, activePosition and
 * orientation are read only during binding, so items must be rebound before changes to them show.
 */
package com.obtenor.board.colorpicker.adapter

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.board.R
import com.obtenor.board.views.PageBackgroundView
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils

class BackgroundModeAdapter(private val mContext: Context, private val backgroundTypes: Array<BackgroundType>) : RecyclerView.g_2<BackgroundModeAdapter.ViewHolder>() {
    var alpha = 100
    var bgColor: Int = 0
    var onItemClickListener: OnItemClickListener? = null
    var activePosition: Int = 0
    var orientation = NoteInfo.PageOrientation.portrait
    /**
     * Saved on attach so binding can read measuredWidth; before attachment the width falls back to
     * itemCount times the preview width.
     */
    private var recyclerView: RecyclerView? = null

    override fun getItemCount(): Int {
        return backgroundTypes.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    public override fun onBindViewHolder(b: BackgroundModeAdapter.ViewHolder, i: Int) {
        if (i >= itemCount) {
            return
        }
        b.itemView.setOnClickListener(
                View.OnClickListener { v ->
                    if (onItemClickListener != null) {
                        // The position is read when the click happens, not taken from the bound
                        // index, so it stays correct after items move.
                        val pos = b.adapterPosition
                        onItemClickListener!!.onItemClick(v, b, pos)
                    }
                }
        )
        val width = mContext.resources.getDimensionPixelOffset(R.dimen.preview_image_width)
        val height = mContext.resources.getDimensionPixelOffset(R.dimen.preview_image_height)
        val layoutParams = b.noteBackgroundView.layoutParams
        // Fit all preview items and their padding into the list width
        var recycleWidth = if (recyclerView != null) recyclerView!!.measuredWidth else itemCount * width
        val mConfiguration = mContext.resources.configuration
        val ori = mConfiguration.orientation
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            // In device portrait, only 85% of the width is shared among the items.
            recycleWidth = (recycleWidth * 0.85).toInt()
        }
        // Example: width 850, 5 items, preview width 200 gives temp 167, which is below 200, so
        // each item is 167 wide with padding (850-835)/5 = 3.
        var temp = recycleWidth / itemCount - 3
        var tempPadding = Utils.dpiTopixel(mContext, 5)
        if (temp < width) {
            layoutParams.width = temp
            tempPadding = (recycleWidth - temp * itemCount) / itemCount
        } else {
            // Example: width 1200, 4 items, preview 200 by 280, portrait page: temp 300 is more
            // than 280, so width becomes 280 and padding (1200-1120)/6 = 13; coerceAtLeast avoids
            // dividing by zero when there is one item.
            temp = recycleWidth / itemCount
            layoutParams.width = temp
            if (orientation === NoteInfo.PageOrientation.portrait && temp > height) {
                layoutParams.width = height
                tempPadding = (recycleWidth - height * itemCount) / (itemCount * 2 - 2).coerceAtLeast(1)
            }
        }
        // If items and padding would overflow the width, fall back to an even split with 3 px
        // padding.
        if (layoutParams.width * itemCount + tempPadding * itemCount > recycleWidth) {
            layoutParams.width = recycleWidth / itemCount - 3
            tempPadding = 3
        }
        if (orientation === NoteInfo.PageOrientation.portrait) {
            // A portrait page is taller than it is wide, so width is divided by the ratio; a
            // landscape page multiplies it.
            layoutParams.height = (layoutParams.width / NoteInfo.A4_Page.ratio).toInt()
        } else {
            layoutParams.height = (layoutParams.width * NoteInfo.A4_Page.ratio).toInt()
        }
        val bgtype = backgroundTypes[i]
        if (null != bgtype) {
            b.noteBackgroundView.setType(bgtype)
            b.noteBackgroundView.setColor(bgColor)
            b.noteBackgroundView.setBackgroundAlpha(alpha)
            b.noteBackgroundView.setBackgroundColor(bgColor)
            if (i == 0) {
                // The end items are padded only on their inner side, so the row has no outer gap.
                b.itemView.setPadding(0, 0, tempPadding, 0)
            } else if (i == itemCount - 1) {
                b.itemView.setPadding(tempPadding, 0, 0, 0)
            } else {
                b.itemView.setPadding(tempPadding, 0, tempPadding, 0)
            }
            b.noteBackgroundView.setLayoutParams(layoutParams)

            val layout = b.itemView.findViewById<RelativeLayout>(R.id.bg_type_item_layout)
            // The selected state marks the active item; the safe call skips layouts that lack this
            // id.
            layout?.setSelected(activePosition == i)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundModeAdapter.ViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.bg_type_item, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.b0(itemView) {
        /**
         * Looked up once per holder so binding does not search the view tree again.
         */
        var noteBackgroundView: PageBackgroundView

        init {
            noteBackgroundView = itemView.findViewById<PageBackgroundView>(R.id.bg_type_view)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(v: View, vh: RecyclerView.b0, position: Int)
    }
}
