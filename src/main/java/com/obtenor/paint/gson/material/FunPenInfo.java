package com.obtenor.paint.gson.material;

import android.graphics.Color;

/**
 * 钢笔参数
 */
public class FunPenInfo {
    /**
     * 颜色
     */
    public int color = Color.WHITE;
    /**
     * 粗细
     */
    public float width = 2.0f;

    /**
     * 透明度
     */
    public int alpha = 255;

    /**
     * 斜度
     */
    public int angle = 0;
}
