/*
 * Shows color swatches and picker entries for the draw color picker, marking the row at
 * activePosition as active. activePosition and currentColor are plain state set by the caller;
 * only activePosition affects drawing, and setting either does not refresh rows, so the caller
 * must rebind them.
 */
package com.obtenor.draw.colorpicker.adapter;

import android.content.Context;
import android.view.View;

import com.obtenor.draw.R;
import com.obtenor.draw.colorpicker.model.ColorItem;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class ColorPickerAdapter extends CommonAdapter<ColorItem> {

    private int activePosition = 0;
    private int currentColor =  0;

    public int getActivePosition() {
        return activePosition;
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public void setActivePosition(int activePosition) {
        this.activePosition = activePosition;
    }

    public void setCurrentColor(int currentColor) {
        this.currentColor = currentColor;
    }

    public ColorPickerAdapter(Context context, int layoutResID, List<ColorItem> data) {
        super(context, layoutResID, data);
    }

    @Override
    protected void convert(ViewHolder helper, ColorItem item, int position) {

        // 0: plain color item, 1: color picker entry
        switch (item.getType()) {
            case 0:
                // Clears any ic_color_pick drawable left on a recycled view before painting the
                // plain color.
                helper.setBackgroundRes(R.id.color, 0);
                helper.setBackgroundColor(R.id.color, item.getColor());
                break;
            case 1:
                helper.setBackgroundRes(R.id.color, R.drawable.ic_color_pick);
                break;
            default:
        }


        View activeView = helper.getView(R.id.active);

        if(activeView != null){
            // Recomputed on every bind because recycled views keep the previous row's visibility.
            activeView.setVisibility(activePosition == position ? View.VISIBLE : View.GONE);
        }

        View bgView = helper.getView(R.id.bg);
        if(bgView != null){
            // A color of 0 is fully transparent ARGB, so trans_line is shown behind it; any other
            // color clears that background.
            if(item.getColor() == 0){
                bgView.setBackgroundResource(R.drawable.trans_line);
            }else{
                bgView.setBackground(null);
            }
        }
    }
}
