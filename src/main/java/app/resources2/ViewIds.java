/*
 * Names a fixed set of integer constants whose values climb strictly as the names sort in ASCII
 * order, so upper-case names such as BOTTOM_END come first and accessibility_custom_action_10
 * lands before accessibility_custom_action_2. Most fields take a literal on their declaration and
 * are compile-time constants that other classes copy in when they compile. The rest are blank
 * finals that the static block assigns once each; those are read from this class at run time, and
 * the first such read runs the static block. The values here sit below those in DrawableIds, so
 * the two classes share no number.
 */
package app.resources2;

/**
 * Declares no methods and no constructor, so its only behaviour is class initialization; a changed
 * literal here does not reach classes compiled earlier until they are recompiled, while a changed
 * value in the static block does.
 */
public final class ViewIds {
    /**
     * The four upper-case names come first because capital letters precede lower-case ones in
     * ASCII; the BOTTOM pair ends at 2131296258 and the TOP pair starts at 2131296276, with no
     * field in this class between them.
     */
    public static final int BOTTOM_END = 2131296257;
    public static final int BOTTOM_START = 2131296258;
    public static final int TOP_END = 2131296276;
    public static final int TOP_START = 2131296277;
    public static final int accessibility_action_clickable_span = 2131296284;
    /**
     * The numbered actions follow string order, not numeric order: _0 is 2131296285, _1 is
     * 2131296286, then _10 through _19 take 2131296287 to 2131296296 before _2 at 2131296297, and
     * _3 (2131296308) follows _29 (2131296307). Adding an index to _0 therefore does not give the
     * matching field: _0 plus 2 is 2131296287, which is _10.
     */
    public static final int accessibility_custom_action_0 = 2131296285;
    public static final int accessibility_custom_action_1 = 2131296286;
    public static final int accessibility_custom_action_10 = 2131296287;
    public static final int accessibility_custom_action_11 = 2131296288;
    public static final int accessibility_custom_action_12 = 2131296289;
    public static final int accessibility_custom_action_13 = 2131296290;
    public static final int accessibility_custom_action_14 = 2131296291;
    public static final int accessibility_custom_action_15 = 2131296292;
    public static final int accessibility_custom_action_16 = 2131296293;
    public static final int accessibility_custom_action_17 = 2131296294;
    public static final int accessibility_custom_action_18 = 2131296295;
    public static final int accessibility_custom_action_19 = 2131296296;
    public static final int accessibility_custom_action_2 = 2131296297;
    public static final int accessibility_custom_action_20 = 2131296298;
    public static final int accessibility_custom_action_21 = 2131296299;
    public static final int accessibility_custom_action_22 = 2131296300;
    public static final int accessibility_custom_action_23 = 2131296301;
    public static final int accessibility_custom_action_24 = 2131296302;
    public static final int accessibility_custom_action_25 = 2131296303;
    public static final int accessibility_custom_action_26 = 2131296304;
    public static final int accessibility_custom_action_27 = 2131296305;
    public static final int accessibility_custom_action_28 = 2131296306;
    public static final int accessibility_custom_action_29 = 2131296307;
    public static final int accessibility_custom_action_3 = 2131296308;
    public static final int accessibility_custom_action_30 = 2131296309;
    public static final int accessibility_custom_action_31 = 2131296310;
    public static final int accessibility_custom_action_4 = 2131296311;
    public static final int accessibility_custom_action_5 = 2131296312;
    public static final int accessibility_custom_action_6 = 2131296313;
    public static final int accessibility_custom_action_7 = 2131296314;
    public static final int accessibility_custom_action_8 = 2131296315;
    public static final int accessibility_custom_action_9 = 2131296316;
    /**
     * The action_* names run from 2131296321 to 2131296339 and actions follows at 2131296342,
     * since '_' sorts before 's'; skipped numbers such as 2131296328 and 2131296333 belong to no
     * field in this class.
     */
    public static final int action_bar = 2131296321;
    public static final int action_bar_activity_content = 2131296322;
    public static final int action_bar_container = 2131296323;
    public static final int action_bar_root = 2131296324;
    public static final int action_bar_spinner = 2131296325;
    public static final int action_bar_subtitle = 2131296326;
    public static final int action_bar_title = 2131296327;
    public static final int action_container = 2131296329;
    public static final int action_context_bar = 2131296330;
    public static final int action_divider = 2131296331;
    public static final int action_image = 2131296332;
    public static final int action_menu_divider = 2131296334;
    public static final int action_menu_presenter = 2131296335;
    public static final int action_mode_bar = 2131296336;
    public static final int action_mode_bar_stub = 2131296337;
    public static final int action_mode_close_button = 2131296338;
    public static final int action_text = 2131296339;
    public static final int actions = 2131296342;
    public static final int activity_chooser_view_content = 2131296346;
    public static final int add = 2131296348;
    public static final int alertTitle = 2131296362;
    public static final int async = 2131296371;
    public static final int auto = 2131296372;
    public static final int blocking = 2131296394;
    public static final int bottom = 2131296399;
    public static final int buttonPanel = 2131296412;
    /**
     * The six button_select_* values are consecutive, 2131296417 to 2131296422, in the order doc,
     * file, music, ncc, picture, video; buttonPanel sits below them at 2131296412 because 'P'
     * sorts before '_'.
     */
    public static final int button_select_doc = 2131296417;
    public static final int button_select_file = 2131296418;
    public static final int button_select_music = 2131296419;
    public static final int button_select_ncc = 2131296420;
    public static final int button_select_picture = 2131296421;
    public static final int button_select_video = 2131296422;
    public static final int cancel_button = 2131296428;
    /**
     * These blank finals get no value on their line; each is assigned exactly once in the static
     * block, and the compiler rejects the class if an assignment there is removed or duplicated.
     * The seven categorg_* fields take 2131296436 to 2131296442 with no gap, and
     * category_path_select_view takes the next number, 2131296443, because 'g' sorts before 'y'.
     */
    public static final int categorg_icon_list;
    public static final int categorg_icon_tile;
    public static final int categorg_image_empty;
    public static final int categorg_list_linear;
    public static final int categorg_text_list;
    public static final int categorg_text_tile;
    public static final int categorg_tile_linear;
    public static final int category_path_select_view;
    public static final int center = 2131296448;
    /**
     * checkbox (2131296458) precedes checked (2131296459) because 'b' sorts before 'e', and the
     * chip fields follow at 2131296460 onward.
     */
    public static final int checkbox = 2131296458;
    public static final int checked = 2131296459;
    public static final int chip = 2131296460;
    public static final int chip1 = 2131296461;
    public static final int chip2 = 2131296462;
    public static final int chip3 = 2131296463;
    public static final int chip_group = 2131296464;
    public static final int chronometer = 2131296466;
    public static final int clear_text = 2131296477;
    public static final int confirm_button = 2131296498;
    public static final int container = 2131296503;
    public static final int content = 2131296504;
    public static final int contentPanel = 2131296505;
    public static final int coordinator = 2131296513;
    /**
     * current_root is set in the static block to 2131296532, which slots between coordinator
     * (2131296513) and custom (2131296533) in the same ascending sequence as the literal fields.
     */
    public static final int current_root;
    public static final int custom = 2131296533;
    public static final int customPanel = 2131296534;
    public static final int cut = 2131296548;
    public static final int daohang = 2131296549;
    public static final int date_picker_actions = 2131296551;
    public static final int decor_content_parent = 2131296552;
    public static final int default_activity_button = 2131296553;
    public static final int design_bottom_sheet = 2131296559;
    public static final int design_menu_item_action_area = 2131296560;
    public static final int design_menu_item_action_area_stub = 2131296561;
    public static final int design_menu_item_text = 2131296562;
    public static final int design_navigation_view = 2131296563;
    public static final int dialog_button = 2131296566;
    public static final int dir_name;
    /**
     * The doc_* group breaks its run after doc_image_empty: doc_icon_list to doc_image_empty are
     * 2131296577 to 2131296579, then doc_list_linear jumps to 2131296582 and the rest climb to
     * 2131296585. So doc_text_list minus doc_icon_list is 6, where the same difference in the
     * gap-free categorg_* group is 4.
     */
    public static final int doc_icon_list;
    public static final int doc_icon_tile;
    public static final int doc_image_empty;
    public static final int doc_list_linear;
    public static final int doc_text_list;
    public static final int doc_text_tile;
    public static final int doc_tile_linear;
    public static final int dropdown_menu = 2131296595;
    public static final int edit_query = 2131296598;
    public static final int end = 2131296606;
    public static final int expand_activities_button = 2131296633;
    public static final int expanded_menu = 2131296634;
    public static final int fade = 2131296641;
    public static final int fill = 2131296649;
    public static final int filled = 2131296652;
    public static final int fixed = 2131296654;
    public static final int floating = 2131296656;
    public static final int forever = 2131296659;
    /**
     * fragment is another static-block field, 2131296661, falling between forever (2131296659) and
     * ghost_view (2131296668).
     */
    public static final int fragment;
    public static final int ghost_view = 2131296668;
    public static final int ghost_view_holder = 2131296669;
    public static final int gone = 2131296672;
    /**
     * The grid_file_selector_* and list_file_selector_* groups list the same seven suffixes, and
     * each grid value is exactly 126 below its list partner, e.g. grid_file_selector_doc
     * 2131296675 and list_file_selector_doc 2131296801; both groups are gap-free, so this offset
     * holds for all seven pairs.
     */
    public static final int grid_file_selector;
    public static final int grid_file_selector_category;
    public static final int grid_file_selector_doc;
    public static final int grid_file_selector_music;
    public static final int grid_file_selector_ncc;
    public static final int grid_file_selector_picture;
    public static final int grid_file_selector_video;
    public static final int group_divider = 2131296682;
    /**
     * historyDir and historyDiritem are adjacent, 2131296688 and 2131296689, and both sort before
     * home (2131296693) because 'i' precedes 'o'.
     */
    public static final int historyDir;
    public static final int historyDiritem;
    public static final int home = 2131296693;
    public static final int icon = 2131296721;
    public static final int icon_group = 2131296723;
    public static final int image = 2131296727;
    /**
     * The four image_* fields set in the static block lie between 2131296728 and 2131296736, above
     * the literal image at 2131296727; image_back_to_device and image_back_to_parent are adjacent,
     * while image_file_image and image_file_tab start again at 2131296735.
     */
    public static final int image_back_to_device;
    public static final int image_back_to_parent;
    public static final int image_file_image;
    public static final int image_file_tab;
    public static final int info = 2131296743;
    public static final int italic = 2131296756;
    public static final int item_touch_helper_previous_elevation = 2131296758;
    public static final int labeled = 2131296775;
    public static final int largeLabel = 2131296776;
    public static final int layout_file_content;
    public static final int left = 2131296787;
    public static final int library_type = 2131296791;
    public static final int line1 = 2131296793;
    public static final int line3 = 2131296794;
    public static final int listMode = 2131296798;
    public static final int list_file_selector;
    public static final int list_file_selector_category;
    public static final int list_file_selector_doc;
    public static final int list_file_selector_music;
    public static final int list_file_selector_ncc;
    public static final int list_file_selector_picture;
    public static final int list_file_selector_video;
    /**
     * list_item, a literal at 2131296806, is the number right after list_file_selector_video
     * (2131296805) from the static block, so the two kinds of field share one unbroken sequence.
     */
    public static final int list_item = 2131296806;
    public static final int masked = 2131296827;
    public static final int message = 2131296837;
    public static final int mini = 2131296839;
    public static final int month_grid = 2131296847;
    public static final int month_navigation_bar = 2131296848;
    public static final int month_navigation_fragment_toggle = 2131296849;
    public static final int month_navigation_next = 2131296850;
    public static final int month_navigation_previous = 2131296851;
    public static final int month_title = 2131296856;
    /**
     * day_selector_frame (2131296859) sorts before days_of_week (2131296860) because '_' precedes
     * 's' in ASCII.
     */
    public static final int mtrl_calendar_day_selector_frame = 2131296859;
    public static final int mtrl_calendar_days_of_week = 2131296860;
    public static final int mtrl_calendar_frame = 2131296861;
    public static final int mtrl_calendar_main_pane = 2131296862;
    public static final int mtrl_calendar_months = 2131296863;
    public static final int mtrl_calendar_selection_frame = 2131296864;
    public static final int mtrl_calendar_text_input_frame = 2131296865;
    public static final int mtrl_calendar_year_selector_frame = 2131296866;
    public static final int mtrl_card_checked_layer_id = 2131296867;
    public static final int mtrl_child_content_container = 2131296868;
    public static final int mtrl_internal_children_alpha_tag = 2131296869;
    public static final int mtrl_motion_snapshot_view = 2131296870;
    public static final int mtrl_picker_fullscreen = 2131296871;
    public static final int mtrl_picker_header = 2131296872;
    public static final int mtrl_picker_header_selection_text = 2131296873;
    public static final int mtrl_picker_header_title_and_selection = 2131296874;
    public static final int mtrl_picker_header_toggle = 2131296875;
    public static final int mtrl_picker_text_input_date = 2131296876;
    public static final int mtrl_picker_text_input_range_end = 2131296877;
    public static final int mtrl_picker_text_input_range_start = 2131296878;
    public static final int mtrl_picker_title_text = 2131296879;
    public static final int multiply = 2131296880;
    /**
     * The seven music_* fields run 2131296881 to 2131296887 without a gap, directly after multiply
     * at 2131296880.
     */
    public static final int music_icon_list;
    public static final int music_icon_tile;
    public static final int music_image_empty;
    public static final int music_list_linear;
    public static final int music_text_list;
    public static final int music_text_tile;
    public static final int music_tile_linear;
    public static final int navigation_header_container = 2131296894;
    /**
     * navigation_list, at 2131296895, is one above the literal navigation_header_container.
     */
    public static final int navigation_list;
    /**
     * ncc_* has a gap like doc_*, but one step later: ncc_icon_list to ncc_list_linear are
     * 2131296896 to 2131296899, then ncc_text_list skips to 2131296901, so ncc_text_list minus
     * ncc_icon_list is 5.
     */
    public static final int ncc_icon_list;
    public static final int ncc_icon_tile;
    public static final int ncc_image_empty;
    public static final int ncc_list_linear;
    public static final int ncc_text_list;
    public static final int ncc_text_tile;
    public static final int ncc_tile_linear;
    public static final int none = 2131296922;
    public static final int normal = 2131296923;
    public static final int notification_background = 2131296954;
    public static final int notification_main_column = 2131296955;
    public static final int notification_main_column_container = 2131296956;
    public static final int off = 2131296957;
    public static final int on = 2131296960;
    public static final int outline = 2131296973;
    public static final int parallax = 2131297009;
    public static final int parentPanel = 2131297011;
    /**
     * parent_layout (2131297012) sits between parentPanel (2131297011) and parent_matrix
     * (2131297013), since 'P' sorts before '_' and 'l' before 'm'.
     */
    public static final int parent_layout;
    public static final int parent_matrix = 2131297013;
    public static final int password_toggle = 2131297018;
    /**
     * pathSelector_* has eight members rather than seven, adding pathSelector_ok at 2131297026
     * between the list and text entries; the group runs 2131297022 to 2131297029 with no gap, and
     * path_select_view follows at 2131297032 because 'S' sorts before '_'.
     */
    public static final int pathSelector_icon_list;
    public static final int pathSelector_icon_tile;
    public static final int pathSelector_image_empty;
    public static final int pathSelector_list_linear;
    public static final int pathSelector_ok;
    public static final int pathSelector_text_list;
    public static final int pathSelector_text_tile;
    public static final int pathSelector_tile_linear;
    public static final int path_select_view;
    /**
     * The seven pic_* fields occupy 2131297069 to 2131297075 with no gap, just below the literal
     * pin at 2131297078.
     */
    public static final int pic_icon_list;
    public static final int pic_icon_tile;
    public static final int pic_image_empty;
    public static final int pic_list_linear;
    public static final int pic_text_list;
    public static final int pic_text_tile;
    public static final int pic_tile_linear;
    public static final int pin = 2131297078;
    public static final int progress_circular = 2131297094;
    public static final int progress_horizontal = 2131297095;
    public static final int radio = 2131297109;
    public static final int right = 2131297139;
    public static final int right_icon = 2131297140;
    public static final int right_side = 2131297141;
    public static final int rounded = 2131297147;
    public static final int row_index_key = 2131297148;
    public static final int save_non_transition_alpha = 2131297154;
    public static final int save_overlay_view = 2131297157;
    public static final int scale = 2131297163;
    public static final int screen = 2131297168;
    /**
     * scrollView (2131297172) precedes scrollable (2131297176) because upper-case 'V' sorts before
     * 'a'.
     */
    public static final int scrollIndicatorDown = 2131297170;
    public static final int scrollIndicatorUp = 2131297171;
    public static final int scrollView = 2131297172;
    public static final int scrollable = 2131297176;
    public static final int search_badge = 2131297178;
    public static final int search_bar = 2131297179;
    public static final int search_button = 2131297180;
    public static final int search_close_btn = 2131297181;
    public static final int search_edit_frame = 2131297182;
    public static final int search_go_btn = 2131297183;
    public static final int search_mag_icon = 2131297185;
    public static final int search_plate = 2131297187;
    public static final int search_src_text = 2131297188;
    public static final int search_voice_btn = 2131297190;
    public static final int select_dialog_listview = 2131297196;
    public static final int selected = 2131297198;
    public static final int shortcut = 2131297236;
    public static final int slide = 2131297246;
    public static final int smallLabel = 2131297247;
    public static final int snackbar_action = 2131297248;
    public static final int snackbar_text = 2131297249;
    public static final int spacer = 2131297252;
    public static final int split_action_bar = 2131297255;
    public static final int src_atop = 2131297259;
    public static final int src_in = 2131297260;
    public static final int src_over = 2131297261;
    public static final int start = 2131297264;
    public static final int stretch = 2131297268;
    public static final int submenuarrow = 2131297272;
    public static final int submit_area = 2131297273;
    public static final int tabMode = 2131297279;
    /**
     * The eight tag_* fields are consecutive, 2131297280 to 2131297287, right after tabMode at
     * 2131297279.
     */
    public static final int tag_accessibility_actions = 2131297280;
    public static final int tag_accessibility_clickable_spans = 2131297281;
    public static final int tag_accessibility_heading = 2131297282;
    public static final int tag_accessibility_pane_title = 2131297283;
    public static final int tag_screen_reader_focusable = 2131297284;
    public static final int tag_transition_group = 2131297285;
    public static final int tag_unhandled_key_event_manager = 2131297286;
    public static final int tag_unhandled_key_listeners = 2131297287;
    public static final int test_checkbox_android_button_tint = 2131297291;
    public static final int test_checkbox_app_button_tint = 2131297292;
    public static final int test_radiobutton_android_button_tint = 2131297293;
    public static final int test_radiobutton_app_button_tint = 2131297294;
    public static final int text = 2131297295;
    public static final int text2 = 2131297296;
    public static final int textSpacerNoButtons = 2131297298;
    public static final int textSpacerNoTitle = 2131297299;
    /**
     * The four text_file_* values, 2131297304 to 2131297307, lie between textSpacerNoTitle
     * (2131297299) and text_input_end_icon (2131297308); textinput_* comes after both because '_'
     * sorts before 'i'.
     */
    public static final int text_file_current_path;
    public static final int text_file_name;
    public static final int text_file_path;
    public static final int text_file_tab;
    public static final int text_input_end_icon = 2131297308;
    public static final int text_input_start_icon = 2131297309;
    public static final int textinput_counter = 2131297314;
    public static final int textinput_error = 2131297315;
    public static final int textinput_helper_text = 2131297316;
    public static final int textinput_placeholder = 2131297317;
    public static final int textinput_prefix_text = 2131297318;
    public static final int textinput_suffix_text = 2131297319;
    public static final int time = 2131297325;
    public static final int title = 2131297331;
    public static final int titleDividerNoCustom = 2131297332;
    public static final int title_template = 2131297333;
    public static final int tools = 2131297336;
    public static final int top = 2131297337;
    public static final int topPanel = 2131297338;
    public static final int touch_outside = 2131297339;
    public static final int transition_current_scene = 2131297341;
    public static final int transition_layout_save = 2131297342;
    public static final int transition_position = 2131297343;
    public static final int transition_scene_layoutid_cache = 2131297344;
    public static final int transition_transform = 2131297345;
    public static final int unchecked = 2131297360;
    public static final int uniform = 2131297362;
    public static final int unlabeled = 2131297363;
    public static final int up = 2131297364;
    /**
     * video_* breaks before video_text_list, 2131297391 to 2131297394 then 2131297396 to
     * 2131297398, the same break point as ncc_*, so the ncc and video groups have matching offsets
     * member by member while doc_* breaks one step earlier.
     */
    public static final int video_icon_list;
    public static final int video_icon_tile;
    public static final int video_image_empty;
    public static final int video_list_linear;
    public static final int video_text_list;
    public static final int video_text_tile;
    public static final int video_tile_linear;
    /**
     * view_back_to_parent, at 2131297399, is one above video_tile_linear from the static block.
     */
    public static final int view_back_to_parent = 2131297399;
    public static final int view_offset_helper = 2131297400;
    public static final int visible = 2131297402;
    public static final int withinBounds = 2131297423;
    public static final int wrap_content = 2131297425;
    public static final int zero_corner_chip = 2131297426;

