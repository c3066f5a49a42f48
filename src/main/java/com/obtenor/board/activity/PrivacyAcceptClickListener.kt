/*
 * Records acceptance on click by writing true under the key "privacy3" in the app's private
 * preferences. It then closes the dialog and passes true to the optional callback.
 */
package com.obtenor.board.activity

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obtenor.board.NoteConstants

internal class PrivacyAcceptClickListener(private val activity: Activity, private val dialog: AlertDialog, private val callback: ((Boolean?) -> Unit)?) : View.OnClickListener {
    override fun onClick(v: View) {
        val sharedPreferences = activity.getSharedPreferences(
                NoteConstants.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("privacy3", true)
        // commit writes synchronously, so the flag is stored before the callback runs.
        editor.commit()
        dialog.dismiss()
        callback?.invoke(true)
    }
}
