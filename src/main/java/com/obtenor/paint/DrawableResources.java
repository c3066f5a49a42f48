/*
 * Declares a fixed table of named int constants in one final class, each with a distinct value
 * that shares the upper half 0x7f08. Callers read the fields directly; there are no methods and no
 * mutable state. Most fields get their value inline, which makes them compile-time constants that
 * the compiler copies into every class that uses them. Nineteen are blank finals filled in by the
 * static block at the end, so their values are fetched at run time, after the class is
 * initialized. Values rise strictly in declaration order, and that order is also the character
 * order of the names.
 */
package com.obtenor.paint;

/**
 * Being final, the class cannot be subclassed, so no subclass can hide one of these fields with
 * its own static field of the same name. No constructor is declared, so Java supplies the default
 * one, but every member is static and none of them needs an instance.
 */
public final class DrawableResources {
    /**
     * This field starts a contiguous run that ends at abc_vector_test: 86 fields take every value
     * from 0x7f080007 to 0x7f08005c, since 0x5c minus 0x07 is 85. No unused value lies inside this
     * run, so a new field placed here in name order cannot take an in-between number without
     * clashing with a neighbour.
     */
    public static final int abc_ab_share_pack_mtrl_alpha                  = 0x7f080007;
    public static final int abc_action_bar_item_background_material       = 0x7f080008;
    public static final int abc_btn_borderless_material                   = 0x7f080009;
    public static final int abc_btn_check_material                        = 0x7f08000a;
    public static final int abc_btn_check_material_anim                   = 0x7f08000b;
    public static final int abc_btn_check_to_on_mtrl_000                  = 0x7f08000c;
    public static final int abc_btn_check_to_on_mtrl_015                  = 0x7f08000d;
    public static final int abc_btn_colored_material                      = 0x7f08000e;
    public static final int abc_btn_default_mtrl_shape                    = 0x7f08000f;
    public static final int abc_btn_radio_material                        = 0x7f080010;
    public static final int abc_btn_radio_material_anim                   = 0x7f080011;
    public static final int abc_btn_radio_to_on_mtrl_000                  = 0x7f080012;
    public static final int abc_btn_radio_to_on_mtrl_015                  = 0x7f080013;
    public static final int abc_btn_switch_to_on_mtrl_00001               = 0x7f080014;
    public static final int abc_btn_switch_to_on_mtrl_00012               = 0x7f080015;
    public static final int abc_cab_background_internal_bg                = 0x7f080016;
    public static final int abc_cab_background_top_material               = 0x7f080017;
    public static final int abc_cab_background_top_mtrl_alpha             = 0x7f080018;
    public static final int abc_control_background_material               = 0x7f080019;
    public static final int abc_dialog_material_background                = 0x7f08001a;
    public static final int abc_edit_text_material                        = 0x7f08001b;
    public static final int abc_ic_ab_back_material                       = 0x7f08001c;
    public static final int abc_ic_arrow_drop_right_black_24dp            = 0x7f08001d;
    public static final int abc_ic_clear_material                         = 0x7f08001e;
    public static final int abc_ic_commit_search_api_mtrl_alpha           = 0x7f08001f;
    public static final int abc_ic_go_search_api_material                 = 0x7f080020;
    public static final int abc_ic_menu_copy_mtrl_am_alpha                = 0x7f080021;
    public static final int abc_ic_menu_cut_mtrl_alpha                    = 0x7f080022;
    public static final int abc_ic_menu_overflow_material                 = 0x7f080023;
    public static final int abc_ic_menu_paste_mtrl_am_alpha               = 0x7f080024;
    public static final int abc_ic_menu_selectall_mtrl_alpha              = 0x7f080025;
    public static final int abc_ic_menu_share_mtrl_alpha                  = 0x7f080026;
    public static final int abc_ic_search_api_material                    = 0x7f080027;
    public static final int abc_ic_star_black_16dp                        = 0x7f080028;
    public static final int abc_ic_star_black_36dp                        = 0x7f080029;
    public static final int abc_ic_star_black_48dp                        = 0x7f08002a;
    public static final int abc_ic_star_half_black_16dp                   = 0x7f08002b;
    public static final int abc_ic_star_half_black_36dp                   = 0x7f08002c;
    public static final int abc_ic_star_half_black_48dp                   = 0x7f08002d;
    public static final int abc_ic_voice_search_api_material              = 0x7f08002e;
    public static final int abc_item_background_holo_dark                 = 0x7f08002f;
    public static final int abc_item_background_holo_light                = 0x7f080030;
    public static final int abc_list_divider_material                     = 0x7f080031;
    public static final int abc_list_divider_mtrl_alpha                   = 0x7f080032;
    public static final int abc_list_focused_holo                         = 0x7f080033;
    public static final int abc_list_longpressed_holo                     = 0x7f080034;
    public static final int abc_list_pressed_holo_dark                    = 0x7f080035;
    public static final int abc_list_pressed_holo_light                   = 0x7f080036;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080037;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080038;
    public static final int abc_list_selector_disabled_holo_dark          = 0x7f080039;
    public static final int abc_list_selector_disabled_holo_light         = 0x7f08003a;
    public static final int abc_list_selector_holo_dark                   = 0x7f08003b;
    public static final int abc_list_selector_holo_light                  = 0x7f08003c;
    public static final int abc_menu_hardkey_panel_mtrl_mult              = 0x7f08003d;
    public static final int abc_popup_background_mtrl_mult                = 0x7f08003e;
    public static final int abc_ratingbar_indicator_material              = 0x7f08003f;
    public static final int abc_ratingbar_material                        = 0x7f080040;
    public static final int abc_ratingbar_small_material                  = 0x7f080041;
    public static final int abc_scrubber_control_off_mtrl_alpha           = 0x7f080042;
    public static final int abc_scrubber_control_to_pressed_mtrl_000      = 0x7f080043;
    public static final int abc_scrubber_control_to_pressed_mtrl_005      = 0x7f080044;
    public static final int abc_scrubber_primary_mtrl_alpha               = 0x7f080045;
    public static final int abc_scrubber_track_mtrl_alpha                 = 0x7f080046;
    public static final int abc_seekbar_thumb_material                    = 0x7f080047;
    public static final int abc_seekbar_tick_mark_material                = 0x7f080048;
    public static final int abc_seekbar_track_material                    = 0x7f080049;
    public static final int abc_spinner_mtrl_am_alpha                     = 0x7f08004a;
    public static final int abc_spinner_textfield_background_material     = 0x7f08004b;
    public static final int abc_switch_thumb_material                     = 0x7f08004c;
    public static final int abc_switch_track_mtrl_alpha                   = 0x7f08004d;
    public static final int abc_tab_indicator_material                    = 0x7f08004e;
    public static final int abc_tab_indicator_mtrl_alpha                  = 0x7f08004f;
    public static final int abc_text_cursor_material                      = 0x7f080050;
    public static final int abc_text_select_handle_left_mtrl_dark         = 0x7f080051;
    public static final int abc_text_select_handle_left_mtrl_light        = 0x7f080052;
    public static final int abc_text_select_handle_middle_mtrl_dark       = 0x7f080053;
    public static final int abc_text_select_handle_middle_mtrl_light      = 0x7f080054;
    public static final int abc_text_select_handle_right_mtrl_dark        = 0x7f080055;
    public static final int abc_text_select_handle_right_mtrl_light       = 0x7f080056;
    public static final int abc_textfield_activated_mtrl_alpha            = 0x7f080057;
    public static final int abc_textfield_default_mtrl_alpha              = 0x7f080058;
    public static final int abc_textfield_search_activated_mtrl_alpha     = 0x7f080059;
    public static final int abc_textfield_search_default_mtrl_alpha       = 0x7f08005a;
    public static final int abc_textfield_search_material                 = 0x7f08005b;
    public static final int abc_vector_test                               = 0x7f08005c;
    /**
     * The run breaks here. 0x76 minus 0x5c is 26, so the 25 values between abc_vector_test and
     * this field belong to no constant in this class. Code that steps from a known field by adding
     * one would land on such unnamed values.
     */
    public static final int avd_hide_password                             = 0x7f080076;
    public static final int avd_show_password                             = 0x7f080077;
    /**
     * This field and the next two hold the consecutive values 0x7a minus one, 0x7a and 0x7b, and
     * pair a plain name with _normal and _pressed variants. The same naming recurs for button_bg
     * and icon_bg below.
     */
    public static final int base_bg                                       = 0x7f080079;
    public static final int base_bg_normal                                = 0x7f08007a;
    public static final int base_bg_pressed                               = 0x7f08007b;
    /**
     * The eight checkbox and radio fields take 0x93 through 0x9a without a gap. Each state name is
     * followed by its _to_..._animation name, and because names and values are sorted together,
     * each animation value is the state value plus one.
     */
    public static final int btn_checkbox_checked_mtrl                     = 0x7f080093;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080094;
    public static final int btn_checkbox_unchecked_mtrl                   = 0x7f080095;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080096;
    public static final int btn_radio_off_mtrl                            = 0x7f080097;
    public static final int btn_radio_off_to_on_mtrl_animation            = 0x7f080098;
    public static final int btn_radio_on_mtrl                             = 0x7f080099;
    public static final int btn_radio_on_to_off_mtrl_animation            = 0x7f08009a;
    /**
     * Values 0x9b and 0x9c are skipped, so this triple starts at 0x9d.
     */
    public static final int button_bg                                     = 0x7f08009d;
    public static final int button_bg_normal                              = 0x7f08009e;
    public static final int button_bg_pressed                             = 0x7f08009f;
    /**
     * Six consecutive values from 0xca to 0xcf. The gap after button_bg_pressed at 0x9f is 0xca
     * minus 0x9f, which is 43, leaving 42 unnamed values.
     */
    public static final int design_bottom_navigation_item_background      = 0x7f0800ca;
    public static final int design_fab_background                         = 0x7f0800cb;
    public static final int design_ic_visibility                          = 0x7f0800cc;
    public static final int design_ic_visibility_off                      = 0x7f0800cd;
    public static final int design_password_eye                           = 0x7f0800ce;
    public static final int design_snackbar_background                    = 0x7f0800cf;
    /**
     * From here through hwid_auth_button_white the eight fields run from 0xef to 0xf6 with no gap,
     * so the two name prefixes sit back to back in number as well as in name.
     */
    public static final int gv_avatar_bg                                  = 0x7f0800ef;
    public static final int gv_avatar_fg                                  = 0x7f0800f0;
    public static final int hwid_auth_button_background                   = 0x7f0800f1;
    public static final int hwid_auth_button_normal                       = 0x7f0800f2;
    public static final int hwid_auth_button_round_black                  = 0x7f0800f3;
    public static final int hwid_auth_button_round_normal                 = 0x7f0800f4;
    public static final int hwid_auth_button_round_white                  = 0x7f0800f5;
    public static final int hwid_auth_button_white                        = 0x7f0800f6;
    /**
     * These four are blank finals. They get no initializer here and receive their values in the
     * static block at the end of the class. Java requires each one to be assigned exactly once
     * there, so dropping or repeating an assignment fails to compile. Unlike inline constants,
     * they are not compile-time constants: reading one from another class triggers class
     * initialization, and none of them can serve as a switch case label or an annotation element
     * value.
     */
    public static final int ic_close_camera;
    public static final int ic_close_mic;
    public static final int ic_close_speaker;
    public static final int ic_export_image;
    /**
     * Inline values resume, and the ascending order holds across both ways of assigning.
     * ic_close_speaker and ic_export_image get 0x7f080138 and 0x7f080163 in the static block, both
     * below this field's 0x7f08019a.
     */
    public static final int ic_kick_out                                   = 0x7f08019a;
    public static final int ic_maximize                                   = 0x7f0801a7;
    public static final int ic_mtrl_checked_circle                        = 0x7f0801b4;
    public static final int ic_mtrl_chip_checked_black                    = 0x7f0801b5;
    public static final int ic_mtrl_chip_checked_circle                   = 0x7f0801b6;
    public static final int ic_mtrl_chip_close_circle                     = 0x7f0801b7;
    /**
     * ic_office_pen takes 0x7f0801e0, exactly one below ic_open_camera at 0x7f0801e1, which is
     * assigned in the static block.
     */
    public static final int ic_office_pen                                 = 0x7f0801e0;
    /**
     * Seven more blank finals follow. The static block gives them the low digits 0x1e1, 0x1e2,
     * 0x1e4, 0x1e8, 0x1ef, 0x1f0 and 0x1f1. Gaps such as 0x1e3, between ic_open_mic and
     * ic_open_speaker, mean a field's value plus one is not always another field of this class.
     */
    public static final int ic_open_camera;
    public static final int ic_open_mic;
    public static final int ic_open_speaker;
    public static final int ic_page_full_screen;
    public static final int ic_page_next;
    public static final int ic_page_previous;
    public static final int ic_page_shrink;
    /**
     * 0x217 minus 0x1f1 is 38, so 37 values between ic_page_shrink and this field are unnamed.
     */
    public static final int ic_reducing                                   = 0x7f080217;
    public static final int ic_select_brush                               = 0x7f080227;
    public static final int ic_text_scaling                               = 0x7f08025e;
    public static final int ic_we_chat                                    = 0x7f08027f;
    /**
     * This is another plain, _normal and _pressed triple, with consecutive values 0x293 to 0x295.
     */
    public static final int icon_bg                                       = 0x7f080293;
    public static final int icon_bg_normal                                = 0x7f080294;
    public static final int icon_bg_pressed                               = 0x7f080295;
    /**
     * The seven material_ fields take 0x2b2 through 0x2b8 with no gap.
     */
    public static final int material_ic_calendar_black_24dp               = 0x7f0802b2;
    public static final int material_ic_clear_black_24dp                  = 0x7f0802b3;
    public static final int material_ic_edit_black_24dp                   = 0x7f0802b4;
    public static final int material_ic_keyboard_arrow_left_black_24dp    = 0x7f0802b5;
    public static final int material_ic_keyboard_arrow_right_black_24dp   = 0x7f0802b6;
    public static final int material_ic_menu_arrow_down_black_24dp        = 0x7f0802b7;
    public static final int material_ic_menu_arrow_up_black_24dp          = 0x7f0802b8;
    /**
     * Two consecutive values, 0x2c3 and 0x2c4.
     */
    public static final int microphone_disable                            = 0x7f0802c3;
    public static final int microphone_state_enable                       = 0x7f0802c4;
    /**
     * The nine mtrl_ fields take 0x2db through 0x2e3 with no gap. navigation_empty_icon then skips
     * three values to 0x2e7.
     */
    public static final int mtrl_dialog_background                        = 0x7f0802db;
    public static final int mtrl_dropdown_arrow                           = 0x7f0802dc;
    public static final int mtrl_ic_arrow_drop_down                       = 0x7f0802dd;
    public static final int mtrl_ic_arrow_drop_up                         = 0x7f0802de;
    public static final int mtrl_ic_cancel                                = 0x7f0802df;
    public static final int mtrl_ic_error                                 = 0x7f0802e0;
    public static final int mtrl_popupmenu_background                     = 0x7f0802e1;
    public static final int mtrl_popupmenu_background_dark                = 0x7f0802e2;
    public static final int mtrl_tabs_default_indicator                   = 0x7f0802e3;
    public static final int navigation_empty_icon                         = 0x7f0802e7;
    /**
     * From this field through notify_panel_notification_icon_bg, twelve fields take 0x2f9 to 0x304
     * without a gap. The run continues into office_loading, whose 0x305 is set in the static
     * block.
     */
    public static final int notification_action_background                = 0x7f0802f9;
    public static final int notification_bg                               = 0x7f0802fa;
    public static final int notification_bg_low                           = 0x7f0802fb;
    public static final int notification_bg_low_normal                    = 0x7f0802fc;
    public static final int notification_bg_low_pressed                   = 0x7f0802fd;
    public static final int notification_bg_normal                        = 0x7f0802fe;
    public static final int notification_bg_normal_pressed                = 0x7f0802ff;
    public static final int notification_icon_background                  = 0x7f080300;
    public static final int notification_template_icon_bg                 = 0x7f080301;
    public static final int notification_template_icon_low_bg             = 0x7f080302;
    public static final int notification_tile_bg                          = 0x7f080303;
    public static final int notify_panel_notification_icon_bg             = 0x7f080304;
    /**
     * This is a blank final whose static-block value, 0x7f080305, directly follows the 0x7f080304
     * above.
     */
    public static final int office_loading;
    public static final int paste                                         = 0x7f08030d;
    /**
     * In the selected_ group, the choice between inline and static-block assignment is made field
     * by field. Seven of the thirteen fields get their values in the static block; the _pressed
     * variants, selected_paste and selected_point are set inline.
     */
    public static final int selected_delete;
    public static final int selected_delete_normal;
    /**
     * 0x7f080353 closes the delete triple whose other two values, 0x351 and 0x352, are set in the
     * static block. selected_paste then jumps to 0x35a, so 0x354 through 0x359 are unnamed.
     */
    public static final int selected_delete_pressed                       = 0x7f080353;
    public static final int selected_paste                                = 0x7f08035a;
    public static final int selected_paste_normal;
    public static final int selected_paste_pressed                        = 0x7f08035c;
    /**
     * From selected_paste at 0x35a to selected_to_top_pressed at 0x363, ten fields take every
     * value with no gap, moving between inline and static-block assignment as they go.
     */
    public static final int selected_point                                = 0x7f08035d;
    public static final int selected_to_bottom;
    public static final int selected_to_bottom_normal;
    public static final int selected_to_bottom_pressed                    = 0x7f080360;
    public static final int selected_to_top;
    public static final int selected_to_top_normal;
    public static final int selected_to_top_pressed                       = 0x7f080363;
    /**
     * 0x386 minus 0x363 is 35, so 34 values before this field are unnamed.
     */
    public static final int test_custom_background                        = 0x7f080386;
    public static final int tooltip_frame_dark                            = 0x7f080398;
    public static final int tooltip_frame_light                           = 0x7f080399;
    /**
     * The six upsdk_ fields run from 0x3a6 to 0x3ab. 0x3ac is skipped before the user_ fields.
     */
    public static final int upsdk_btn_emphasis_normal_layer               = 0x7f0803a6;
    public static final int upsdk_cancel_bg                               = 0x7f0803a7;
    public static final int upsdk_cancel_normal                           = 0x7f0803a8;
    public static final int upsdk_cancel_pressed_bg                       = 0x7f0803a9;
    public static final int upsdk_third_download_bg                       = 0x7f0803aa;
    public static final int upsdk_update_all_button                       = 0x7f0803ab;
    /**
     * The user_ fields take 0x3ad to 0x3b1 consecutively. The final field holds the largest value
     * in the class, 0x7f0803b1.
     */
    public static final int user_button_bg                                = 0x7f0803ad;
    public static final int user_button_bg_disabled                       = 0x7f0803ae;
    public static final int user_button_bg_pressed                        = 0x7f0803af;
    public static final int user_button_text_color                        = 0x7f0803b0;
    public static final int user_settings_background                      = 0x7f0803b1;

