/*
 * A RecyclerView with the standard three constructors and no added behaviour.
 */
package com.obtenor.draw

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

class NoteListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
}
