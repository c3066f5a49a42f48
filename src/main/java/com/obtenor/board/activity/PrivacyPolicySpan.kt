/*
 * Calls NoteBaseActivity.showPrivacyPolicy with the hosting activity and fixed arguments 0, 0 and
 * false when the text is tapped.
 */
package com.obtenor.board.activity

import android.app.Activity
import android.text.style.ClickableSpan
import android.view.View

class PrivacyPolicySpan(private val context: Activity) : ClickableSpan() {
    override fun onClick(widget: View) {
        NoteBaseActivity.showPrivacyPolicy(context, 0, 0, false)
    }
}
