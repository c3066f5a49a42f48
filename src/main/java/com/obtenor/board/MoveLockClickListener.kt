/*
 * Toggles move-and-scale for all panels together and stores the resulting lock state in
 * preferences under "lock".
 */
package com.obtenor.board

import android.content.SharedPreferences
import android.view.View
import com.obtenor.board.views.SvgView

internal class MoveLockClickListener(
    private val svgView: SvgView,
    private val preferences: SharedPreferences
) : View.OnClickListener {

    override fun onClick(view: View) {
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (activatedPanelManager != null) {
            // Only the active manager's state decides the new value, so managers that disagreed
            // all end up with the same setting.
            val enableMoveAndScale = activatedPanelManager.isEnableMoveAndScale()
            for (manager in BaseActivity.getPanelManagers()) {
                manager.enableMoveAndScale(!enableMoveAndScale)
            }
            // The icon is activated, and "lock" is stored as true, exactly when move-and-scale was
            // on before the click, that is, when it is now being turned off.
            svgView.isActivated = enableMoveAndScale
            val editor = preferences.edit()
            editor.putBoolean("lock", enableMoveAndScale)
            editor.apply()
        }
    }
}
