/*
 * A straight-line shape that inherits all LinePolygon behaviour and, when built with a panel
 * manager, sets layer 7.
 */
package com.obtenor.paint.drawable.polygon;

import com.obtenor.paint.PanelManager;

public class BothArrowLinePolygon extends LinePolygon {

    public BothArrowLinePolygon() {
    }

    public BothArrowLinePolygon(PanelManager panelManager) {
        super(panelManager);
        this.layer = 7;
    }
}
