/*
 * Pen settings of color, width and pen type, starting from TYPE_STEEL_PEN.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.PanelManager;

public class SizePenInfo {

    public int color;
    public float width;
    public PanelManager.PenType type;
	
	public SizePenInfo() {
		this.color = -1;
		this.width = 2.0F;
		this.type = PanelManager.PenType.TYPE_STEEL_PEN;
	}
}
