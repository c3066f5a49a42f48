/*
 * Copies each SDK OCR result's label, confidence and points into a mutable model tagged with an
 * index chosen by the caller.
 */
package com.obtenor.ocr

import android.graphics.Point
import com.baidu.ai.edge.core.ocr.OcrResultModel

data class NoteOcrResultModel(
    var label: String,
    var index: Int,
    var confidence: Float,
    var points: List<Point>
) {


    companion object {
        //label, confidence, points
        fun toOcrResult(index: Int, results: List<OcrResultModel>): List<NoteOcrResultModel> {
            // The output keeps input order with one entry per result, so an empty input gives an
            // empty list.
            val list = mutableListOf<NoteOcrResultModel>()
            for (result in results) {
                list.add(NoteOcrResultModel(result.label, index, result.confidence, result.points))
            }
            return list
        }
    }


}
