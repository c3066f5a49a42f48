/*
 * Handles the tap that puts the page side panel into catalog mode. It shrinks an enlarged page
 * list and creates one tree view, which later taps reuse. It then rebuilds the tree's nodes from
 * the active note's catalog and places the tree in the catalog container.
 */
package com.obtenor.draw

import android.view.View
import android.view.ViewGroup
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView

internal class CatalogButtonClickListener(private val outer: PagePreviewListFactory) : View.OnClickListener {
    override fun onClick(view: View?) {
        outer.activity.pageMenuMode = PadActivity.PageMenuMode.catalog
        if (outer.activity.pageListViewLayout!!.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) { //if page view is large
            //shrink it
            outer.activity.shrinkPageListView()
        }
        // The tree view is made once and kept on the activity. Later taps only swap its root, and
        // the same view is added again after the container is cleared.
        if (outer.activity.noteCatalogTree == null) {
            val rootNode = TreeNode.root()
            outer.activity.noteCatalogTree = AndroidTreeView(outer.activity.applicationContext, rootNode)
        }
        val tree = outer.activity.noteCatalogTree!!

        if (outer.activity.noteCatalogView == null) {
            outer.activity.noteCatalogView = outer.activity.findViewById(R.id.catagory)
        }
        // Clearing first stops repeated taps from stacking copies of the tree view in the
        // container.
        outer.activity.noteCatalogView?.apply {
            removeAllViews()
        }
        outer.activity.updatePageMenuBar()
        // With no activated panel manager, note or catalog, none of this block runs and the
        // container stays empty.
        BaseActivity.getActivatedPanelManager()?.note?.catalog?.apply {
            val rootNode = TreeNode.root()
            tree.setRoot(rootNode)
            // An empty catalog still adds the tree view, but returns before setDefaultAnimation, setUse2dScroll and setDefaultNodeClickListener are called.
            if (kids.isEmpty()) {
                outer.activity.noteCatalogView?.addView(tree.getView())
                return
            }
            // paraseCatalog receives the catalog, the tree and the fresh root before the tree view
            // goes into the container.
            outer.activity.paraseCatalog(this,
                tree,
                rootNode
            )
            outer.activity.noteCatalogView?.addView(tree.getView())
            if (outer.activity.noteCatalogView != null) {
                tree.setDefaultAnimation(true)
                tree.setUse2dScroll(false)
                // Node taps go to CatalogNodeClickListener, which jumps to the tapped entry's
                // page.
                tree.setDefaultNodeClickListener(CatalogNodeClickListener)
            }
        }
    }
}
