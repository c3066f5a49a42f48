/*
 * Holds four fixed integer resource identifiers as named public constants.
 */
package com.obtenor.paint;

public final class ResourceIds {

    public static final int audioBackgroundColors = 2130903040;
    public static final int conference_configuration = 2130903043;
    public static final int convert_progress_gradient = 2130903044;
    public static final int userColors = 2130903061;
}
