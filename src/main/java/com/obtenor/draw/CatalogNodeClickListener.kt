/*
 * Turns a tap on a catalog tree node into a page jump. It casts the node data to PdfCatalog and
 * runs CatalogPageJumpConsumer on a new thread.
 */
package com.obtenor.draw

import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.Utils
import com.unnamed.b.atv.model.TreeNode

internal object CatalogNodeClickListener : TreeNode.TreeNodeClickListener {
    override fun onClick(node: TreeNode?, data: Any?) {
        // Null data gives a null catalog, and the tap is ignored.
        val catalog = data as PdfCatalog?
        catalog?.let {
            val panelManager = BaseActivity.getActivatedPanelManager()
            if (panelManager != null) {
                Utils.runInNewThread(CatalogPageJumpConsumer(panelManager, it))
            }
        }
    }
}
