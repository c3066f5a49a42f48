/*
 * A straight-line shape that inherits all LinePolygon behaviour and, when built with a panel
 * manager, sets layer 6.
 */
package com.obtenor.paint.drawable.polygon;

import com.obtenor.paint.PanelManager;

public class ArrowLinePolygon extends LinePolygon {

    public ArrowLinePolygon() {
    }

    public ArrowLinePolygon(PanelManager panelManager) {
        super(panelManager);
        this.layer = 6;
    }
}
