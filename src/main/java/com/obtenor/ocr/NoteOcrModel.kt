/*
 * Groups the OCR results found for one image path, a rectangle and a date.
 */
package com.obtenor.ocr

import android.graphics.Rect

data class NoteOcrModel(
    val path: String,
    val rect: Rect,
    val result: List<NoteOcrResultModel>,
    val date: Long
)
