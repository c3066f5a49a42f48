/*
 * Holds three dimension ids for code in com.obtenor.paint; as these are ids and not sizes, the
 * pixel value still has to be read through Resources.
 */
package com.obtenor.paint;

import com.obtenor.draw.R;

/**
 * Ids of the dimensions this code uses, under the names of their resources. Each field copies
 * R.dimen.<name>, so it holds the same number and stays a compile-time constant.
 */
public final class DimenRes {
	public static final int select_icon_width = R.dimen.select_icon_width;
	public static final int wechat_login_qr_height = R.dimen.wechat_login_qr_height;
	public static final int wechat_login_qr_width = R.dimen.wechat_login_qr_width;
}
