/*
 * Holds shared names and default values for drawing notes: the preferences file name, an intent
 * action with its extra keys, and pen widths.
 */
package com.obtenor.draw;

public class NoteConstants {
    public static String SHARED_PREFERENCES_NAME = "draw";

    public static String INTENT_ACTION_OPEN_NOTE = "britefen.intent.action.OPEN_NOTE_CLOUD";
    public static String NOTE_PATH     = "notePath";
    public static String NOTE_ACTION   = "noteAction";

    /**
     * The default width is the same as the small pen.
     */
    public static float DEFAULT_PEN_WIDTH   = 3.0f;
    public static float PEN_SMALL = 3.0f; // 小号笔大小
    public static float PEN_MEDIUM = 5.0f; // 中号笔大小
    public static float PEN_LARGE = 10.0f; // 大号笔大小
}
