/*
 * Writes the NoteUserData captured at construction, not the current static mUserData, to
 * mNoteUserDataFile as a gsonToString string. Write failures are only logged.
 */
package com.obtenor.board.activity

import com.obtenor.board.gson.NoteUserData
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

import j.a.p.c

import java.io.IOException

internal class SaveUserDataConsumer(private val data: NoteUserData?) : c<Any> {
    override fun accept(o: Any) {
        try {
            Utils.writeToFile(NoteBaseActivity.mNoteUserDataFile, Utils.gsonToString(data))
        } catch (e: IOException) {
            XLog.error("save user data", e)
        }
    }
}
