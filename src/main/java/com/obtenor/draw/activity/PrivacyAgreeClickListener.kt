/*
 * Handles the agree button of the privacy dialog. It records agreement in shared preferences,
 * closes the dialog and, when permissions are not yet granted, requests the storage and network
 * permissions.
 */
package com.obtenor.draw.activity

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.NoteConstants
import kr.co.namee.permissiongen.PermissionGen

internal class PrivacyAgreeClickListener(private val activity: Activity
        , private val dialog: AlertDialog, private val permissionsGranted: Boolean) : View.OnClickListener {
    override fun onClick(view: View) {

        activity.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().apply {
                    putBoolean("privacy", true)
                    // commit writes synchronously, so the stored flag is saved before permissions
                    // are requested.
                    commit()
                }

        dialog.dismiss()
        if (!permissionsGranted) {
            val request = PermissionGen.with(activity)
            // Permission results for this request come back with request code 22.
            request.addRequestCode(22)
            request.permissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET")
            request.request()
        }
    }
}
