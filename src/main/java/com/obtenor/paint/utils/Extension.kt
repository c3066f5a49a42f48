/*
 * Kotlin extension helpers for widening rectangles, switching view visibility and classifying
 * touch actions, plus an index bounds check for lists.
 */
package com.obtenor.paint.utils

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

/**
 * Changes the receiver in place and returns it: (10,10,20,20) outset 5 becomes (5,5,25,25).
 */
fun Rect.outset(v: Int): Rect {
    left -= v
    right += v
    top -= v
    bottom += v
    return this
}

fun View.visible(): Boolean {
    return visibility == View.VISIBLE
}

/**
 * GONE also removes the view from layout, unlike INVISIBLE.
 */
fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * CANCEL counts as an up, so callers reset gesture state the same way for both.
 */
fun MotionEvent.isUp(): Boolean {
    return actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL
}

fun MotionEvent.isDown(): Boolean {
    return actionMasked == MotionEvent.ACTION_DOWN
}

/**
 * True only for 0 until size, so any index returns false for an empty list.
 */
fun inList(i: Int, lists: List<*>): Boolean {
    return i in lists.indices
}
