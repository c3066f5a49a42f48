/*
 * Finishes the slide animation that PreviewToolbarClickListener starts on the page-preview panel.
 * After a slide out the panel is hidden. After a slide in, a bubble hint about long-press dragging
 * is shown on the first two openings, and in the list modes the preview list scrolls to the
 * current page.
 */
package com.obtenor.draw

import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.xujiaji.happybubble.BubbleDialog

class PreviewToolbarAnimationListener internal constructor(private val clickListener: PreviewToolbarClickListener) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        val activity = clickListener.activity
        val adapter = activity.pagePreviewList.adapter
        // Nothing happens while the preview list has no adapter.
        if (adapter != null) {
            // isOut was set by the click listener before the animation started, so it tells which
            // direction has just ended.
            if (activity.isOut) {
                activity.notePageLayout.visibility = View.GONE
            } else {
                val sp = activity.sharedPreferences
                val count = sp.getInt("guide_drag_page_list", 0)
                // The stored counter limits the hint to two showings: counts 0 and 1 show the hint
                // and store 1 and 2, and a count of 2 stops it.
                if (count < 2) {
                    val textView = TextView(activity)
                    textView.setTextColor(-0x1000000)
                    textView.setText(R.string.long_pressed_for_drag_page_list)
                    val dialog = BubbleDialog(activity)
                    dialog.setBubbleContentView(textView)
                    dialog.setClickedView(activity.notePageLayout)
                    dialog.setPosition(BubbleDialog.Position.RIGHT)
                    dialog.show()
                    val editor = sp.edit()
                    editor.putInt("guide_drag_page_list", count + 1)
                    // commit writes the preference synchronously before the method goes on.
                    editor.commit()
                }
                val mode = activity.pageMenuMode
                when (mode) {
                    // Only the page-list and page-extend modes scroll, putting pageIndex at the
                    // top of the list with zero offset; every other mode leaves the list where it
                    // is.
                    PadActivity.PageMenuMode.pageList, PadActivity.PageMenuMode.pageExtend -> {
                        (activity.pagePreviewList.layoutManager as LinearLayoutManager?)!!.scrollToPositionWithOffset(activity.pageIndex,0)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onAnimationRepeat(animation: Animation) {}

}
