/*
 * Builds the page preview RecyclerView for PadActivity and wires the whole page menu around it.
 * Each invoke inflates the page-list stub, creates a NotePageAdapater over the shared board
 * manager and stores the menu views it finds in activity fields. It also installs listeners such
 * as PageListMenuClickListener and PathAddClickListener. These listeners get this factory and
 * reach the activity through padActivity. Drag handling uses an ItemTouchHelper over an
 * ItemHelperCallback that the activity keeps across builds.
 */
package com.obtenor.draw

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.adapter.LinearLayoutManagerWrap
import androidx.recyclerview.widget.ItemTouchHelper
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.draw.views.adapter.SpaceItemDecoration
import com.obtenor.paint.utils.Utils

internal class PagePreviewListFactory(val padActivity: PadActivity) : () -> RecyclerView {
	val activity get() = padActivity
	override fun invoke(): RecyclerView {
		// A ViewStub's layout is not in the view hierarchy until it is inflated, so every lookup
		// below must come after this call.
		padActivity.inflateViewStub(R.id.vs_pagelist_layout)
		val previewListView = padActivity.findViewById<RecyclerView>(R.id.preview_list)
		// A new adapter replaces any earlier one on each invoke; the menu listeners read it from
		// the activity when they are clicked.
		padActivity.notePageAdapater = NotePageAdapater(padActivity, BaseActivity.boardManager)
		previewListView.let {
			it.layoutManager = LinearLayoutManagerWrap(padActivity, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
			padActivity.pageListViewLayout = padActivity.findViewById(R.id.page_list_layout)
			// Schedules PreviewListAdapterConsumer on the UI thread with a delay argument of 100,
			// passing it this factory and the list.
			Utils.runInUIThread(100, PreviewListAdapterConsumer(this, previewListView))
			padActivity.pageMenuPageList = padActivity.findViewById(R.id.page_menu_list)
			padActivity.pageMenuPageExtend = padActivity.findViewById(R.id.page_menu_extend)
			padActivity.pageMenuPageNotes = padActivity.findViewById(R.id.page_menu_notes)
			padActivity.pageMenuHistoryNotes = padActivity.findViewById(R.id.page_history_notes)
			padActivity.pageBookmarks = padActivity.findViewById(R.id.page_bookmark)
			padActivity.pageNoteCatalog = padActivity.findViewById(R.id.note_catalog)
			padActivity.pageMenuPageSearch = padActivity.findViewById(R.id.page_menu_search)
			padActivity.pageMenuSecondBar = padActivity.findViewById(R.id.page_menu_second_bar)
			padActivity.pageMenuPathView = padActivity.findViewById<TextView>(R.id.tv_note_path)
			padActivity.pageDisplayModeView = padActivity.findViewById<SvgView>(R.id.page_mode)
			padActivity.pageDisplayModeView?.setOnClickListener(PageDisplayModeToggleListener(this))
			// Called only after the menu view fields above are assigned, so the fields it can read
			// belong to this layout.
			padActivity.updatePageMenuBar()
			// 这个是用于新建笔记的
			padActivity.findViewById<View>(R.id.path_add)?.run {
				setOnClickListener(PathAddClickListener(this@PagePreviewListFactory))
			}
			// Unlike the views above, pageMenuPathLayout is not looked up here and is used without
			// a null check.
			padActivity.pageMenuPathLayout.setOnClickListener(PageMenuPathClickListener(this@PagePreviewListFactory))
			padActivity.pageBookmarks?.run {
				setOnClickListener(BookmarkMenuClickListener(this@PagePreviewListFactory))
			}
			padActivity.pageMenuPageList?.run {
				setOnClickListener(PageListMenuClickListener(this@PagePreviewListFactory))
			}
			padActivity.pageMenuPageExtend?.run {
				setOnClickListener(PageExtendMenuClickListener(this@PagePreviewListFactory))
			}
			padActivity.pageMenuPageNotes?.run {
				setOnClickListener(NotesMenuClickListener(this@PagePreviewListFactory))
			}
			padActivity.pageMenuHistoryNotes?.run {
				setOnClickListener(HistoryMenuClickListener(this@PagePreviewListFactory))
			}
			previewListView.addItemDecoration(SpaceItemDecoration(Utils.dpiTopixel(padActivity, 2)))
			// The callback is created only once per activity. Later builds reuse it, but repoint
			// its view and adapter at the new list and adapter.
			if (padActivity.notePagesItemHelperCallback == null) {
				padActivity.notePagesItemHelperCallback = ItemHelperCallback(BaseActivity.boardManager)
			}
			padActivity.notePagesItemHelperCallback!!.view = previewListView
			padActivity.notePagesItemHelperCallback!!.adapter = padActivity.notePageAdapater
			// A fresh ItemTouchHelper wraps the shared callback on each build and is attached to
			// this list.
			padActivity.pagePreviewItemTouchHelper =
				ItemTouchHelper(padActivity.notePagesItemHelperCallback!!)
			padActivity.pagePreviewItemTouchHelper?.attachToRecyclerView(previewListView)
			previewListView.itemAnimator = DefaultItemAnimator()
			if (padActivity.notePageAdapater != null) {
				padActivity.notePageAdapater!!.onItemTouchListener = PreviewItemClickListener(this@PagePreviewListFactory)
			}
			// This runs after the menu listeners are set. That order still works because they read
			// searchView only when they are clicked.
			padActivity.searchView = padActivity.findViewById<EditText>(R.id.search_view)

			padActivity.findViewById<View>(R.id.close_search)?.run {
				setOnClickListener(ClearSearchClickListener(this@PagePreviewListFactory))
			}

			padActivity.pageNoteCatalog?.setOnClickListener(
				CatalogButtonClickListener(this@PagePreviewListFactory)
			)
			padActivity.pageMenuPageSearch?.setOnClickListener(
				SearchButtonClickListener(this@PagePreviewListFactory)
			)
			padActivity.searchView?.setOnEditorActionListener(
				SearchEditorActionListener(this@PagePreviewListFactory)
			)
		}
		return previewListView
	}
}
