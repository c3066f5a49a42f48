/*
 * Supplies a fixed version string, the same one on every call.
 */
package com.obtenor.draw.activity

internal object VersionSupplier : Function0<String> {

    override fun invoke(): String {
        return "1.0.1.3d8de93c.b0521a4b"
    }
}
