/*
 * Calls NoteBaseActivity.showUserAgreement with the hosting activity and fixed arguments 0, 0 and
 * false when the text is tapped.
 */
package com.obtenor.board.activity

import android.app.Activity
import android.text.style.ClickableSpan
import android.view.View

class UserAgreementSpan(private val context: Activity) : ClickableSpan() {
    override fun onClick(widget: View) {
        NoteBaseActivity.showUserAgreement(context, 0, 0, false)
    }
}
