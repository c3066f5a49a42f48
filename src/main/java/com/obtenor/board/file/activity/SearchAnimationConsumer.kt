/*
 * Creates a builder for the given RichPath only on the first call and caches it on the activity as
 * searchAnimationBuilder. Every call then stores the builder's l() result as searchAnimator.
 */
package com.obtenor.board.file.activity

import android.view.animation.LinearInterpolator
import com.richpath.RichPath
import i.g.c
import j.a.p.c as Consumer

internal class SearchAnimationConsumer(
        private val path: RichPath,
        private val activity: BookshelfActivity)
    : Consumer<Any?> {
    override fun accept(t: Any?) {
        // The null check keeps one builder, so later calls reuse it instead of reconfiguring it.
        if (activity.searchAnimationBuilder == null) {
            val builder = c.e(path)
            builder.h(360F)
            builder.b(1000L)
            builder.d(LinearInterpolator())
            builder.f(100000)
            activity.searchAnimationBuilder = builder
        }
        activity.searchAnimator = activity.searchAnimationBuilder?.l()
    }
}
