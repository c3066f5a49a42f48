/*
 * Moves the note path one folder up on click, never above the note root directory. It starts from
 * the adapter's current path and falls back to the active panel's note path. The result goes back
 * to both the adapter and the activity. With no activated panel manager it does nothing.
 */
package com.obtenor.board

import android.view.View

import com.obtenor.paint.PanelManager

import java.io.File

class PathNavClickListener(private val previewList: PagePreviewListInit) : View.OnClickListener {

    override fun onClick(view: View?) {
        val path = previewList.padActivity.notePageAdapater!!.currentPath
        val overPath = File(PanelManager.NOTE_FILE_DIR).absolutePath
        var file = File(path)

        val manager = BaseActivity.getActivatedPanelManager()
        if (manager != null) {
            // Fall back to the current note when the shown path is gone or outside the note directory
            if (!file.exists() || !path.startsWith(overPath)) {
                file = File(manager.notePath)
            }
            var navPath = file.absolutePath
            // Already at the note root, so there is nothing to go up to and nothing changes.
            if (navPath == overPath) return
            var parent = file.parentFile
            if (parent != null && parent.exists()) {
                val parentPath = parent.absolutePath
                // Example: with root R and file R/a/b, navPath becomes R/a; from R/a it becomes R.
                // A parent that does not start with R leaves navPath as the file's own path.
                if (parentPath.startsWith(overPath)) {
                    navPath = parentPath
                }
            }
            previewList.padActivity.notePageAdapater?.apply {
                this.currentPath = navPath
            }
            previewList.padActivity.setNavPath(navPath)
        }
    }

}
