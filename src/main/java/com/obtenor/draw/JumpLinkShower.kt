/*
 * run builds the menu anew on every call: a one-line TextView in a PopupWindow, placed at the tap.
 * Tapping the menu closes the popup and sends a broadcast within this app. The broadcast carries
 * the link as JSON and the side to open it on. Nothing is kept between calls.
 */
package com.obtenor.draw

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.Utils

/**
 * A link to another note was tapped on the board at (x, y): a small menu there offers to open
 * it in the split window, on the other side of this board. The choice goes to the drawing screen
 * as its open-linker broadcast (PadActivity.NOTE_OPEN_LINKER_IN_WINDOW).
 */
class JumpLinkShower(private val x: Float, private val y: Float, private val info: LinkInfo?,
                     private val board: PadWhiteBoard, private val manager: PanelManager) {

    fun run(o: Any?) {
        // Without link data nothing is shown.
        val linkInfo = info ?: return
        // Shows nothing if the board now serves another manager or is not attached to a window,
        // since a PopupWindow needs the board's window token.
        if (board.panelManager != manager || board.windowToken == null) return
        val context = board.context
        val text = TextView(context)
        text.setText(R.string.note_split)
        text.setTextColor(context.resources.getColor(R.color.text_color))
        text.setBackgroundResource(R.drawable.bg_dialog)
        val padding = Utils.dpiTopixel(context, 12)
        text.setPadding(padding, padding, padding, padding)
        // The popup is focusable, so the back key closes it.
        val window = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        window.isOutsideTouchable = true
        // Setting a background, even a transparent one, lets touches outside close the popup.
        window.setBackgroundDrawable(ColorDrawable(0))
        text.setOnClickListener {
            window.dismiss()
            val intent = Intent(PadActivity.NOTE_OPEN_LINKER_IN_WINDOW)
            // setPackage keeps the broadcast inside this app.
            intent.setPackage(context.packageName)
            // the board on the left opens the link on the right, and the other way round
            intent.putExtra(PadActivity.MESSAGE_NOTE_OPEN_LINKER_START, board.id != R.id.drawboard)
            // The link travels as its JSON text through Utils.gsonToString.
            intent.putExtra(PadActivity.MESSAGE_NOTE_OPEN_LINKER_INFO, Utils.gsonToString(linkInfo))
            context.sendBroadcast(intent)
        }
        val location = IntArray(2)
        board.getLocationOnScreen(location)
        // x and y are relative to the board while showAtLocation takes screen coordinates, so the
        // board's screen position is added. A board at (100, 50) and a tap at (30, 40) put the
        // popup at (130, 90).
        window.showAtLocation(board, Gravity.TOP or Gravity.START, location[0] + x.toInt(), location[1] + y.toInt())
    }
}
