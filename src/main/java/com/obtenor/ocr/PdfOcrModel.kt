/*
 * Pairs one path with a list of NoteOcrModel OCR records.
 */
package com.obtenor.ocr

data class PdfOcrModel(val path:String, val models : List<NoteOcrModel>)
