/*
 * Feeds search results from PanelManager into BookshelfActivity. Each found note's path is
 * appended to notes and inserted into the adapter on the UI thread, and the end of the search sets
 * searchEnd and stops the search animation.
 */
package com.obtenor.board.file.activity

import com.obtenor.paint.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.p2.q_2
import com.obtenor.paint.utils.Utils
import j.a.p.c

internal class SearchResultListener(private val activity: BookshelfActivity)
    : PanelManager.OnSearchNoteListener {
    override fun onFound(noteInfo: NoteInfo?): Boolean {
        noteInfo?.let { info ->
            Utils.runInUIThread(c<Any?> {
                // The adapter is notified at notes.size - 1 right after the add, so the position
                // matches the new last item.
                activity.notes.add(info.notePath)
                activity.noteBookAdapter?.notifyItemInserted(activity.notes.size - 1)
            })
        }
        // Both onFound and onNext hand the activity's stopSearch flag back to the search.
        return activity.stopSearch
    }

    override fun onNext(noteInfo: NoteInfo?): Boolean {
        return activity.stopSearch
    }

    override fun onEnd(noteRootPaths: List<String?>?) {
        synchronized(activity.searchEnd) {
            activity.searchEnd = true
            q_2.q()
            Unit
        }
        Utils.runInUIThread(c<Any?> {
            activity.cancelSearchAnmation()
        })
    }
}
