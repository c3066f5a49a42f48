/*
 * Flips the activity's page display between complex and simplified. It passes the new mode to the
 * page adapter when one exists and swaps the toggle's icon to match.
 */
package com.obtenor.board

import android.view.View

internal class PageDisplayModeToggleListener(private val controller: PagePreviewController) :
    View.OnClickListener {

    override fun onClick(view: View) {
        controller.activity.showPageDisplayComplex = !controller.activity.showPageDisplayComplex
        if (controller.activity.notePageAdapater != null) {
            controller.activity.notePageAdapater!!
                .setPageDisplayComplex(controller.activity.showPageDisplayComplex)
        }
        // The icon shows the mode a click would switch to: ic_page_complex while the simplified
        // mode is on, and ic_page_simplify while the complex mode is on.
        if (!controller.activity.showPageDisplayComplex) {
            controller.activity.pageDisplayModeView!!.setVectorDrawable(R.drawable.ic_page_complex)
        } else {
            controller.activity.pageDisplayModeView!!.setVectorDrawable(R.drawable.ic_page_simplify)
        }
    }
}
