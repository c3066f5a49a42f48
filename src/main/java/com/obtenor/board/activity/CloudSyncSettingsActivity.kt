/*
 * Opens the cloud sync settings screen: after the base activity setup it inflates its layout. It
 * logs when the screen is created and destroyed.
 */
package com.obtenor.board.activity

import android.os.Bundle

import com.obtenor.board.R
import com.obtenor.paint.utils.XLog

class CloudSyncSettingsActivity : NoteBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        XLog.dbg("start cloud sync activity")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cloud_sync_settings_activity)
    }

    override fun onDestroy() {
        XLog.dbg("onDestroy cloud")
        super.onDestroy()
    }
}
