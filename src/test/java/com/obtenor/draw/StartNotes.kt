package com.obtenor.draw
import android.content.Context
object StartNotes { fun make(context: Context, notes: Int, folders: Int): List<String> = emptyList() }
