/*
 * Starts an endlessly spinning rotation of the search icon path and keeps the running animator in
 * the activity's searchAnimator.
 */
package com.obtenor.draw.file.activity

import android.view.animation.LinearInterpolator
import com.richpath.RichPath
import io.reactivex.functions.Consumer

class SearchAnimationStarter(
    private val path: RichPath,
    private val activity: BookshelfActivity
) : Consumer<Any> {

    override fun accept(any: Any?) {
        // The builder is created once and reused; each call replaces searchAnimator with its start()
        // result.
        if (activity.searchAnimationBuilder == null) {
            // The path given on the first call is the one animated; later calls with another path
            // still restart this first builder.
            activity.searchAnimationBuilder = com.richpathanimator.RichPathAnimator.animate(path).also {
                it.rotation(360f)
                it.duration(1000)
                it.interpolator(LinearInterpolator())
                // 100000 one-second turns keep it spinning for about 28 hours, in practice until
                // cancelled.
                it.repeatCount(100000)
            }
        }
        activity.searchAnimator = activity.searchAnimationBuilder?.start()
    }
}
