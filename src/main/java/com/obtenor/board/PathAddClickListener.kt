/*
 * Shows a bubble dialog on click, anchored to the clicked view and opening to its right, with the
 * new-note-list layout inside. The activity fills that layout and wires it to the dialog before
 * the dialog is shown.
 */
package com.obtenor.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout

class PathAddClickListener(private val previewList: PagePreviewListInit) : View.OnClickListener {

    override fun onClick(view: View?) {
        val inflater = LayoutInflater.from(previewList.padActivity)
        val bubbleLayout = BubbleLayout(previewList.padActivity)
        bubbleLayout.setBubbleColor(previewList.padActivity.resources
                .getColor(R.color.dialog_background_color))
        // Inflated with no parent; the bubble dialog becomes its container through
        // setBubbleContentView.
        val notelistView = inflater.inflate(R.layout.new_note_list, null)
        val dlg = BubbleDialog(previewList.padActivity)
                .setBubbleContentView(notelistView as ViewGroup)
                .setBubbleLayout(bubbleLayout)
                .setTransParentBackground()
                .setClickedView(view)
                .setPosition(BubbleDialog.e_2.RIGHT)
        // Runs before show, so the list content and handlers are in place when the dialog appears.
        previewList.padActivity.initNewNoteList(dlg, notelistView)
        dlg.show()
    }
}
