/*
 * Handles the catalog button of the page preview panel: it switches the page menu into catalog
 * mode, narrows the page list if it spans the full width, and rebuilds a tree of the active note's
 * catalog inside the activity's catalog container. The tree view and the container are looked up
 * once and cached on the activity. The container's children are cleared and refilled on every
 * click.
 */
package com.obtenor.board

import android.view.View
import android.view.ViewGroup
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView

internal class CatalogButtonClickListener(private val controller: PagePreviewController) :
    View.OnClickListener {

    override fun onClick(view: View) {
        controller.activity.pageMenuMode = PadActivity.PageMenuMode.catalog
        // -1 is MATCH_PARENT, so the list is shrunk only while it currently takes the whole width.
        if (controller.activity.pageListViewLayout!!.layoutParams.width == -1) {
            shrinkPageListView(controller.activity)
        }
        // Created only on the first click and kept on the activity, so later clicks reuse the same
        // tree view.
        if (controller.activity.noteCatalogTree == null) {
            val root = TreeNode.j()
            controller.activity.noteCatalogTree =
                AndroidTreeView(controller.activity.applicationContext, root)
        }
        val treeView = controller.activity.noteCatalogTree!!
        if (controller.activity.noteCatalogView == null) {
            controller.activity.noteCatalogView = controller.activity.findViewById(R.id.catagory) as ViewGroup?
        }
        val catalogView = controller.activity.noteCatalogView
        // This runs before the null checks below, so with no active manager, note or catalog the
        // container stays empty.
        catalogView?.removeAllViews()
        controller.activity.updatePageMenuBar()
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (activatedPanelManager != null) {
            val note = activatedPanelManager.note
            if (note != null) {
                val catalog = note.d
                if (catalog != null) {
                    val parent = TreeNode.j()
                    treeView.p(parent)
                    // A catalog with no kids still gets the result of k() added to the container,
                    // but it skips parsing and the node click setup below.
                    if (catalog.kids.isEmpty()) {
                        val noteCatalogView = controller.activity.noteCatalogView
                        noteCatalogView?.addView(treeView.k())
                        return
                    }
                    // The fresh parent node is passed in so the catalog entries are placed under
                    // it rather than under an older node.
                    paraseCatalog(controller.activity, catalog, treeView, parent)
                    val catalogViewGroup = controller.activity.noteCatalogView
                    catalogViewGroup?.addView(treeView.k())
                    if (controller.activity.noteCatalogView != null) {
                        treeView.n(true)
                        treeView.q(false)
                        // Node clicks go to CatalogNodeClickListener, which opens the page of the
                        // clicked entry.
                        treeView.o(CatalogNodeClickListener)
                    }
                }
            }
        }
    }
}
