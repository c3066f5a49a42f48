/*
 * Runs off the UI thread and looks up the PDF page for catalog.page. It then posts the setPage
 * call back to the UI thread, so the page switch happens there.
 */
package com.obtenor.board

import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.Utils
import j.a.p.c

internal class CatalogPageSetter(
    private val manager: PanelManager,
    private val catalog: PdfCatalog
) : c<Any> {

    override fun accept(value: Any?) {
        val page = manager.findPdfPage(catalog.page)
        Utils.runInUIThread(object : c<Any> {
            override fun accept(value: Any?) {
                manager.setPage(page)
            }
        })
    }
}
