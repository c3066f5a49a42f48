/*
 * Callback that attaches the activity's page adapter to the preview RecyclerView, then calls h_2.b
 * with the page list layout and 0.
 */
package com.obtenor.board

import androidx.recyclerview.widget.RecyclerView
import j.a.p.c
import m.a.a.a.a.h_2

internal class PreviewListAdapterConsumer(
    private val controller: PagePreviewController,
    private val previewList: RecyclerView
) : c<Any> {

    override fun accept(value: Any?) {
        previewList.adapter = controller.activity.notePageAdapater
        h_2.b(controller.activity.pageListViewLayout, 0)
    }
}
