package com.obtenor.draw

import androidx.recyclerview.widget.RecyclerView

import j.a.p.c

import m.a.a.a.a.h_2

internal class PreviewListAdapterConsumer(private val outer: PagePreviewListBinder, private val view: RecyclerView) :
    c<Any> {
    override fun accept(o: Any?) {

        // Attaches the activity's shared page adapter. If that adapter is null, the list is left
        // without one.
        view.setAdapter(outer.activity.notePageAdapater)
        h_2.b(outer.activity.pageListViewLayout, 0)
    }
}
