/*
 * Maps an integer mode to a swipe orientation: 1 is horizontal, any other value vertical.
 */
@file:JvmName("PadWhiteBoardKt")

package com.obtenor.draw

import com.obtenor.paint.PanelManager

fun toPanelSwipeOrientation(mode: Int): PanelManager.SwipeOrientation {
    return if (mode == 1) {
        PanelManager.SwipeOrientation.HORIZONTAL
    } else {
        PanelManager.SwipeOrientation.VERTICAL
    }
}
