/*
 * Runs once after the board's first layout to place the split line between panels, set up panel
 * managers and post the rest of startup. It unregisters itself before doing anything, so later
 * layout passes do not repeat this work. With one panel the split line is pushed past the board's
 * right edge and the activation border is hidden. With more panels the line sits at the middle:
 * across the width in landscape, across the height in portrait. It then makes sure a first panel
 * manager exists, initializes one or two managers, and posts BoardInitTask.
 */
package com.obtenor.draw

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.obtenor.paint.utils.hide

class BoardLayoutListener(val activity:PadActivity, val board: PadWhiteBoard): ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        board.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val boardLayout: ViewGroup = activity.findViewById(R.id.board_layout);

        // panelCount is taken before any manager is created below, so a fresh start with no
        // managers takes the single-panel branches.
        val panelCount: Int = BaseActivity.getPanelManagers().size;

        val boarder: View = activity.findViewById(R.id.activate_boarder)

        val splitLine: View = activity.findViewById(R.id.split_line);
        val splitLineWidth: Int = activity.resources.getDimensionPixelSize(R.dimen.split_window_line_width)
        if(activity.isLandscape()){
            if (panelCount <= 1) {
                val params: RelativeLayout.LayoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams

                // Example: a 1000px-wide board and a 4px line give a margin of 1004, which puts
                // the line outside the board.
                params.leftMargin = boardLayout.width + splitLineWidth
                splitLine.layoutParams = params

                boarder.hide();
            } else {
                val params: RelativeLayout.LayoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams

                // Landscape splits side by side, so a 1000px-wide board puts the line at 500.
                params.leftMargin = boardLayout.width / 2
                splitLine.layoutParams = params

                activity.setupBoardParams();
            }
        }else{

            if (panelCount <= 1) {
                val params: RelativeLayout.LayoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams

                params.leftMargin = boardLayout.width + splitLineWidth
                splitLine.layoutParams = params

                boarder.hide();
            } else {
                val params: RelativeLayout.LayoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams

                // Portrait splits top and bottom, so the line is moved down by half the board's
                // height instead.
                params.topMargin = boardLayout.height / 2
                splitLine.layoutParams = params

                activity.setupBoardParams();
            }
        }


        activity.delayInit();

        val managers = BaseActivity.getPanelManagers();

        var pm = managers.getOrNull(0);
        // With no existing manager, a new one is created and registered against this board.
        if(pm == null){
            pm = activity.newPanelManager();
            BaseActivity.boardManager.addPanelManager(pm, board);
        }
        initPanelManager(activity, pm, board);
        // This uses the count read earlier, and the second manager is bound to drawBoard1.
        if(panelCount == 2){
            val pm2 = BaseActivity.getPanelManagers()[1];
            initPanelManager(activity, pm2, activity.drawBoard1);
        }

        // BoardInitTask runs 300 ms after this callback, on the board's message queue.
        board.postDelayed(BoardInitTask(this), 300);
    }
}
