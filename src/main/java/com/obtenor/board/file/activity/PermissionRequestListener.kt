/*
 * On click, sets a to true on the shared flag, then builds a request from the activity, passes it
 * 22 and the external storage read and write permissions, and calls g().
 */
package com.obtenor.board.file.activity

import android.Manifest
import android.view.View
import k.w.d.p_2
import l.a.a.a.b

internal class PermissionRequestListener(private val flag: p_2, private val activity: BookshelfActivity)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        flag.a = true
        val request = b.j(activity)
        request.a(22)
        request.f(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        request.g()
    }

}
