/*
 * Gives a view an oval outline inset by one sixth of its size on every side.
 */
package com.obtenor.draw.file.activity

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CircleOutlineProvider : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        val offsetX = view.width / 6
        val offsetY = view.height / 6
        // For a 60x60 view the offset is 10, so the oval spans 10 to 50 on each axis.
        outline.setOval(offsetX, offsetY, offsetX * 5, offsetY * 5)
    }
}
