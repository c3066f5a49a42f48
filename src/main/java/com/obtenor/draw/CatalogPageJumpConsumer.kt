/*
 * Finds the page for a catalog entry off the UI thread, then moves to the UI thread to show it.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.Utils

import io.reactivex.functions.Consumer

internal class CatalogPageJumpConsumer(private val manager: PanelManager, private val catalog: PdfCatalog) :
    Consumer<Any> {
    override fun accept(o: Any?) {
        // Only the lookup runs on the worker thread, and setPage is posted afterwards.
        val pageIndex = manager.findPdfPage(catalog.page)
        Utils.runInUIThread(Consumer<Any> {
            manager.setPage(pageIndex)
        })
    }
}
