/*
 * Mirrors entries of the generated R.integer table as public int fields, one per resource, each
 * copying the identifier named on its right-hand side. Each field holds a resource identifier, not
 * the integer itself; the actual number, such as an animation duration, comes from
 * Resources.getInteger(id) at run time. Most fields are set by their own initializer, while
 * max_password_length is a blank final that the static block fills in when the class is
 * initialized.
 */
package com.obtenor.paint;

public final class IntegerResources {
	public static final int app_bar_elevation_anim_duration = R.integer.app_bar_elevation_anim_duration;
	public static final int bottom_sheet_slide_duration = R.integer.bottom_sheet_slide_duration;
	public static final int cancel_button_image_alpha = R.integer.cancel_button_image_alpha;
	public static final int config_tooltipAnimTime = R.integer.config_tooltipAnimTime;
	public static final int design_snackbar_text_max_lines = R.integer.design_snackbar_text_max_lines;
	public static final int design_tab_indicator_anim_duration_ms = R.integer.design_tab_indicator_anim_duration_ms;
	public static final int hide_password_duration = R.integer.hide_password_duration;
	/**
	 * Blank final: it has no initializer here, so the static block must assign it exactly once or
	 * compilation fails. Because of that it is never a constant variable, cannot be a switch case
	 * label, and reading it forces this class to initialize.
	 */
	public static final int max_password_length;
	public static final int mtrl_badge_max_character_count = R.integer.mtrl_badge_max_character_count;
	public static final int mtrl_btn_anim_delay_ms = R.integer.mtrl_btn_anim_delay_ms;
	public static final int mtrl_btn_anim_duration_ms = R.integer.mtrl_btn_anim_duration_ms;
	public static final int mtrl_calendar_header_orientation = R.integer.mtrl_calendar_header_orientation;
	public static final int mtrl_calendar_selection_text_lines = R.integer.mtrl_calendar_selection_text_lines;
	public static final int mtrl_calendar_year_selector_span = R.integer.mtrl_calendar_year_selector_span;
	public static final int mtrl_card_anim_delay_ms = R.integer.mtrl_card_anim_delay_ms;
	public static final int mtrl_card_anim_duration_ms = R.integer.mtrl_card_anim_duration_ms;
	public static final int mtrl_chip_anim_duration = R.integer.mtrl_chip_anim_duration;
	public static final int mtrl_tab_indicator_anim_duration_ms = R.integer.mtrl_tab_indicator_anim_duration_ms;
	public static final int show_password_duration = R.integer.show_password_duration;
	public static final int status_bar_notification_info_maxnum = R.integer.status_bar_notification_info_maxnum;
	public static final int subject_fragment_anim_duration = R.integer.subject_fragment_anim_duration;
	public static final int abc_config_activityDefaultDur = R.integer.abc_config_activityDefaultDur;
	public static final int abc_config_activityShortDur = R.integer.abc_config_activityShortDur;
	public static final int ripple_anim_duration = R.integer.ripple_anim_duration;

	static {
		max_password_length = R.integer.max_password_length;
	}
}
