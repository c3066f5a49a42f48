/*
 * Receives search callbacks from PanelManager, adding each found note to the list on the UI thread
 * and stopping the search animation when the search ends.
 */
package com.obtenor.draw.file.activity

import com.obtenor.paint.PanelManager
import com.obtenor.paint.bitmapcache.HandwritingRecognizer
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils

class SearchResultListener(val activity: BookshelfActivity) : PanelManager.OnSearchNoteListener {

    override fun onFound(info: NoteInfo?): Boolean {
        if (info != null) {
            Utils.runInUIThread(AddFoundNoteConsumer(info, this))
        }
        // Each hit, found or not, hands the activity's stopSearch flag back to the searcher.
        return activity.stopSearch
    }

    override fun onNext(info: NoteInfo?): Boolean {
        return activity.stopSearch
    }

    override fun onEnd(list: List<String>) {
        synchronized(activity.searchEnd as Any) {
            activity.searchEnd = true
            // Handwriting recognition resumes in the same block that marks the search ended.
            HandwritingRecognizer.resume()
        }
        Utils.runInUIThread(CancelSearchConsumer(this))
    }
}
