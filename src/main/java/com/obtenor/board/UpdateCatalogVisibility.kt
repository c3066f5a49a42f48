/*
 * Shows the page catalog only when the active panel is in PDF page mode and its outline has at
 * least one entry; otherwise it hides it.
 */
package com.obtenor.board

import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show

import j.a.p.c as Consumer

class UpdateCatalogVisibility(val outer: NoteChangedHandler) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        val mPageCatalog = outer.activity.pageNoteCatalog
        // With no catalog view or no active panel manager, visibility is left unchanged.
        if (mPageCatalog != null) {
            val activatedPanelManager = BaseActivity.getActivatedPanelManager()
            if (activatedPanelManager != null) {
                // A null outline or non-PDF mode hides the catalog.
                if (activatedPanelManager.isPdfPageMode && activatedPanelManager.note.d != null) {
                    val listNote = activatedPanelManager.note.d.kids
                    if (listNote.isNotEmpty()) {
                        show(mPageCatalog!!)
                    } else {
                        hide(mPageCatalog!!)
                    }
                } else {
                    hide(mPageCatalog!!)
                }
            }
        }
    }

}
