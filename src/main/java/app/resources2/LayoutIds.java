/*
 * Gathers three layout ids (history list item, selector tab, path select item) in one class, so
 * callers refer to LayoutIds rather than to R.
 */
package app.resources2;

import com.obtenor.draw.R;

/**
 * Ids of the layouts this code uses, under the names of their resources. Each field copies
 * R.layout.<name>, so it holds the same number and stays a compile-time constant.
 */
public final class LayoutIds {
	public static final int history_listview_item = R.layout.history_listview_item;
	public static final int layout_selector_tab = R.layout.layout_selector_tab;
	public static final int path_select_item = R.layout.path_select_item;
}
