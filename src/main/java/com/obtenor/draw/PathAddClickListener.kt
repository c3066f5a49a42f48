/*
 * Opens a bubble popup for the new-note list, anchored to the right of the clicked view. The
 * bubble uses dialog_background_color, and its content is inflated from new_note_list.
 * PadActivity.initNewNoteList fills the content with the dialog before show is called, so it is
 * ready when it appears.
 */
package com.obtenor.draw

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout

internal class PathAddClickListener(private val owner: PagePreviewListFactory) : View.OnClickListener {
    override fun onClick(view: View) {
        val inflater = LayoutInflater.from(owner.padActivity)

        val bubbleLayout = BubbleLayout(owner.padActivity)
        bubbleLayout.setBubbleColor(
            owner.padActivity.resources.getColor(R.color.dialog_background_color)
        )
        // Inflated with a null parent, so the root layout params from the XML are not applied; the
        // bubble dialog hosts the view instead.
        val content = inflater.inflate(R.layout.new_note_list, null) as ViewGroup
        val dialog = BubbleDialog(owner.padActivity)
        dialog.setBubbleContentView(content)
        dialog.setBubbleLayout(bubbleLayout)
        dialog.setTransParentBackground()
        dialog.setClickedView(view)
        dialog.setPosition(BubbleDialog.Position.RIGHT)
        owner.padActivity.initNewNoteList(dialog, content)
        dialog.show()
    }
}
