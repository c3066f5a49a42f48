/*
 * Builds the page preview panel when invoked. It inflates the stub layout and sets up the vertical
 * preview RecyclerView with its adapter, spacing, drag helper and animator. It stores the menu
 * views on PadActivity and gives each one a click listener built around this object. Every
 * listener reaches the activity through padActivity, so they share its pageMenuMode, searchView
 * and list views. The method returns the configured RecyclerView.
 */
package com.obtenor.board

import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.e_2

import com.obtenor.board.adapter.LinearLayoutManagerWrap
import com.obtenor.board.views.ItemTouchHelper
import com.obtenor.board.views.adapter.NotePageAdapater
import com.obtenor.board.views.adapter.SpaceItemDecoration
import com.obtenor.paint.utils.Utils

class PagePreviewListInit(val padActivity: PadActivity) : Function0<RecyclerView> {

    override fun invoke(): RecyclerView {
        // Runs before the lookups below, so views from the stubbed layout exist when they are
        // searched for.
        padActivity.inflateViewStub(R.id.vs_pagelist_layout)
        val pagePreviewList = padActivity.findViewById<RecyclerView>(R.id.preview_list)
        // A new adapter is made on each invoke and stored on the activity, where the listeners and
        // the touch callback below use it.
        padActivity.notePageAdapater = NotePageAdapater(padActivity, BaseActivity.boardManager)
        val mLayoutManager = LinearLayoutManagerWrap(padActivity, LinearLayoutManager.VERTICAL, false)
        pagePreviewList.setLayoutManager(mLayoutManager)
        // Assigned before any listener can run, since the list, notes and history listeners read
        // its width with !!.
        padActivity.pageListViewLayout = padActivity.findViewById(R.id.page_list_layout)

        // The refresh is deferred 100 ms on the UI thread instead of running inline.
        Utils.runInUIThread(100, PreviewListRefreshTask(this, pagePreviewList))

        padActivity.pageMenuPageList = padActivity.findViewById(R.id.page_menu_list)
        padActivity.pageMenuPageExtend = padActivity.findViewById(R.id.page_menu_extend)
        padActivity.pageMenuPageNotes = padActivity.findViewById(R.id.page_menu_notes)
        padActivity.pageMenuHistoryNotes = padActivity.findViewById(R.id.page_history_notes)
        padActivity.pageBookmarks = padActivity.findViewById(R.id.page_bookmark)
        padActivity.pageNoteCatalog = padActivity.findViewById(R.id.note_catalog)
        padActivity.pageMenuPageSearch = padActivity.findViewById(R.id.page_menu_search)
        padActivity.pageMenuSecondBar = padActivity.findViewById(R.id.page_menu_second_bar)

        padActivity.pageMenuPathView = padActivity.findViewById(R.id.tv_note_path)
        padActivity.pageDisplayModeView = padActivity.findViewById(R.id.page_mode)
        padActivity.pageDisplayModeView?.setOnClickListener(DisplayModeClickListener(this))
        // Called only after the menu views above are assigned, so the bar is drawn for the current
        // mode.
        padActivity.updatePageMenuBar()

        // Each optional view gets its listener only when the layout has it; a missing view is
        // skipped without error.
        padActivity.findViewById<View>(R.id.path_add)?.let {
            it.setOnClickListener(PathAddClickListener(this))
        }

        padActivity.pageMenuPathLayout.setOnClickListener(PathNavClickListener(this))

        padActivity.pageBookmarks?.let {
            it.setOnClickListener(BookmarkClickListener(this))
        }

        padActivity.pageMenuPageList?.let {
            it.setOnClickListener(PageListClickListener(this))
        }

        padActivity.pageMenuPageExtend?.let {
            it.setOnClickListener(PageExtendClickListener(this))
        }

        padActivity.pageMenuPageNotes?.let {
            it.setOnClickListener(PageNotesClickListener(this))
        }

        padActivity.pageMenuHistoryNotes?.let {
            it.setOnClickListener(HistoryClickListener(this))
        }

        // Two dp, converted to pixels for the screen density, become the gap between preview
        // items.
        val spacingInPixels = Utils.dpiTopixel(padActivity, 2)
        pagePreviewList.addItemDecoration(SpaceItemDecoration(spacingInPixels))

        // The callback is kept across invocations and only created when missing. Its view and
        // adapter are pointed at the new list and adapter on every call.
        if (padActivity.notePagesItemHelperCallback == null) {
            padActivity.notePagesItemHelperCallback = ItemHelperCallback(BaseActivity.boardManager)
        }
        padActivity.notePagesItemHelperCallback!!.setView(pagePreviewList)
        padActivity.notePagesItemHelperCallback!!.setAdapter(padActivity.notePageAdapater)
        // A new touch helper wraps the shared callback on each call and is attached to this list.
        padActivity.pagePreviewItemTouchHelper = ItemTouchHelper(padActivity.notePagesItemHelperCallback!!)
        padActivity.pagePreviewItemTouchHelper?.attachToRecyclerView(pagePreviewList)
        pagePreviewList.setItemAnimator(e_2())
        padActivity.notePageAdapater?.setOnItemTouchListener(NotePageItemTouchListener(this))
        // Must be set before any menu click happens, because every menu listener hides the
        // keyboard for this view.
        padActivity.searchView = padActivity.findViewById<EditText>(R.id.search_view)

        padActivity.findViewById<View>(R.id.close_search)?.let {
            it.setOnClickListener(CloseSearchClickListener(this))
        }

        padActivity.pageNoteCatalog?.let {
            it.setOnClickListener(NoteCatalogClickListener(this))
        }

        padActivity.pageMenuPageSearch?.let {
            it.setOnClickListener(PageMenuSearchClickListener(this))
        }

        padActivity.searchView?.let {
            it.setOnEditorActionListener(SearchEditorActionListener(this))
        }

        return pagePreviewList
    }
}
