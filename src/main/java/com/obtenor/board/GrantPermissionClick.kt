/*
 * On click, sets the file-permission flag on NoteBaseActivity. It then builds a request for the
 * write and read external storage permissions through the imported builder, passing 22 to a() and
 * finishing with g().
 */
package com.obtenor.board

import android.Manifest
import android.view.View

import com.obtenor.board.activity.NoteBaseActivity

import l.a.a.a.b as Builder

class GrantPermissionClick(val activity: PadActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        NoteBaseActivity.setPermitForFilePermission(true)

        val builder: Builder = Builder.j(activity)
        builder.a(22)
        builder.f(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        builder.g()
    }
}
