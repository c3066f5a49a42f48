/*
 * Colors the cloud sync icon path green or red, based on the start consumer's success flag, then
 * restores the activity's normal sync color 1.5 seconds later.
 */
package com.obtenor.draw

import com.obtenor.paint.utils.Utils
import com.richpath.RichPath
import io.reactivex.functions.Consumer

internal class CloudSyncColorReset(private val path: RichPath, private val start:CloudSyncStartConsumer): Consumer<Any> {

    override fun accept(t: Any?) {

        if (start.success) {
            var color = 0xFF00C853;
            // 粗略的设置为绿色成功
            path.setFillColor(color.toInt());
        } else {
            var color = 0xFFFF1744;
            // 失败设为红色
            path.setFillColor(color.toInt());
        }

        // 1.5秒后恢复颜色
        Utils.runInUIThread(
            1500,
            Consumer<Any> {
                // cloudSyncNormalColor is read when the reset runs, not when it was scheduled.
                path.setFillColor(start.listener.activity.cloudSyncNormalColor);
            });

    }

}
