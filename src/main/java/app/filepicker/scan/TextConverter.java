/*
 * A single stateless call to java.text.Normalizer; e.g. the ligature "ﬁ" becomes "fi" and "①"
 * becomes "1".
 */
package app.filepicker.scan;

import java.text.Normalizer;

/**
 * The converter TextHelper.normalize hands a non-empty text to: the text in Unicode's
 * compatibility form (NFKC), so full-width letters and digits compare as their plain forms.
 */
public class TextConverter {

    public static String convert(String source) {
        return Normalizer.normalize(source, Normalizer.Form.NFKC);
    }
}
