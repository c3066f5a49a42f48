/*
 * Exposes the generated R.id view and tag identifiers as public int fields so code can refer to
 * them through this class. Every field copies the R.id entry named on its right-hand side; field
 * names and entry names match throughout, but only the right-hand side decides the value. Most
 * fields take their value from an inline initializer, while a subset are blank finals that the
 * static block at the end assigns when the class is first initialized. The two styles give equal
 * values and differ only in whether a field can be a compile-time constant.
 */
package com.obtenor.paint;

/**
 * Declares no methods and no mutable state; every field is written once, either by its initializer
 * or by the static block, and never changes afterwards.
 */
public final class ViewIds {
	/**
	 * The upper-case field names copy their R.id entry names; what must exist is the entry written
	 * on the right, since a missing R.id member makes this class fail to compile.
	 */
	public static final int TOP_START = R.id.TOP_START;
	public static final int TOP_END = R.id.TOP_END;
	public static final int BOTTOM_START = R.id.BOTTOM_START;
	public static final int BOTTOM_END = R.id.BOTTOM_END;
	/**
	 * The capitalized ids from ChasingDots through Wave are inline initializers, so each is a
	 * constant variable whenever its R.id entry is itself a compile-time constant.
	 */
	public static final int ChasingDots = R.id.ChasingDots;
	public static final int Circle = R.id.Circle;
	public static final int CubeGrid = R.id.CubeGrid;
	public static final int DoubleBounce = R.id.DoubleBounce;
	public static final int FadingCircle = R.id.FadingCircle;
	public static final int FoldingCube = R.id.FoldingCube;
	public static final int MultiplePulse = R.id.MultiplePulse;
	public static final int MultiplePulseRing = R.id.MultiplePulseRing;
	public static final int Pulse = R.id.Pulse;
	public static final int PulseRing = R.id.PulseRing;
	public static final int RotatingCircle = R.id.RotatingCircle;
	public static final int RotatingPlane = R.id.RotatingPlane;
	public static final int ThreeBounce = R.id.ThreeBounce;
	public static final int WanderingCubes = R.id.WanderingCubes;
	public static final int Wave = R.id.Wave;
	/**
	 * First of the blank finals: declared without a value, so the static block below assigns it.
	 * Such a field is never a constant variable, so it cannot appear as a switch case label, and
	 * any read of it from another class forces this class to initialize, running every initializer
	 * and the static block once.
	 */
	public static final int about_me;
	public static final int accessibility_action_clickable_span = R.id.accessibility_action_clickable_span;
	/**
	 * The accessibility_custom_action_ series runs from 0 to 31, 32 fields in all, listed in
	 * string order rather than numeric order: 10 through 19 sit between 1 and 2, and 30 and 31
	 * between 3 and 4. This class gives no guarantee that consecutive suffixes have consecutive
	 * values, so code needing the id for index n must pick the named field rather than compute it.
	 */
	public static final int accessibility_custom_action_0 = R.id.accessibility_custom_action_0;
	public static final int accessibility_custom_action_1 = R.id.accessibility_custom_action_1;
	public static final int accessibility_custom_action_10 = R.id.accessibility_custom_action_10;
	public static final int accessibility_custom_action_11 = R.id.accessibility_custom_action_11;
	public static final int accessibility_custom_action_12 = R.id.accessibility_custom_action_12;
	public static final int accessibility_custom_action_13 = R.id.accessibility_custom_action_13;
	public static final int accessibility_custom_action_14 = R.id.accessibility_custom_action_14;
	public static final int accessibility_custom_action_15 = R.id.accessibility_custom_action_15;
	public static final int accessibility_custom_action_16 = R.id.accessibility_custom_action_16;
	public static final int accessibility_custom_action_17 = R.id.accessibility_custom_action_17;
	public static final int accessibility_custom_action_18 = R.id.accessibility_custom_action_18;
	public static final int accessibility_custom_action_19 = R.id.accessibility_custom_action_19;
	public static final int accessibility_custom_action_2 = R.id.accessibility_custom_action_2;
	public static final int accessibility_custom_action_20 = R.id.accessibility_custom_action_20;
	public static final int accessibility_custom_action_21 = R.id.accessibility_custom_action_21;
	public static final int accessibility_custom_action_22 = R.id.accessibility_custom_action_22;
	public static final int accessibility_custom_action_23 = R.id.accessibility_custom_action_23;
	public static final int accessibility_custom_action_24 = R.id.accessibility_custom_action_24;
	public static final int accessibility_custom_action_25 = R.id.accessibility_custom_action_25;
	public static final int accessibility_custom_action_26 = R.id.accessibility_custom_action_26;
	public static final int accessibility_custom_action_27 = R.id.accessibility_custom_action_27;
	public static final int accessibility_custom_action_28 = R.id.accessibility_custom_action_28;
	public static final int accessibility_custom_action_29 = R.id.accessibility_custom_action_29;
	public static final int accessibility_custom_action_3 = R.id.accessibility_custom_action_3;
	public static final int accessibility_custom_action_30 = R.id.accessibility_custom_action_30;
	public static final int accessibility_custom_action_31 = R.id.accessibility_custom_action_31;
	public static final int accessibility_custom_action_4 = R.id.accessibility_custom_action_4;
	public static final int accessibility_custom_action_5 = R.id.accessibility_custom_action_5;
	public static final int accessibility_custom_action_6 = R.id.accessibility_custom_action_6;
	public static final int accessibility_custom_action_7 = R.id.accessibility_custom_action_7;
	public static final int accessibility_custom_action_8 = R.id.accessibility_custom_action_8;
	public static final int accessibility_custom_action_9 = R.id.accessibility_custom_action_9;
	/**
	 * account is assigned in the static block rather than inline; the declarations and the block
	 * are kept in step, so adding or removing a blank final here means editing the block too, and
	 * the compiler rejects a blank final left unassigned or assigned twice.
	 */
	public static final int account;
	/**
	 * The action_ run holds inline-initialized ids; when the R.id entries are constants, javac
	 * copies these values into every class that reads them, so a regenerated R reaches those
	 * readers only once they are recompiled.
	 */
	public static final int action = R.id.action;
	public static final int action0 = R.id.action0;
	public static final int action_bar = R.id.action_bar;
	public static final int action_bar_activity_content = R.id.action_bar_activity_content;
	public static final int action_bar_container = R.id.action_bar_container;
	public static final int action_bar_root = R.id.action_bar_root;
	public static final int action_bar_spinner = R.id.action_bar_spinner;
	public static final int action_bar_subtitle = R.id.action_bar_subtitle;
	public static final int action_bar_title = R.id.action_bar_title;
	public static final int action_container = R.id.action_container;
	public static final int action_context_bar = R.id.action_context_bar;
	public static final int action_divider = R.id.action_divider;
	public static final int action_image = R.id.action_image;
	public static final int action_menu_divider = R.id.action_menu_divider;
	public static final int action_menu_presenter = R.id.action_menu_presenter;
	public static final int action_mode_bar = R.id.action_mode_bar;
	public static final int action_mode_bar_stub = R.id.action_mode_bar_stub;
	public static final int action_mode_close_button = R.id.action_mode_close_button;
	public static final int action_text = R.id.action_text;
	public static final int actions = R.id.actions;
	/**
	 * active sits between inline fields yet is a blank final; its position in the list does not
	 * matter, only that the static block sets it, and class initialization completes that block
	 * before another class's read sees the value.
	 */
	public static final int active;
	public static final int active_layout = R.id.active_layout;
	public static final int activity_chooser_view_content = R.id.activity_chooser_view_content;
	public static final int add = R.id.add;
	public static final int allsize_textview = R.id.allsize_textview;
	public static final int alertTitle = R.id.alertTitle;
	public static final int always = R.id.always;
	public static final int app_name = R.id.app_name;
	public static final int appsize_textview = R.id.appsize_textview;
	public static final int async = R.id.async;
	public static final int auto = R.id.auto;
	public static final int back;
	public static final int beginning = R.id.beginning;
	public static final int bind_wechat;
	public static final int blocking = R.id.blocking;
	public static final int bottom = R.id.bottom;
	public static final int buttonPanel = R.id.buttonPanel;
	/**
	 * cancel, captcha, confirm and back interleave with inline neighbors such as cancel_action and
	 * confirm_button; whether a field is blank or not can be told only from its own declaration
	 * line.
	 */
	public static final int cancel;
	public static final int cancel_action = R.id.cancel_action;
	public static final int cancel_bg = R.id.cancel_bg;
	public static final int cancel_button = R.id.cancel_button;
	public static final int cancel_imageview = R.id.cancel_imageview;
	public static final int captcha;
	public static final int card = R.id.card;
	public static final int center = R.id.center;
	public static final int checkbox = R.id.checkbox;
	public static final int checked = R.id.checked;
	public static final int chip = R.id.chip;
	public static final int chip1 = R.id.chip1;
	public static final int chip2 = R.id.chip2;
	public static final int chip3 = R.id.chip3;
	public static final int chip_group = R.id.chip_group;
	public static final int chronometer = R.id.chronometer;
	public static final int clear_text = R.id.clear_text;
	public static final int collapseActionView = R.id.collapseActionView;
	public static final int confirm;
	public static final int confirm_button = R.id.confirm_button;
	public static final int confirm_password;
	public static final int consignee;
	public static final int container = R.id.container;
	public static final int content = R.id.content;
	public static final int contentPanel = R.id.contentPanel;
	public static final int content_layout = R.id.content_layout;
	public static final int content_textview = R.id.content_textview;
	public static final int coordinator = R.id.coordinator;
	public static final int create;
	public static final int custom = R.id.custom;
	public static final int customPanel = R.id.customPanel;
	public static final int cut = R.id.cut;
	public static final int date_picker_actions = R.id.date_picker_actions;
	public static final int decor_content_parent = R.id.decor_content_parent;
	public static final int default_activity_button = R.id.default_activity_button;
	public static final int description;
	public static final int design_bottom_sheet = R.id.design_bottom_sheet;
	public static final int design_menu_item_action_area = R.id.design_menu_item_action_area;
	public static final int design_menu_item_action_area_stub = R.id.design_menu_item_action_area_stub;
	public static final int design_menu_item_text = R.id.design_menu_item_text;
	public static final int design_navigation_view = R.id.design_navigation_view;
	public static final int dialog_button = R.id.dialog_button;
	public static final int disableHome = R.id.disableHome;
	public static final int divider = R.id.divider;
	public static final int download_info_progress = R.id.download_info_progress;
	public static final int dropdown_menu = R.id.dropdown_menu;
	public static final int edit_query = R.id.edit_query;
	public static final int enable_service_text = R.id.enable_service_text;
	public static final int end = R.id.end;
	public static final int end_padder = R.id.end_padder;
	/**
	 * A switch over view ids can use inline fields such as password_toggle as case labels when
	 * their R.id entries are constants, but never blank finals such as et_password; comparing with
	 * == in an if/else chain gives the same result for both kinds.
	 */
	public static final int et_key;
	public static final int et_meeting_number;
	public static final int et_password;
	public static final int expand_activities_button = R.id.expand_activities_button;
	public static final int expanded_menu = R.id.expanded_menu;
	public static final int fade = R.id.fade;
	public static final int fill = R.id.fill;
	public static final int filled = R.id.filled;
	public static final int fixed = R.id.fixed;
	public static final int floating = R.id.floating;
	public static final int forever = R.id.forever;
	public static final int forgot_password;
	public static final int get_captcha;
	public static final int ghost_view = R.id.ghost_view;
	public static final int ghost_view_holder = R.id.ghost_view_holder;
	public static final int gone = R.id.gone;
	public static final int group_divider = R.id.group_divider;
	public static final int gv_avatar_image;
	public static final int gv_user_text;
	/**
	 * hms_message_text and the two hms_ ids after it are inline initializers, so when their values
	 * are constants, reading them from elsewhere does not by itself make this class initialize.
	 */
	public static final int hms_message_text = R.id.hms_message_text;
	public static final int hms_progress_bar = R.id.hms_progress_bar;
	public static final int hms_progress_text = R.id.hms_progress_text;
	public static final int home = R.id.home;
	public static final int homeAsUp = R.id.homeAsUp;
	/**
	 * The eleven hwid_ ids split by name into button theme, color policy and corner radius groups;
	 * each holds only its R.id value, and nothing in this class ties the groups together.
	 */
	public static final int hwid_button_theme_full_title = R.id.hwid_button_theme_full_title;
	public static final int hwid_button_theme_no_title = R.id.hwid_button_theme_no_title;
	public static final int hwid_color_policy_black = R.id.hwid_color_policy_black;
	public static final int hwid_color_policy_blue = R.id.hwid_color_policy_blue;
	public static final int hwid_color_policy_gray = R.id.hwid_color_policy_gray;
	public static final int hwid_color_policy_red = R.id.hwid_color_policy_red;
	public static final int hwid_color_policy_white = R.id.hwid_color_policy_white;
	public static final int hwid_color_policy_white_with_border = R.id.hwid_color_policy_white_with_border;
	public static final int hwid_corner_radius_large = R.id.hwid_corner_radius_large;
	public static final int hwid_corner_radius_medium = R.id.hwid_corner_radius_medium;
	public static final int hwid_corner_radius_small = R.id.hwid_corner_radius_small;
	public static final int icon = R.id.icon;
	public static final int icon_group = R.id.icon_group;
	public static final int ifRoom = R.id.ifRoom;
	public static final int image = R.id.image;
	/**
	 * info and the three invoice_ ids after it are blank finals; their static-block lines follow
	 * in the same sequence.
	 */
	public static final int info;
	public static final int invoice_info;
	public static final int invoice_status;
	public static final int invoice_title;
	public static final int italic = R.id.italic;
	public static final int item_avatar;
	public static final int item_touch_helper_previous_elevation = R.id.item_touch_helper_previous_elevation;
	public static final int item_video = R.id.item_video;
	/**
	 * item_video_parent is a blank final while item_video just above it is initialized inline, so
	 * the two behave differently as switch labels even though both are plain R.id copies.
	 */
	public static final int item_video_parent;
	/**
	 * The six iv_ ids from iv_kick_out to iv_video are all blank finals, assigned together in the
	 * static block in the same order as declared here.
	 */
	public static final int iv_kick_out;
	public static final int iv_maximize;
	public static final int iv_mic;
	public static final int iv_reducing;
	public static final int iv_speaker;
	public static final int iv_video;
	public static final int join;
	public static final int label_account;
	public static final int labeled = R.id.labeled;
	public static final int largeLabel = R.id.largeLabel;
	public static final int left = R.id.left;
	public static final int line1 = R.id.line1;
	public static final int line3 = R.id.line3;
	public static final int listMode = R.id.listMode;
	public static final int list_item = R.id.list_item;
	public static final int local_purchase = R.id.local_purchase;
	public static final int local_wechat;
	public static final int local_wechat_text;
	public static final int login_in;
	public static final int login_wechat;
	public static final int logout;
	public static final int masked = R.id.masked;
	public static final int media_actions = R.id.media_actions;
	public static final int message = R.id.message;
	public static final int middle = R.id.middle;
	public static final int mini = R.id.mini;
	public static final int mobile;
	public static final int month_grid = R.id.month_grid;
	public static final int month_navigation_bar = R.id.month_navigation_bar;
	public static final int month_navigation_fragment_toggle = R.id.month_navigation_fragment_toggle;
	public static final int month_navigation_next = R.id.month_navigation_next;
	public static final int month_navigation_previous = R.id.month_navigation_previous;
	public static final int month_package;
	public static final int month_title = R.id.month_title;
	/**
	 * The mtrl_calendar_ and mtrl_picker_ runs are inline ids grouped by prefix; an entry removed
	 * from R.id breaks compilation of this class at the matching line rather than failing later at
	 * run time.
	 */
	public static final int mtrl_calendar_day_selector_frame = R.id.mtrl_calendar_day_selector_frame;
	public static final int mtrl_calendar_days_of_week = R.id.mtrl_calendar_days_of_week;
	public static final int mtrl_calendar_frame = R.id.mtrl_calendar_frame;
	public static final int mtrl_calendar_main_pane = R.id.mtrl_calendar_main_pane;
	public static final int mtrl_calendar_months = R.id.mtrl_calendar_months;
	public static final int mtrl_calendar_selection_frame = R.id.mtrl_calendar_selection_frame;
	public static final int mtrl_calendar_text_input_frame = R.id.mtrl_calendar_text_input_frame;
	public static final int mtrl_calendar_year_selector_frame = R.id.mtrl_calendar_year_selector_frame;
	public static final int mtrl_card_checked_layer_id = R.id.mtrl_card_checked_layer_id;
	public static final int mtrl_child_content_container = R.id.mtrl_child_content_container;
	public static final int mtrl_internal_children_alpha_tag = R.id.mtrl_internal_children_alpha_tag;
	public static final int mtrl_motion_snapshot_view = R.id.mtrl_motion_snapshot_view;
	public static final int mtrl_picker_fullscreen = R.id.mtrl_picker_fullscreen;
	public static final int mtrl_picker_header = R.id.mtrl_picker_header;
	public static final int mtrl_picker_header_selection_text = R.id.mtrl_picker_header_selection_text;
	public static final int mtrl_picker_header_title_and_selection = R.id.mtrl_picker_header_title_and_selection;
	public static final int mtrl_picker_header_toggle = R.id.mtrl_picker_header_toggle;
	public static final int mtrl_picker_text_input_date = R.id.mtrl_picker_text_input_date;
	public static final int mtrl_picker_text_input_range_end = R.id.mtrl_picker_text_input_range_end;
	public static final int mtrl_picker_text_input_range_start = R.id.mtrl_picker_text_input_range_start;
	public static final int mtrl_picker_title_text = R.id.mtrl_picker_title_text;
	public static final int multiply = R.id.multiply;
	/**
	 * my_orders, my_package, name, new_password, and order_list through paid_date are blank finals
	 * set in the static block, so none of them can be a switch case label.
	 */
	public static final int my_orders;
	public static final int my_package;
	public static final int name;
	public static final int name_layout = R.id.name_layout;
	public static final int name_textview = R.id.name_textview;
	public static final int navigation_header_container = R.id.navigation_header_container;
	public static final int never = R.id.never;
	public static final int new_password;
	public static final int none = R.id.none;
	public static final int normal = R.id.normal;
	public static final int notification_background = R.id.notification_background;
	public static final int notification_main_column = R.id.notification_main_column;
	public static final int notification_main_column_container = R.id.notification_main_column_container;
	public static final int off = R.id.off;
	public static final int on = R.id.on;
	public static final int order_list;
	public static final int order_sn;
	public static final int other_wechat_qr;
	public static final int outline = R.id.outline;
	public static final int package_layout = R.id.package_layout;
	public static final int package_name;
	public static final int paid_date;
	public static final int parallax = R.id.parallax;
	public static final int parentPanel = R.id.parentPanel;
	public static final int parent_matrix = R.id.parent_matrix;
	public static final int password;
	public static final int password_toggle = R.id.password_toggle;
	public static final int pay_wechat_local;
	public static final int pin = R.id.pin;
	public static final int price;
	public static final int price_layout = R.id.price_layout;
	public static final int progress_circular = R.id.progress_circular;
	public static final int progress_horizontal = R.id.progress_horizontal;
	public static final int purchase_package;
	public static final int quit_meeting;
	public static final int radio = R.id.radio;
	/**
	 * The nine register_ ids, register through register_password, are blank finals that the static
	 * block sets in one contiguous run.
	 */
	public static final int register;
	public static final int register_by_email;
	/**
	 * register_by_moblle matches its R.id entry name letter for letter; renaming the field alone
	 * changes no value, while the right-hand side must keep naming an entry that exists.
	 */
	public static final int register_by_moblle;
	public static final int register_by_wechat;
	public static final int register_captcha;
	public static final int register_confirm;
	public static final int register_email;
	public static final int register_mobile;
	public static final int register_password;
	public static final int right = R.id.right;
	public static final int right_icon = R.id.right_icon;
	public static final int right_side = R.id.right_side;
	/**
	 * room_id and room_password are inline, while et_meeting_number and et_password earlier are
	 * blank finals; comparing a view id against any of them with == works the same, since at run
	 * time each holds only its copied R.id int.
	 */
	public static final int room_id = R.id.room_id;
	public static final int room_info_layout = R.id.room_info_layout;
	public static final int room_password = R.id.room_password;
	public static final int rounded = R.id.rounded;
	public static final int row_index_key = R.id.row_index_key;
	public static final int rtc_video_view = R.id.rtc_video_view;
	public static final int save_non_transition_alpha = R.id.save_non_transition_alpha;
	public static final int save_overlay_view = R.id.save_overlay_view;
	public static final int scale = R.id.scale;
	public static final int scan_hint = R.id.scan_hint;
	/**
	 * scan_text is a blank final though scan_hint just above is inline; placing a new field next
	 * to a similar name does not decide its style, its own declaration does.
	 */
	public static final int scan_text;
	public static final int screen = R.id.screen;
	public static final int scrollIndicatorDown = R.id.scrollIndicatorDown;
	public static final int scrollIndicatorUp = R.id.scrollIndicatorUp;
	public static final int scrollView = R.id.scrollView;
	public static final int scroll_layout = R.id.scroll_layout;
	public static final int scrollable = R.id.scrollable;
	public static final int search_badge = R.id.search_badge;
	public static final int search_bar = R.id.search_bar;
	public static final int search_button = R.id.search_button;
	public static final int search_close_btn = R.id.search_close_btn;
	public static final int search_edit_frame = R.id.search_edit_frame;
	public static final int search_go_btn = R.id.search_go_btn;
	public static final int search_mag_icon = R.id.search_mag_icon;
	public static final int search_plate = R.id.search_plate;
	public static final int search_src_text = R.id.search_src_text;
	public static final int search_voice_btn = R.id.search_voice_btn;
	public static final int select_dialog_listview = R.id.select_dialog_listview;
	public static final int selected = R.id.selected;
	public static final int shipping_address;
	public static final int shortcut = R.id.shortcut;
	public static final int showCustom = R.id.showCustom;
	public static final int showHome = R.id.showHome;
	public static final int showTitle = R.id.showTitle;
	public static final int size_layout = R.id.size_layout;
	public static final int slide = R.id.slide;
	public static final int smallLabel = R.id.smallLabel;
	public static final int snackbar_action = R.id.snackbar_action;
	public static final int snackbar_text = R.id.snackbar_text;
	public static final int spacer = R.id.spacer;
	public static final int spin_kit = R.id.spin_kit;
	public static final int split_action_bar = R.id.split_action_bar;
	public static final int src_atop = R.id.src_atop;
	public static final int src_in = R.id.src_in;
	public static final int src_over = R.id.src_over;
	public static final int start = R.id.start;
	public static final int status_bar_latest_event_content = R.id.status_bar_latest_event_content;
	public static final int stretch = R.id.stretch;
	public static final int subject_content;
	public static final int submenuarrow = R.id.submenuarrow;
	public static final int submit_area = R.id.submit_area;
	public static final int tabMode = R.id.tabMode;
	public static final int tag_accessibility_actions = R.id.tag_accessibility_actions;
	public static final int tag_accessibility_clickable_spans = R.id.tag_accessibility_clickable_spans;
	public static final int tag_accessibility_heading = R.id.tag_accessibility_heading;
	public static final int tag_accessibility_pane_title = R.id.tag_accessibility_pane_title;
	public static final int tag_screen_reader_focusable = R.id.tag_screen_reader_focusable;
	public static final int tag_transition_group = R.id.tag_transition_group;
	public static final int tag_unhandled_key_event_manager = R.id.tag_unhandled_key_event_manager;
	public static final int tag_unhandled_key_listeners = R.id.tag_unhandled_key_listeners;
	public static final int tax_number;
	public static final int test_checkbox_android_button_tint = R.id.test_checkbox_android_button_tint;
	public static final int test_checkbox_app_button_tint = R.id.test_checkbox_app_button_tint;
	public static final int test_radiobutton_android_button_tint = R.id.test_radiobutton_android_button_tint;
	public static final int test_radiobutton_app_button_tint = R.id.test_radiobutton_app_button_tint;
	public static final int text = R.id.text;
	public static final int text2 = R.id.text2;
	public static final int textSpacerNoButtons = R.id.textSpacerNoButtons;
	public static final int textSpacerNoTitle = R.id.textSpacerNoTitle;
	public static final int text_input_end_icon = R.id.text_input_end_icon;
	public static final int text_input_start_icon = R.id.text_input_start_icon;
	public static final int textinput_counter = R.id.textinput_counter;
	public static final int textinput_error = R.id.textinput_error;
	public static final int textinput_helper_text = R.id.textinput_helper_text;
	public static final int textinput_placeholder = R.id.textinput_placeholder;
	public static final int textinput_prefix_text = R.id.textinput_prefix_text;
	public static final int textinput_suffix_text = R.id.textinput_suffix_text;
	public static final int third_app_dl_progress_text = R.id.third_app_dl_progress_text;
	public static final int third_app_dl_progressbar = R.id.third_app_dl_progressbar;
	public static final int third_app_warn_text = R.id.third_app_warn_text;
	public static final int time = R.id.time;
	public static final int time_package;
	public static final int title = R.id.title;
	public static final int titleDividerNoCustom = R.id.titleDividerNoCustom;
	public static final int title_template = R.id.title_template;
	public static final int tools;
	public static final int top = R.id.top;
	public static final int topPanel = R.id.topPanel;
	public static final int touch_outside = R.id.touch_outside;
	public static final int transition_current_scene = R.id.transition_current_scene;
	public static final int transition_layout_save = R.id.transition_layout_save;
	public static final int transition_position = R.id.transition_position;
	public static final int transition_scene_layoutid_cache = R.id.transition_scene_layoutid_cache;
	public static final int transition_transform = R.id.transition_transform;
	public static final int tv_version;
	public static final int unchecked = R.id.unchecked;
	public static final int uniform = R.id.uniform;
	public static final int unlabeled = R.id.unlabeled;
	public static final int up = R.id.up;
	public static final int upgrade;
	public static final int upgrade_pro;
	public static final int useLogo = R.id.useLogo;
	public static final int user_name;
	public static final int version_layout = R.id.version_layout;
	public static final int version_textview = R.id.version_textview;
	public static final int view_offset_helper = R.id.view_offset_helper;
	public static final int visible = R.id.visible;
	public static final int wechat_qr;
	public static final int withText = R.id.withText;
	public static final int withinBounds = R.id.withinBounds;
	public static final int wrap_content = R.id.wrap_content;
	/**
	 * Last inline initializer; the inline initializers run in declaration order before the static
	 * block below, though none of them depends on another.
	 */
	public static final int zero_corner_chip = R.id.zero_corner_chip;

