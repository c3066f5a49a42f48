/*
 * Returns an empty string for null or empty input, otherwise passes the text through
 * TextConverter.convert.
 */
package app.filepicker.scan;

import android.text.TextUtils;

public class TextHelper {

    public static String normalize(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        return TextConverter.convert(source);
    }
}
