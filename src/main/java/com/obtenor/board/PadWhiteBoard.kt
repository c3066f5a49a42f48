/*
 * Maps an integer setting to a panel swipe orientation: 1 gives horizontal, and any other value
 * gives vertical.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager

fun Int.toPanelSwipeOrientation(): PanelManager.SwipeOrientation {
    return when (this) {
        1 -> PanelManager.SwipeOrientation.HORIZONTAL
        else -> PanelManager.SwipeOrientation.VERTICAL
    }
}
