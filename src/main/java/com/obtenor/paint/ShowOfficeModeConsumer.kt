/*
 * Shows the captured office material in office mode through the panel manager, passing false for
 * its flag.
 */
package com.obtenor.paint

import io.reactivex.functions.Consumer

import org.caldavan.paint.drawable.OfficeMaterial

internal class ShowOfficeModeConsumer(private val manager: PanelManager, private val material: OfficeMaterial) : Consumer<Any> {
    override fun accept(obj: Any?) {
        manager.showOfficeMode(material, false)
    }
}
