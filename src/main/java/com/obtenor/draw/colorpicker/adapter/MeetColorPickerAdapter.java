/*
 * Binds color swatches for a pen color list, painting each plain item into whichever views the row
 * layout has: a GradientDrawable background, an ImageView, or both. The mark on R.id.active
 * appears for the item whose color equals currentColor, while the selected layout state follows
 * activePosition, so the caller must set both and rebind rows to keep them in step. Each view is
 * looked up and null-checked, so the adapter works with row layouts that include only some of
 * these ids.
 */
package com.obtenor.draw.colorpicker.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtenor.draw.R;
import com.obtenor.draw.colorpicker.model.ColorItem;
import com.obtenor.paint.utils.Utils;
import com.richpath.RichPath;
import com.richpath.RichPathView;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class MeetColorPickerAdapter extends CommonAdapter<ColorItem> {

    private int activePosition = 0;
    private int currentColor = 0;
    private Context context;
    private List<ColorItem> list;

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

    public MeetColorPickerAdapter(Context context, int layoutResID, List<ColorItem> data) {
        super(context, layoutResID, data);
        this.context = context;
        this.list = data;
    }

    @Override
    protected void convert(ViewHolder helper, ColorItem item, int position) {

        // Looked up outside the switch but used only for plain items.
        TextView textView = (TextView) helper.getView(R.id.pen_color_stroke);

        // 0: plain color item, 1: color picker entry
        switch (item.getType()) {
            case 0:
                if (textView != null) {
                    // The stroke text shows only for opaque white, since -1 is 0xFFFFFFFF.
                    if (item.getColor() == -1) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }

                TextView textView1 = (TextView) helper.getView(R.id.color);

                if (textView1 != null) {
                    // mutate() gives this view its own drawable state, so setting the color does
                    // not leak to other views sharing the same background resource.
                    GradientDrawable gd = (GradientDrawable) helper.getView(R.id.color).getBackground().mutate();
                    gd.setColor(item.getColor());
                }

                ImageView view = (ImageView) helper.getView(R.id.image_view);
                if (view != null) {
                    // Clears any image left on a recycled row so the background color shows
                    // through.
                    view.setImageResource(0);
                    view.setBackgroundColor(item.getColor());
                }

                break;
            case 1:
                // Picker entries get no color painting here.
                break;
            default:
        }


        View view = helper.getView(R.id.active);

        if (view != null) {
            // Matching is by color value, not position, so duplicate colors in the list all show
            // the mark.
            boolean isActiveColor = getCurrentColor() == item.getColor();
            if (view instanceof RichPathView) {
                RichPathView richPathView = (RichPathView) view;

                if (isActiveColor) {
                    RichPath richPath = richPathView.findRichPathByName("path");
                    // OR with 0xFF000000 forces full alpha: an inverse of 0x00123456 becomes a
                    // fill of 0xFF123456, so the mark never turns transparent.
                    int inverseColor = Utils.getInverseColor(item.getColor());
                    richPath.setFillColor(0xFF000000 | inverseColor);
                }
            } else if (view instanceof ImageView) {

                ImageView activeView = (ImageView) view;
                // This tests activePosition, not the row's position, so while index 0 is active
                // every row's ImageView mark uses pen_item_color_selected_bg_brack, otherwise
                // ic_small_hook.
                if (activePosition == 0) {
                    activeView.setImageResource(R.drawable.pen_item_color_selected_bg_brack);
                } else {
                    activeView.setImageResource(R.drawable.ic_small_hook);
                }

            }

            // Visibility is set on every bind so recycled rows hide a mark left from their
            // previous item.
            view.setVisibility(isActiveColor ? View.VISIBLE : View.GONE);
        }

        RelativeLayout colorItemLayout = (RelativeLayout) helper.getView(R.id.color_item_layout);

        if(colorItemLayout != null){
            if (activePosition == position) {
                colorItemLayout.setSelected(true);
            } else {
                colorItemLayout.setSelected(false);
            }
        }

        View bgView = helper.getView(R.id.bg);
        if (bgView != null) {
            // Transparent color 0 gets trans_line; any other color clears it, undoing a recycled
            // row's setting.
            if (item.getColor() == 0) {
                bgView.setBackgroundResource(R.drawable.trans_line);
            } else {
                bgView.setBackground(null);
            }

        }
    }
}
