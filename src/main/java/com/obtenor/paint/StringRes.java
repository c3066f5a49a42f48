/*
 * Maps message names to Android string resource ids, one public constant per message, with no
 * state and no code that runs when called. The values are ids, not text: code turns one into the
 * text for the current locale through Context.getString or Resources.getString. The fields are
 * listed in alphabetical order of their names, so a new id goes in its sorted place.
 */
package com.obtenor.paint;

import com.obtenor.draw.R;

/**
 * Ids of the strings this code uses, under the names of their resources. Each field copies
 * R.string.<name>, so it holds the same number and stays a compile-time constant.
 */
public final class StringRes {
	/**
	 * Each field name matches its resource name exactly, spelling included. Renaming or removing a
	 * resource therefore stops this class from compiling instead of failing when the app runs.
	 */
	public static final int account_is_wrong_format = R.string.account_is_wrong_format;
	/**
	 * Ids that share a word, such as the invoice, room, captcha or gv_ ones, are not grouped by
	 * topic; only the alphabetical order decides where each one goes.
	 */
	public static final int applied_invoice = R.string.applied_invoice;
	public static final int apply_invoice = R.string.apply_invoice;
	public static final int apply_invoice_success = R.string.apply_invoice_success;
	public static final int applying_invoice = R.string.applying_invoice;
	public static final int bind_wechat_failed = R.string.bind_wechat_failed;
	public static final int bind_wechat_success = R.string.bind_wechat_success;
	public static final int cancel_login = R.string.cancel_login;
	public static final int cannot_be_empty = R.string.cannot_be_empty;
	public static final int confirm_invoice_info = R.string.confirm_invoice_info;
	public static final int consignee = R.string.consignee;
	public static final int download_many_requests = R.string.download_many_requests;
	public static final int email_cannot_be_empty = R.string.email_cannot_be_empty;
	public static final int email_exist = R.string.email_exist;
	public static final int email_is_not_exit = R.string.email_is_not_exit;
	public static final int error_get_package_info = R.string.error_get_package_info;
	public static final int failed_login_by_wechat = R.string.failed_login_by_wechat;
	public static final int failed_to_create_room = R.string.failed_to_create_room;
	public static final int failed_to_get_mac = R.string.failed_to_get_mac;
	public static final int failed_to_get_wechat_pay_info = R.string.failed_to_get_wechat_pay_info;
	public static final int failed_to_join_room = R.string.failed_to_join_room;
	public static final int free = R.string.free;
	public static final int get_captcha = R.string.get_captcha;
	public static final int gv_active_alread_used = R.string.gv_active_alread_used;
	public static final int gv_active_error = R.string.gv_active_error;
	public static final int gv_active_invalid_sn = R.string.gv_active_invalid_sn;
	public static final int gv_active_sn_or_mac_error = R.string.gv_active_sn_or_mac_error;
	public static final int gv_active_success = R.string.gv_active_success;
	public static final int gv_expiration_date = R.string.gv_expiration_date;
	public static final int gv_free_3_month = R.string.gv_free_3_month;
	public static final int gv_start_date = R.string.gv_start_date;
	public static final int invalid_captcha = R.string.invalid_captcha;
	public static final int invoice_title = R.string.invoice_title;
	public static final int join_room_no_room = R.string.join_room_no_room;
	public static final int join_room_too_much = R.string.join_room_too_much;
	public static final int join_room_wrong_password = R.string.join_room_wrong_password;
	public static final int local_wechat_bind = R.string.local_wechat_bind;
	public static final int login_failed = R.string.login_failed;
	public static final int login_huawei_drive = R.string.login_huawei_drive;
	public static final int login_success = R.string.login_success;
	public static final int max_meeting_member = R.string.max_meeting_member;
	public static final int minute = R.string.minute;
	public static final int mobile_exist = R.string.mobile_exist;
	public static final int mobile_is_not_eixst = R.string.mobile_is_not_eixst;
	public static final int month_package_expiration_date = R.string.month_package_expiration_date;
	public static final int network_error = R.string.network_error;
	public static final int network_unavailable_for_join = R.string.network_unavailable_for_join;
	public static final int no_user_package = R.string.no_user_package;
	public static final int only_room_owner_can_open_note = R.string.only_room_owner_can_open_note;
	public static final int password_do_not_match = R.string.password_do_not_match;
	public static final int refuse_login = R.string.refuse_login;
	public static final int register_failed = R.string.register_failed;
	public static final int reset_password_done = R.string.reset_password_done;
	public static final int reset_password_failed = R.string.reset_password_failed;
	public static final int resgiter_success = R.string.resgiter_success;
	public static final int scan_text_info = R.string.scan_text_info;
	public static final int send_captcha_failed = R.string.send_captcha_failed;
	public static final int send_failed = R.string.send_failed;
	public static final int send_success = R.string.send_success;
	public static final int server_error = R.string.server_error;
	public static final int shipping_address = R.string.shipping_address;
	public static final int shipping_mobile = R.string.shipping_mobile;
	public static final int tax_number = R.string.tax_number;
	public static final int time_package_remain = R.string.time_package_remain;
	public static final int unpurchased = R.string.unpurchased;
	public static final int user_no_order = R.string.user_no_order;
	public static final int wx_app_is_not_installed = R.string.wx_app_is_not_installed;
	public static final int yuan = R.string.yuan;
}
