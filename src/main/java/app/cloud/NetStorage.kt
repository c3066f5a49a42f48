/*
 * Declares the operations every cloud backend offers, all addressed by paths relative to the
 * backend's own root folder, and most of them report success as a Boolean. existsIn is only an
 * alias for containsItem, which checks a list that was already fetched. setUserName does nothing
 * at this level, and context may stay null.
 */
package app.cloud

import android.content.Context
import java.io.File

abstract class NetStorage() {
    var context: Context? = null

    // sign in
    fun setUserName(userName: String) {}

    // checking
    abstract fun isConnected(context: Context): Boolean
    abstract fun exists2(relativePath: String): Boolean

    // actions
    abstract fun upload(relativePath: String, file: File): Boolean
    abstract fun download(relativePath: String, file: File): Boolean
    abstract fun move(relativePath: String, toPath: String): Boolean

    // item list
    abstract fun createDirectory(relativePath: String): Boolean
    abstract fun delete2(relativePath: String): Boolean
    abstract fun listChildren(relativePath: String): List<NetItem>
    abstract fun listRecursive(relativePath: String): List<NetItem>
    abstract fun containsItem(relativePath: String, list: List<NetItem>?): Boolean
    fun existsIn(relativePath: String, list: List<NetItem>?) = containsItem(relativePath, list)

}
