/*
 * Runs off the UI thread to paste copied pages after the menu's page, then acts on the result
 * code.
 */
package com.obtenor.draw

import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer

internal class PastePageConsumer(internal val menu: PageMenuClickListener) : Consumer<Any> {

    override fun accept(o: Any) {
        menu.run {
            val ret = manager.pastePages(position + 1)
            // 0 means the pages were pasted; 3 shows no message
            when (ret) {
                // Refreshing the views moves back onto the UI thread.
                0 -> Utils.runInUIThread(PastePageRefreshConsumer(manager, this@PastePageConsumer))
                3 -> { }
                // Codes 2 and 1 get their own toasts, and any unlisted code gets the generic one.
                2 ->
                    activity.showToast(R.string.copy_page_failed_infinite_to_limited)
                1 ->
                    activity.showToast(R.string.copy_page_failed_limited_to_infinite)
                else ->
                    activity.showToast(R.string.copy_page_failed)
            }
        }

    }

}
