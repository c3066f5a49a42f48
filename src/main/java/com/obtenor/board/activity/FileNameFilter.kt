/*
 * Removes the characters \ / : * ? " < > | from entered text, so typing "a/b" yields "ab".
 */
package com.obtenor.board.activity

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Matcher
import java.util.regex.Pattern

internal object FileNameFilter : InputFilter {
    override fun filter(sequence: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        // A null sequence turns into the text "null", which has no match, so the !! is never hit
        // with null.
        var p = Pattern.compile("[\\\\/:*?\"<>|]")
        val m: Matcher = p.matcher(sequence.toString())

        // returning null keeps the input unchanged
        return if (m.find()) "[\\\\/:*?\"<>|]".toRegex().replace(sequence!!, "") else null
    }
}
