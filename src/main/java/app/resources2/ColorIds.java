/*
 * Gathers the ids of the normal and pressed colours in one class, so callers refer to ColorIds and
 * not to R directly.
 */
package app.resources2;

import com.obtenor.draw.R;

/**
 * Ids of the colours this code uses, under the names of their resources. Each field copies
 * R.color.<name>, so it holds the same number and stays a compile-time constant.
 */
public final class ColorIds {
	public static final int normal_color = R.color.normal_color;
	public static final int pressed_color = R.color.pressed_color;
}
