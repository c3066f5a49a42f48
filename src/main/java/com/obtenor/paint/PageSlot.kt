/*
 * Holds a note page together with a TransformMatrix and an index.
 */
package com.obtenor.paint

internal class PageSlot(page: NotePage, sm: TransformMatrix, index: Int) {
    val page: NotePage = page
    val owner: TransformMatrix = sm
    val index: Int = index
}