	static {
		// Runs once, when the class is first initialized, after all the field initializers above,
		// because Java executes static initializers in textual order. Each assignment reads a
		// different R.id entry, so their relative order has no effect. If any read throws,
		// initialization fails: the first use reports the error, wrapped in
		// ExceptionInInitializerError unless it is already an Error, and every later use of
		// ViewIds throws NoClassDefFoundError.
		about_me = R.id.about_me;
		account = R.id.account;
		active = R.id.active;
		back = R.id.back;
		bind_wechat = R.id.bind_wechat;
		cancel = R.id.cancel;
		captcha = R.id.captcha;
		confirm = R.id.confirm;
		confirm_password = R.id.confirm_password;
		consignee = R.id.consignee;
		create = R.id.create;
		description = R.id.description;
		// Each line pairs a blank final with the same-named R.id entry; a line naming a different
		// entry would still compile and silently give the field another view's id.
		et_key = R.id.et_key;
		et_meeting_number = R.id.et_meeting_number;
		et_password = R.id.et_password;
		forgot_password = R.id.forgot_password;
		get_captcha = R.id.get_captcha;
		gv_avatar_image = R.id.gv_avatar_image;
		gv_user_text = R.id.gv_user_text;
		info = R.id.info;
		invoice_info = R.id.invoice_info;
		invoice_status = R.id.invoice_status;
		invoice_title = R.id.invoice_title;
		item_avatar = R.id.item_avatar;
		item_video_parent = R.id.item_video_parent;
		iv_kick_out = R.id.iv_kick_out;
		iv_maximize = R.id.iv_maximize;
		iv_mic = R.id.iv_mic;
		iv_reducing = R.id.iv_reducing;
		iv_speaker = R.id.iv_speaker;
		iv_video = R.id.iv_video;
		join = R.id.join;
		label_account = R.id.label_account;
		local_wechat = R.id.local_wechat;
		local_wechat_text = R.id.local_wechat_text;
		login_in = R.id.login_in;
		login_wechat = R.id.login_wechat;
		logout = R.id.logout;
		mobile = R.id.mobile;
		month_package = R.id.month_package;
		my_orders = R.id.my_orders;
		my_package = R.id.my_package;
		name = R.id.name;
		new_password = R.id.new_password;
		order_list = R.id.order_list;
		order_sn = R.id.order_sn;
		other_wechat_qr = R.id.other_wechat_qr;
		package_name = R.id.package_name;
		paid_date = R.id.paid_date;
		password = R.id.password;
		pay_wechat_local = R.id.pay_wechat_local;
		price = R.id.price;
		purchase_package = R.id.purchase_package;
		quit_meeting = R.id.quit_meeting;
		register = R.id.register;
		register_by_email = R.id.register_by_email;
		register_by_moblle = R.id.register_by_moblle;
		register_by_wechat = R.id.register_by_wechat;
		register_captcha = R.id.register_captcha;
		register_confirm = R.id.register_confirm;
		register_email = R.id.register_email;
		register_mobile = R.id.register_mobile;
		register_password = R.id.register_password;
		scan_text = R.id.scan_text;
		shipping_address = R.id.shipping_address;
		subject_content = R.id.subject_content;
		tax_number = R.id.tax_number;
		time_package = R.id.time_package;
		tools = R.id.tools;
		tv_version = R.id.tv_version;
		upgrade = R.id.upgrade;
		upgrade_pro = R.id.upgrade_pro;
		user_name = R.id.user_name;
		// Last assignment; adding a blank final above needs a matching line in this block, and
		// deleting a declaration needs its line here removed too, since an assignment to an
		// undeclared name does not compile.
		wechat_qr = R.id.wechat_qr;
	}

}
