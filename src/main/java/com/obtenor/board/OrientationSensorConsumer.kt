/*
 * Turns on the orientation sensor for the activity reached through BoardPermissionTask.
 */
package com.obtenor.board

import j.a.p.c as Consumer

class OrientationSensorConsumer(val outer: BoardPermissionTask) : Consumer<Any> {
    override fun accept(`object`: Any?) {
        enableOrientationSensor(outer.outer.activity)
    }

}