    static {
        // The assignments here do not depend on one another, so their order among themselves does
        // not matter, but each blank final declared above needs exactly one; a read of any of
        // these fields from another class, such as ViewIds.dir_name, first runs this block.
        categorg_icon_list = 2131296436;
        categorg_icon_tile = 2131296437;
        categorg_image_empty = 2131296438;
        categorg_list_linear = 2131296439;
        categorg_text_list = 2131296440;
        categorg_text_tile = 2131296441;
        categorg_tile_linear = 2131296442;
        category_path_select_view = 2131296443;
        current_root = 2131296532;
        dir_name = 2131296568;
        doc_icon_list = 2131296577;
        doc_icon_tile = 2131296578;
        doc_image_empty = 2131296579;
        doc_list_linear = 2131296582;
        doc_text_list = 2131296583;
        doc_text_tile = 2131296584;
        doc_tile_linear = 2131296585;
        fragment = 2131296661;
        grid_file_selector = 2131296673;
        grid_file_selector_category = 2131296674;
        grid_file_selector_doc = 2131296675;
        grid_file_selector_music = 2131296676;
        grid_file_selector_ncc = 2131296677;
        grid_file_selector_picture = 2131296678;
        grid_file_selector_video = 2131296679;
        historyDir = 2131296688;
        historyDiritem = 2131296689;
        image_back_to_device = 2131296728;
        image_back_to_parent = 2131296729;
        image_file_image = 2131296735;
        image_file_tab = 2131296736;
        // layout_file_content takes 2131296782, between largeLabel (2131296776) and left
        // (2131296787), following the same name ordering as the literal fields around it.
        layout_file_content = 2131296782;
        list_file_selector = 2131296799;
        list_file_selector_category = 2131296800;
        list_file_selector_doc = 2131296801;
        list_file_selector_music = 2131296802;
        list_file_selector_ncc = 2131296803;
        list_file_selector_picture = 2131296804;
        list_file_selector_video = 2131296805;
        music_icon_list = 2131296881;
        music_icon_tile = 2131296882;
        music_image_empty = 2131296883;
        music_list_linear = 2131296884;
        music_text_list = 2131296885;
        music_text_tile = 2131296886;
        music_tile_linear = 2131296887;
        navigation_list = 2131296895;
        ncc_icon_list = 2131296896;
        ncc_icon_tile = 2131296897;
        ncc_image_empty = 2131296898;
        ncc_list_linear = 2131296899;
        ncc_text_list = 2131296901;
        ncc_text_tile = 2131296902;
        ncc_tile_linear = 2131296903;
        parent_layout = 2131297012;
        pathSelector_icon_list = 2131297022;
        pathSelector_icon_tile = 2131297023;
        pathSelector_image_empty = 2131297024;
        pathSelector_list_linear = 2131297025;
        pathSelector_ok = 2131297026;
        pathSelector_text_list = 2131297027;
        pathSelector_text_tile = 2131297028;
        pathSelector_tile_linear = 2131297029;
        path_select_view = 2131297032;
        pic_icon_list = 2131297069;
        pic_icon_tile = 2131297070;
        pic_image_empty = 2131297071;
        pic_list_linear = 2131297072;
        pic_text_list = 2131297073;
        pic_text_tile = 2131297074;
        pic_tile_linear = 2131297075;
        text_file_current_path = 2131297304;
        text_file_name = 2131297305;
        text_file_path = 2131297306;
        text_file_tab = 2131297307;
        video_icon_list = 2131297391;
        video_icon_tile = 2131297392;
        video_image_empty = 2131297393;
        video_list_linear = 2131297394;
        video_text_list = 2131297396;
        video_text_tile = 2131297397;
        // video_tile_linear is the highest value set in this block, 2131297398; the largest value
        // in the class, zero_corner_chip at 2131297426, is a literal.
        video_tile_linear = 2131297398;
    }
}
