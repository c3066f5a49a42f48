package com.obtenor.paint.drawable.polygon;

import com.obtenor.paint.PanelManager;

/**
 * A straight-line shape that inherits all LinePolygon behaviour and, when built with a panel
 * manager, sets layer 5.
 */
public class DashLinePolygon extends LinePolygon {

    public DashLinePolygon() {
    }

    public DashLinePolygon(PanelManager panelManager) {
        super(panelManager);
        this.layer = 5;
    }
}
