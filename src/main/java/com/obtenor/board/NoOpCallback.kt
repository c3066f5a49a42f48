/*
 * Callback whose call ignores all arguments and does nothing.
 */
package com.obtenor.board

import j.b.b.a

internal object NoOpCallback : a {
    override fun call(vararg args: Any?) {
        // Do nothing
    }
}