    static {
        // This block runs once, during class initialization, and that finishes before another
        // class can read any of these fields. Each line assigns a field declared above without an
        // initializer, in the same order as the declarations. The values fit the ascending
        // sequence: ic_close_camera's 0x7f08012f lies between hwid_auth_button_white at 0x7f0800f6
        // and ic_kick_out at 0x7f08019a.
        ic_close_camera           = 0x7f08012f;
        ic_close_mic              = 0x7f080133;
        ic_close_speaker          = 0x7f080138;
        ic_export_image           = 0x7f080163;
        ic_open_camera            = 0x7f0801e1;
        ic_open_mic               = 0x7f0801e2;
        ic_open_speaker           = 0x7f0801e4;
        // These four ic_page_ values are 0x1e8, 0x1ef, 0x1f0 and 0x1f1. The last three are
        // consecutive, and six values separate the first from the second.
        ic_page_full_screen       = 0x7f0801e8;
        ic_page_next              = 0x7f0801ef;
        ic_page_previous          = 0x7f0801f0;
        ic_page_shrink            = 0x7f0801f1;
        // This is one above notify_panel_notification_icon_bg's 0x7f080304 and below paste's
        // inline 0x7f08030d, leaving seven values unnamed between them.
        office_loading            = 0x7f080305;
        // With selected_delete_pressed's inline 0x7f080353, these two complete the consecutive
        // triple 0x351 to 0x353.
        selected_delete           = 0x7f080351;
        selected_delete_normal    = 0x7f080352;
        // This lies between selected_paste at 0x35a and selected_paste_pressed at 0x35c, both
        // inline.
        selected_paste_normal     = 0x7f08035b;
        // These four interleave with the inline _pressed fields: 0x35e and 0x35f, then the inline
        // 0x360, then 0x361 and 0x362, then the inline 0x363.
        selected_to_bottom        = 0x7f08035e;
        selected_to_bottom_normal = 0x7f08035f;
        selected_to_top           = 0x7f080361;
        selected_to_top_normal    = 0x7f080362;
    }
}
