/*
 * Input filter that strips characters not allowed in file names: backslash, slash, colon,
 * asterisk, question mark, double quote, angle brackets and pipe.
 */
package com.obtenor.draw.activity

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

@Suppress("SpellCheckingInspection", "RegExpRedundantEscape")
internal object FileNameInputFilter : InputFilter {

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        val pattern = Pattern.compile("[\\\\/:*?\"<>|]")
        val matcher = pattern.matcher(source.toString())
        if (matcher.find()) {
            return source!!.replace(Regex("[\\\\/:*?\"<>|]"), "")
        }
        // Returning null keeps the typed text as it is; for example, typing "a:b" yields "ab".
        return null
    }
}
