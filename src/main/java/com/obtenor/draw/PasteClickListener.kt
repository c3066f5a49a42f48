/*
 * Click listener that passes PasteCallback to Utils.runInNewThread, so the paste starts from a new
 * thread.
 */
package com.obtenor.draw

import android.view.View
import com.obtenor.paint.utils.Utils

class PasteClickListener internal constructor() : View.OnClickListener {
    override fun onClick(view: View?) {
        Utils.runInNewThread(PasteCallback)
    }
}
