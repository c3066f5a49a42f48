package com.obtenor.board.file.activity

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Oval inset by a sixth of the view's size on every side.
internal class CircleOutlineProvider
    : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val offsetX: Int = view.width / 6
        val offsetY: Int = view.height / 6
        // Right and bottom sit five sixths in. For example, a 120x60 view gives 20,10 to 100,50.
        outline.setOval(offsetX, offsetY, offsetX * 5, offsetY * 5)
    }

}
