/*
 * Holds a single colour id for code in com.obtenor.paint to read instead of R.color.
 */
package com.obtenor.paint;

import com.obtenor.draw.R;

/**
 * Ids of the colours this code uses, under the names of their resources. Each field copies
 * R.color.<name>, so it holds the same number and stays a compile-time constant.
 */
public final class AppResourceIds {
	public static final int page_background = R.color.page_background;
}
