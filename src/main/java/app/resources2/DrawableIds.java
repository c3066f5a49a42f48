/*
 * Holds named integer constants whose values rise as the names sort in ASCII order, from empty at
 * 2131623936 up to tile_pressed at 2131623964.
 */
package app.resources2;

public final class DrawableIds {
	public static final int empty = 2131623936;
	public static final int ic_back_to_parent = 2131623937;
	/**
	 * Each unsuffixed tab icon sits one below its _not_select partner, e.g. ic_file_tab_doc is
	 * 2131623943 and ic_file_tab_doc_not_select is 2131623944.
	 */
	public static final int ic_file_tab_category;
	public static final int ic_file_tab_category_not_select = 2131623942;
	public static final int ic_file_tab_doc;
	public static final int ic_file_tab_doc_not_select = 2131623944;
	public static final int ic_file_tab_music;
	public static final int ic_file_tab_music_not_select = 2131623946;
	public static final int ic_file_tab_ncc;
	public static final int ic_file_tab_ncc_not_select = 2131623948;
	public static final int ic_file_tab_picture;
	public static final int ic_file_tab_picture_not_select = 2131623950;
	public static final int ic_file_tab_video;
	public static final int ic_file_tab_video_not_select = 2131623952;
	public static final int ic_inner_storage;
	public static final int ic_launcher = 2131623954;
	public static final int ic_launcher_round = 2131623955;
	public static final int ic_u_disk;
	public static final int list_normal = 2131623958;
	public static final int list_pressed = 2131623959;
	public static final int tile_normal = 2131623963;
	public static final int tile_pressed = 2131623964;

	static {
		// Fields set here are not compile-time constants, so other classes read them at run time
		// and cannot use them as switch case labels, unlike the literal-initialized fields, which
		// callers copy in when they compile.
		ic_file_tab_category = 2131623941;
		ic_file_tab_doc = 2131623943;
		ic_file_tab_music = 2131623945;
		ic_file_tab_ncc = 2131623947;
		ic_file_tab_picture = 2131623949;
		ic_file_tab_video = 2131623951;
		ic_inner_storage = 2131623953;
		ic_u_disk = 2131623957;
	}
}
