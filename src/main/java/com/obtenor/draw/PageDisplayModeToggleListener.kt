/*
 * Switches the page list between complex and simplified display. It flips the activity flag,
 * copies it to the adapter and swaps the button icon.
 */
package com.obtenor.draw

import android.view.View

internal class PageDisplayModeToggleListener(private val outer: PagePreviewListFactory) : View.OnClickListener {
    override fun onClick(view: View?) {
        outer.activity.showPageDisplayComplex = !outer.activity.showPageDisplayComplex
        outer.activity.notePageAdapater?.pageDisplayComplex = outer.activity.showPageDisplayComplex;
        // The icon names the mode a tap would switch to: the complex icon while simplified, and
        // the simplify icon while complex.
        if (!outer.activity.showPageDisplayComplex) {
            outer.activity.pageDisplayModeView!!.setVectorDrawable(R.drawable.ic_page_complex)
        } else {
            outer.activity.pageDisplayModeView!!.setVectorDrawable(R.drawable.ic_page_simplify)
        }
    }
}
