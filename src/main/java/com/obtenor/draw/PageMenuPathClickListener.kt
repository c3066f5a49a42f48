/*
 * On click, moves note navigation one folder up, staying inside the note directory. It starts from
 * the adapter's current path and falls back to the active panel manager's note path. The result is
 * written to both the adapter and the navigation bar. Nothing happens without an active panel
 * manager.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.paint.PanelManager
import java.io.File

internal class PageMenuPathClickListener(private val owner: PagePreviewListFactory) : View.OnClickListener {
	override fun onClick(view: View) {
		// The !! throws if the adapter has not yet been created by PagePreviewListFactory.
		val currentPath = owner.padActivity.notePageAdapater!!.currentPath
		val baseFolderName = File(PanelManager.NOTE_FILE_DIR).absolutePath
		var file = File(currentPath)
		val panelManager = BaseActivity.getActivatedPanelManager()
		if (panelManager != null) {
			// A missing folder or one outside the note directory is replaced by the panel
			// manager's note path.
			if (!file.exists() || !currentPath.startsWith(baseFolderName)) {
				file = File(panelManager.notePath)
			}
			var absolutePath = file.absolutePath
			// Already at the note directory root, so there is no folder above to go to.
			if (absolutePath == baseFolderName) {
				return
			}
			val parent = file.parentFile
			// Example: root/a/b becomes root/a, and root/a becomes root. A missing parent, or one
			// outside root, leaves the path unchanged.
			if (parent != null && parent.exists()) {
				val parentAbsolutePath = parent.absolutePath
				if (parentAbsolutePath.startsWith(baseFolderName)) {
					absolutePath = parentAbsolutePath
				}
			}
			owner.padActivity.notePageAdapater?.currentPath = absolutePath
			owner.padActivity.setNavPath(absolutePath)
		}
	}
}
