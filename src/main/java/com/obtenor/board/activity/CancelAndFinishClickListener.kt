/*
 * On click, passes false to the optional callback and then finishes the given activity, so the
 * callback runs before the activity closes.
 */
package com.obtenor.board.activity

import android.app.Activity
import android.view.View

internal class CancelAndFinishClickListener(private val callback: ((Boolean?) -> Unit)?, private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View) {
        callback?.invoke(false)
        activity.finish()
    }
}
