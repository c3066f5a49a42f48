/*
 * Lets code in com.obtenor.paint name layouts without referring to the com.obtenor.draw resource
 * class; it has static fields only and no methods. Each field holds an id to pass to an inflater
 * or to setContentView, not a layout itself.
 */
package com.obtenor.paint;

import com.obtenor.draw.R;

/**
 * Ids of the layouts this code uses, under the names of their resources. Each field copies
 * R.layout.<name>, so it holds the same number and stays a compile-time constant.
 */
public final class LayoutRes {
	/**
	 * Fields run in alphabetical order of resource name. Each right-hand side must name an
	 * existing R.layout entry or the class fails to compile, so removing a layout means removing
	 * its field too.
	 */
	public static final int about_me = R.layout.about_me;
	public static final int apply_invoice = R.layout.apply_invoice;
	public static final int apply_invoice_confirm = R.layout.apply_invoice_confirm;
	public static final int base_package_list = R.layout.base_package_list;
	public static final int create_meeting = R.layout.create_meeting;
	public static final int forgot_password_captcha = R.layout.forgot_password_captcha;
	public static final int gv_pay_order = R.layout.gv_pay_order;
	public static final int gv_user_avatar_layout = R.layout.gv_user_avatar_layout;
	public static final int join_meeting = R.layout.join_meeting;
	public static final int loading = R.layout.loading;
	public static final int login_by_wechat = R.layout.login_by_wechat;
	public static final int login_selection = R.layout.login_selection;
	public static final int order_info_item = R.layout.order_info_item;
	public static final int order_list = R.layout.order_list;
	public static final int package_info_item = R.layout.package_info_item;
	public static final int pay_order = R.layout.pay_order;
	public static final int pay_pro = R.layout.pay_pro;
	public static final int pro_detail = R.layout.pro_detail;
	public static final int register_by_email = R.layout.register_by_email;
	public static final int register_by_mobile = R.layout.register_by_mobile;
	public static final int register_selection = R.layout.register_selection;
	public static final int reset_password = R.layout.reset_password;
	public static final int user_content_layout = R.layout.user_content_layout;
	public static final int user_list_layout = R.layout.user_list_layout;
	public static final int user_logged_in = R.layout.user_logged_in;
	public static final int user_not_logged_in = R.layout.user_not_logged_in;
	public static final int user_package_info = R.layout.user_package_info;
	public static final int user_tracks_view = R.layout.user_tracks_view;
}
