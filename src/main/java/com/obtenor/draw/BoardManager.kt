/*
 * Keeps an ordered list of panel managers and tracks the active one by index, so each removal or
 * reorder re-derives that index from the active object.
 */
package com.obtenor.draw

import com.obtenor.paint.PanelManager

class BoardManager {
    var panelManagers = mutableListOf<PanelManager>()
    val isEmpty: Boolean
        get() = panelManagers.isEmpty()
    var activatedPanel = 0
    val activatedPanelManager: PanelManager?
        get() = panelManagers.getOrNull(activatedPanel)

    fun addPanelManager(manager: PanelManager, board: PadWhiteBoard) {
        panelManagers.add(manager)
        manager.setBoard(board)
    }

    /**
     * If another manager is active, its index is recomputed because later entries shift; with [A,
     * B, C] and C active, removing A turns index 2 into 1.
     */
    fun removePanelManager(manager: PanelManager) {
        var index = panelManagers.indexOf(manager)
        if (index < 0) return
        val activated = activatedPanelManager
        if (panelManagers.remove(manager)) {
            if (activated != manager) {
                activatedPanel = panelManagers.indexOf(activated)
            } else {
                index -= 1
                if (index < 0) {
                    index = 0
                }
                if (index <= panelManagers.size - 1 && !panelManagers.isEmpty()) {
                    setActivatedPanelManager(panelManagers[index])
                }
            }
        }
    }

    fun setActivatedPanelManager(panelManager: PanelManager) {
        activatedPanel = panelManagers.indexOf(panelManager)
    }
    fun switchPanelIndex(){
        // Only a two-entry list is swapped, and the active manager keeps focus, so with [A, B] and
        // A active, A ends up at index 1.
        if(panelManagers.size!=2) return
        val activated = activatedPanelManager
        val panel=panelManagers.removeAt(1)
        panelManagers.add(0,panel)
        if(activated!=null){
            activatedPanel=panelManagers.indexOf(activated)
        }
    }
}
