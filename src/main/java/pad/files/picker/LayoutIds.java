/*
 * Lets picker code name five layouts through one class; each value is read from the generated
 * R.layout, so it follows the resources whenever they are regenerated.
 */
package pad.files.picker;

import com.obtenor.draw.R;

/**
 * Ids of the layouts this code uses, under the names of their resources. Each field copies
 * R.layout.<name>, so it holds the same number and stays a compile-time constant.
 */
public final class LayoutIds {
	public static final int fragment_doc = R.layout.fragment_doc;
	public static final int fragment_music = R.layout.fragment_music;
	public static final int fragment_ncc = R.layout.fragment_ncc;
	public static final int item_file_grid = R.layout.item_file_grid;
	public static final int item_file_list = R.layout.item_file_list;
}
