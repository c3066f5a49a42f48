package com.obtenor.draw.file.activity

import android.view.animation.LinearInterpolator
import com.richpath.RichPath
import j.a.p.c

class CloudAnimationStarter(
    private val path: RichPath,
    private val activity: BookshelfActivity
) : c<Any> {

    override fun accept(any: Any?) {
        // The builder is created once and reused; each call replaces cloudSyncAnimator with its
        // l() result.
        if (activity.cloudAnimationBuilder == null) {
            activity.cloudAnimationBuilder = i.g.c.e(path).also {
                it.h(360f)
                it.b(1000)
                it.d(LinearInterpolator())
                it.f(100000)
            }
        }
        activity.cloudSyncAnimator = activity.cloudAnimationBuilder?.l()
    }
}
