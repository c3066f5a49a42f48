/*
 * Returns a fixed version string when invoked; it has the same trailing part as the check flag in
 * VersionCheckConsumer.
 */
package com.obtenor.board.activity

internal object AppVersionName : () -> String {
    override fun invoke(): String {
        return "1.0.2.5b8dbecd.47f6dad0"
    }
}
