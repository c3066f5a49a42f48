/*
 * Consumer that switches on the activity's orientation sensor, scheduled by BoardInitTask after
 * startup.
 */
package com.obtenor.draw

import io.reactivex.functions.Consumer

internal class EnableSensorTask(private val task: BoardInitTask): Consumer<Any> {

    override fun accept(t: Any?) {
        task.listener.activity.enableOrientationSensor();
    }

}
