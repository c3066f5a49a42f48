/*
 * Click listener whose handler is empty, so clicks on its view do nothing.
 */
package com.obtenor.board

import android.view.View

object EmptyClickListenerB : View.OnClickListener {

    override fun onClick(view: View?) {

    }

}
