/*
 * A separate class from app.resources2.LayoutIds despite the same simple name; it holds only the
 * path select activity's layout.
 */
package app.resources2.ids;

import com.obtenor.draw.R;

/**
 * Ids of the layouts this code uses, under the names of their resources. Each field copies
 * R.layout.<name>, so it holds the same number and stays a compile-time constant.
 */
public final class LayoutIds {
	public static final int activity_path_select = R.layout.activity_path_select;
}
