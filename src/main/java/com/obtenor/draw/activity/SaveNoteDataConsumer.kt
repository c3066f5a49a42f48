/*
 * When triggered, writes the NoteUserData given at construction as JSON to the shared user data
 * file; write failures are logged, not thrown.
 */
package com.obtenor.draw.activity

import com.obtenor.draw.gson.NoteUserData
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import io.reactivex.functions.Consumer
import java.io.IOException

internal class SaveNoteDataConsumer(private val data: NoteUserData) : Consumer<Any> {

    override fun accept(obj: Any) {
        try {
            Utils.writeToFile(NoteBaseActivity.mNoteUserDataFile, Utils.gsonToString(data))
        } catch (e: IOException) {
            XLog.error("save user data", e)
        }
    }
}
