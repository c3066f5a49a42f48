/*
 * Keeps the layout ids of the selector in one class, so code that inflates them refers to Layouts
 * rather than to R itself.
 */
package app.filepicker.selector;

import com.obtenor.draw.R;

/**
 * Ids of the layouts this code uses, under the names of their resources. Each field copies
 * R.layout.<name>, so it holds the same number and stays a compile-time constant.
 */
public final class Layouts {
	public static final int fragment_video = R.layout.fragment_video;
	public static final int item_file_grid = R.layout.item_file_grid;
	public static final int item_file_list = R.layout.item_file_list;
}
