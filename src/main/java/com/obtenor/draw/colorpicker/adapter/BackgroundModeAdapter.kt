/*
 * Fills a RecyclerView with one PageBackgroundView preview per BackgroundType and sizes each so
 * the whole row fits across the list's width. Each bind computes a width and padding from the
 * measured RecyclerView, the screen orientation and the preview dimensions, then derives the
 * height from the A4 ratio and the page orientation. The public fields activePosition, alpha,
 * orientation and bgColor are read only while binding, so a change shows after the items are
 * rebound. Clicks go to onItemClickListener with the holder's current position.
 */
package com.obtenor.draw.colorpicker.adapter

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.R
import com.obtenor.draw.views.PageBackgroundView
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils

class BackgroundModeAdapter constructor(private val mContext: Context, private val backgroundTypes: Array<out BackgroundType?>) : RecyclerView.Adapter<BackgroundModeAdapter.ViewHolder>() {
    /**
     * This is set when the adapter is attached. Until then, the width is estimated from the
     * preview image width.
     */
    private var recyclerView: RecyclerView? = null

    var activePosition: Int = 0
    var alpha: Int = 100
    var orientation : NoteInfo.PageOrientation = NoteInfo.PageOrientation.portrait
    var bgColor: Int = 0
    var onItemClickListener: BackgroundModeAdapter.OnItemClickListener? = null

    override fun getItemCount(): Int {
        return backgroundTypes.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {

        if (i >= itemCount) {
            return
        }

        holder.itemView.setOnClickListener {
            if (onItemClickListener != null) {
                // The position is read at click time, so it reflects moves since binding and can
                // be RecyclerView.NO_POSITION.
                val pos = holder.adapterPosition
                onItemClickListener!!.onItemClick(it, holder, pos)
            }
        }

        val defImgWidth = mContext.resources.getDimensionPixelOffset(R.dimen.preview_image_width)
        val defImgHeight = mContext.resources.getDimensionPixelOffset(R.dimen.preview_image_height)


        // This same params object is changed below and assigned back only when the type is
        // non-null.
        val params = holder.noteBackgroundView.layoutParams

        var layoutWidth = 0
        if (recyclerView != null) {
            layoutWidth = recyclerView!!.measuredWidth
        } else {
            layoutWidth = itemCount * defImgWidth
        }

        // This local reads the screen orientation and shadows the orientation field, which holds
        // the page orientation.
        val orientation = mContext.resources.configuration.orientation

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // On a portrait screen the row uses 85% of the width.
            layoutWidth = (layoutWidth * 0.85).toInt()
        }

        val itemWidth1 = layoutWidth / itemCount

        var padding = Utils.dpiTopixel(mContext, 5)

        // For example, with layoutWidth 850 and 5 items, itemWidth1 is 170. If defImgWidth is 200,
        // the width becomes 167 and padding is (850 - 835) / 5 = 3.
        if (itemWidth1 - 3 < defImgWidth) {
            params.width = itemWidth1 - 3
            padding = (layoutWidth - params.width * itemCount) / itemCount
        } else {
            val itemWidth2 = layoutWidth / itemCount
            params.width = itemWidth2
            // 竖向页面的宽度不超过预览图高度
            if (this.orientation == NoteInfo.PageOrientation.portrait && itemWidth2 > defImgHeight) {
                params.width = defImgHeight
                // End items carry padding on one side only, so n items have 2n - 2 padding slots.
                // With 1000 px, 4 items and defImgHeight 200, the padding is 200 / 6 = 33. The
                // floor of 1 avoids dividing by zero when there is a single item.
                padding = (layoutWidth - defImgHeight * itemCount) / (itemCount * 2 - 2).coerceAtLeast(1)
            }
        }

        // If the total still overflows, the layout falls back to equal widths less 3 px, with 3 px
        // padding.
        if (params.width * itemCount + padding * itemCount > layoutWidth) {
            params.width = layoutWidth / itemCount - 3
            padding = 3
        }

        if (this.orientation == NoteInfo.PageOrientation.portrait) {
            // A portrait page divides the width by the A4 ratio and a landscape page multiplies by
            // it.
            params.height = (params.width / NoteInfo.A4_Page.ratio).toInt()
        } else {
            params.height = (params.width * NoteInfo.A4_Page.ratio).toInt()
        }

        val type = backgroundTypes[i]

        if (type != null) {
            holder.noteBackgroundView.setType(type)

            holder.noteBackgroundView.setColor(bgColor)
            holder.noteBackgroundView.setBackgroundAlpha(alpha)

            holder.noteBackgroundView.setBackgroundColor(bgColor)

            // The first item is padded only on its right and the last only on its left.
            if (i == 0) {
                holder.itemView.setPadding(0, 0, padding, 0)
            } else if (i == itemCount - 1) {
                holder.itemView.setPadding(padding, 0, 0, 0)
            } else {
                holder.itemView.setPadding(padding, 0, padding, 0)
            }


            holder.noteBackgroundView.layoutParams = params

            val layout = holder.itemView.findViewById<RelativeLayout>(R.id.bg_type_item_layout)

            if (layout != null) {
                // Only the item at activePosition is marked selected.
                layout.isSelected = this.activePosition == i
            }
        }


    }

    /**
     * The view type is ignored, so every item uses the same layout.
     */
    override fun onCreateViewHolder( parent: ViewGroup,  i: Int) = ViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.bg_type_item, parent, false)
    )

    inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var noteBackgroundView: PageBackgroundView = itemView.findViewById(R.id.bg_type_view) as PageBackgroundView
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int)
    }


}
