/*
 * Only static constants, with no methods; code in com.obtenor.paint reads these instead of R.anim
 * from com.obtenor.draw.
 */
package com.obtenor.paint;

import com.obtenor.draw.R;

/**
 * Ids of the animations this code uses, under the names of their resources. Each field copies
 * R.anim.<name>, so it holds the same number and stays a compile-time constant.
 */
public final class AnimRes {
	public static final int fragment_out = R.anim.fragment_out;
	public static final int fragment_slide_in_from_bottom = R.anim.fragment_slide_in_from_bottom;
}
