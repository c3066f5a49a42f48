/*
 * Click handler for catalog tree nodes: a node whose value is a PdfCatalog starts
 * CatalogPageSetter on a new thread for the active panel manager. A null value or no active
 * manager does nothing.
 */
package com.obtenor.board

import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.Utils
import com.unnamed.b.atv.model.TreeNode

internal object CatalogNodeClickListener : TreeNode.a {

    override fun a(node: TreeNode?, value: Any?) {
        val catalog = value as PdfCatalog?
        if (catalog != null) {
            val activatedPanelManager = BaseActivity.getActivatedPanelManager()
            if (activatedPanelManager != null) {
                Utils.runInNewThread(CatalogPageSetter(activatedPanelManager, catalog))
            }
        }
    }
}
