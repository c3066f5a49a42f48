/*
 * Toggles whether pages can be moved and scaled, applying one new state to all panel managers. It
 * also sets the button's activated look and stores the lock flag.
 */
package com.obtenor.draw

import android.content.SharedPreferences
import android.view.View
import com.obtenor.draw.views.SvgView

internal class MoveScaleLockToggleListener(private val svgView: SvgView, private val sharedPreferences: SharedPreferences) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        BaseActivity.getActivatedPanelManager()?.apply {
            // The activated manager's flag decides the new state, so all managers get the same
            // inverted value even if they differed before.
            val enableMoveAndScale = isEnableMoveAndScale
            for (panelManager in BaseActivity.getPanelManagers()) {
                panelManager.enableMoveAndScale(!enableMoveAndScale)
            }

            // The lock value is the old enable flag. If moving was enabled, the lock becomes true
            // and the icon is activated.
            svgView.isActivated = enableMoveAndScale
            sharedPreferences.edit().putBoolean("lock", enableMoveAndScale).apply()
        }
    }
}
