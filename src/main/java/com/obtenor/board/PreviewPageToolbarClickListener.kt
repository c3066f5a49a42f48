/*
 * Each click flips the page button's activated state and slides the page preview panel in from, or
 * out to, the left over 150 ms, noting the direction in activity.isOut. The end listener then
 * hides the panel after a slide-out, or after a slide-in may show a drag hint and scroll the
 * preview list to the current page.
 */
package com.obtenor.board

import android.graphics.Color
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.xujiaji.happybubble.BubbleDialog

internal class PreviewPageToolbarClickListener(private val activity: PadActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.mPageButton!!.isActivated = !activity.mPageButton!!.isActivated
        // Width is 0 when the layout has not been laid out yet; then a dimension is used: preview
        // height on a vertical screen, preview width otherwise.
        var width = activity.notePageLayout.width
        if (width == 0) {
            width = if (activity.isVerticalScreen) {
                activity.resources.getDimension(R.dimen.preview_image_height).toInt()
            } else {
                activity.resources.getDimension(R.dimen.preview_image_width).toInt()
            }
        }
        var animDraw: TranslateAnimation? = null
        // The flag was just flipped, so true means opening: the panel is made visible before
        // sliding from -width to 0, for example from -300 to 0.
        if (activity.mPageButton!!.isActivated) {
            activity.notePageLayout.visibility = View.VISIBLE
            animDraw = TranslateAnimation(-width.toFloat(), 0f, 0f, 0f)
            activity.isOut = false
            animDraw!!.interpolator = DecelerateInterpolator()
        } else {
            // Closing slides from 0 to -width while the panel is still visible; GONE is set only
            // when the animation ends.
            animDraw = TranslateAnimation(0f, -width.toFloat(), 0f, 0f)
            activity.isOut = true
            animDraw!!.interpolator = AccelerateInterpolator()
        }

        animDraw!!.setDuration(150)
        animDraw.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // All end work needs the preview list to have an adapter; without one nothing
                // changes, even after a slide-out.
                if (activity.pagePreviewList.adapter != null) {
                    if (activity.isOut) {
                        activity.notePageLayout.visibility = View.GONE
                    } else {
                        // 前两次展开页面预览时，显示可长按拖动的提示
                        val sp = activity.sharedPreferences
                        // The counter starts at 0 and rises once per shown hint: values 0 and 1
                        // show it, and 2 and above skip it.
                        val count = sp.getInt("guide_drag_page_list", 0)
                        if (count < 2) {
                            val pageTipsView = TextView(activity)
                            pageTipsView.setTextColor(Color.BLACK)
                            pageTipsView.setText(R.string.long_pressed_for_drag_page_list)
                            BubbleDialog(activity)
                                    .setBubbleContentView(pageTipsView)
                                    .setClickedView(activity.notePageLayout)
                                    .setPosition(BubbleDialog.e_2.RIGHT)
                                    .show()
                            val ed = sp.edit()
                            ed.putInt("guide_drag_page_list", count + 1)
                            ed.commit()
                        }
                        // The cast requires a LinearLayoutManager; the current page is scrolled to
                        // the start edge with offset 0.
                        when (activity.pageMenuMode) {
                            PadActivity.PageMenuMode.pageList, PadActivity.PageMenuMode.pageExtend -> {
                                (activity.pagePreviewList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(activity.pageIndex, 0)
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        })
        activity.notePageLayout.startAnimation(animDraw)

    }
}
