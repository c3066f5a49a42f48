/*
 * Lays out the split-screen board once the board view has been measured, then starts the note
 * panels. The split line is placed from the measured board layout size: pushed just past the right
 * edge when there is at most one panel, or set at the middle (horizontal in landscape, vertical in
 * portrait) when there are more. The first panel manager is then created if needed and
 * initialised, and a second one when there are exactly two. Finally it schedules
 * BoardPermissionTask, which carries on startup.
 */
package com.obtenor.board

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import com.obtenor.paint.utils.hide

class BoardLayoutListener(val activity : PadActivity, val board : PadWhiteBoard) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removed first so the work below runs only on the first layout pass, not on every later
        // relayout.
        board.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val boardLayout = activity.findViewById<ViewGroup>(R.id.board_layout)
        // Captured before a manager may be added further down, so with no panels at start this
        // stays 0 and the two-panel branch is skipped.
        val panelSize = BaseActivity.getPanelManagers().size
        val activeBoader = activity.findViewById<View>(R.id.activate_boarder)
        val splitLine = activity.findViewById<View>(R.id.split_line)
        val splitLineWidth = activity.resources.getDimensionPixelSize(R.dimen.split_window_line_width)

        if (activity.isLandscape) {
            if (panelSize <= 1) {
                //设置直线的坐标
                val params = splitLine.layoutParams as RelativeLayout.LayoutParams
                // With one panel the line goes past the board's right edge: width 1600 and line
                // width 4 give leftMargin 1604.
                params.leftMargin = boardLayout.width  + splitLineWidth;
                splitLine.layoutParams = params
                hide(activeBoader)
            } else {
                //设置直线的坐标
                val params = splitLine.layoutParams as RelativeLayout.LayoutParams
                // With two panels in landscape the line sits in the middle: width 1600 gives
                // leftMargin 800.
                params.leftMargin = boardLayout.width  / 2;
                splitLine.layoutParams = params
                setupBoardParams(activity)
            }
        } else {
            if (panelSize <= 1) {
                //设置直线的坐标
                val params = splitLine.layoutParams as RelativeLayout.LayoutParams
                params.leftMargin = boardLayout.width  + splitLineWidth;
                splitLine.layoutParams = params
                hide(activeBoader)
            } else {
                //设置直线的坐标
                val params = splitLine.layoutParams as RelativeLayout.LayoutParams
                // In portrait the split is top and bottom, so the top margin is set instead:
                // height 2000 gives topMargin 1000.
                params.topMargin =  boardLayout.height  / 2;
                splitLine.layoutParams = params
                setupBoardParams(activity)
            }
        }

        activity.delayInit()
        // Reuses the first registered panel manager; only when none exists is a new one made and
        // tied to this board.
        var pm =  BaseActivity.getPanelManagers().getOrNull(0)
        if (pm == null) {
            pm = newPanelManager(activity)
            BaseActivity.boardManager.addPanelManager(pm, board)
        }
        initPanelManager(activity, pm, board)

        if (panelSize == 2) {
            //第二个panel
            initPanelManager(activity, BaseActivity.getPanelManagers().get(1), activity.drawBoard1)
        }

        // Waits 300 ms after layout before building the rest of the view and checking file
        // permission.
        board.postDelayed(BoardPermissionTask(this), 300)
    }
}
