/*
 * Shows the page catalog tab only when the active panel is in PDF page mode and its note has a
 * non-empty catalog list, and hides it otherwise.
 */
package com.obtenor.draw

import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import io.reactivex.functions.Consumer

internal class UpdatePageCatalogConsumer(private val listener: NoteChangedListener): Consumer<Any>{

    override fun accept(t: Any?) {
        val tab = listener.activity.pageNoteCatalog
        // When the tab or the active manager is null, nothing changes and the tab keeps its
        // current visibility.
        if(tab != null){
            val mPanelManager = BaseActivity.getActivatedPanelManager();
            if(mPanelManager != null){
                // Outside PDF page mode the content is null, so the tab is hidden even when the
                // note has a catalog.
                val content = if(mPanelManager.isPdfPageMode()) mPanelManager.note.catalog?.kids else null
                if(content != null && content.isNotEmpty()){
                    tab.show();
                }else{
                    tab.hide();
                }
            }
        }

    }
}
