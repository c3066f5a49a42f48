/*
 * Re-sends any broadcast it receives as a new broadcast with a fixed action, ignoring the incoming
 * intent's contents.
 */
package com.obtenor.draw.file.reciever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val intent = Intent("com.britefen.note_capture")
        context.sendBroadcast(intent)
    }
}
