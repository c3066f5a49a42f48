package com.obtenor.draw

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * The board a PanelManager draws on (R.id.drawboard / R.id.drawboard2 in activity_main).
 * BoardManager hands it to PanelManager.setBoard; the drawing screen's members on it come with
 * that screen.
 */
open class PadWhiteBoard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : RelativeLayout(context, attrs)
