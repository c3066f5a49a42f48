/*
 * Attaches the activity's page adapter to the given RecyclerView and adds an overscroll effect to
 * the page list layout. The consumer's argument is ignored.
 */
package com.obtenor.draw

import androidx.recyclerview.widget.RecyclerView

import io.reactivex.functions.Consumer

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

internal class PreviewListAdapterConsumer(private val outer: PagePreviewListFactory, private val view: RecyclerView) :
    Consumer<Any> {
    override fun accept(o: Any?) {

        view.setAdapter(outer.activity.notePageAdapater)
        OverScrollDecoratorHelper.setUpStaticOverScroll(outer.activity.pageListViewLayout, 0)
    }
}
