/*
 * Opens a path tapped in the page list. A note path is restored into the activated manager, and
 * any other path becomes the navigation path.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelManager

import io.reactivex.functions.Consumer

internal class RestoreNoteOrNavConsumer(private val listener: PreviewItemClickListener, private val path: String) : Consumer<Any> {
    override fun accept(o: Any?) {
        if (PanelManager.isNotePath(path)) listener.outer.activity.restoreNote(BaseActivity.getActivatedPanelManager(), path)
        else listener.outer.activity.setNavPath(path)
    }
}
