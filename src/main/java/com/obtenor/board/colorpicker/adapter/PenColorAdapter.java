/*
 * Binds each ColorItem to an SvgView row by passing the app resources, the view and the item's
 * color to NoteBaseActivity.Companion.activedPenView.
 */
package com.obtenor.board.colorpicker.adapter;

import android.content.Context;

import com.obtenor.board.activity.NoteBaseActivity;
import com.obtenor.board.colorpicker.model.ColorItem;
import com.obtenor.board.views.SvgView;

import i.j.a.b.a;

import java.util.List;

public class PenColorAdapter extends a<ColorItem> {

    private Context context;

    public PenColorAdapter(Context context, int layoutResID, List<ColorItem> data) {
        super(context, layoutResID, data);
        this.context = context;
    }

    @Override
    protected void convert(i.j.a.b.c.c helper, ColorItem item, int position) {
        // Rows whose view is not an SvgView, and null items, are left untouched.
        if (!(helper.b() instanceof SvgView)) {
            return;
        }
        if (item == null) {
            return;
        }
        SvgView viewParent = (SvgView) helper.b();
        NoteBaseActivity.Companion.activedPenView(context.getResources() , viewParent, item.getColor());
    }
}
