/*
 * Tries to create a network room by looping from 0 to retryCount inclusive, so a count of 2 gives
 * three attempts, each preceded by a 100 ms sleep. On success it hands this object to
 * CloseDrawerCallback on the UI thread and stops the loop. When the last attempt returns false or
 * throws, it shows a toast, queues a dismiss callback and closes the drawer. After the loop,
 * DismissDialogCallbackC is queued 5000 ms later.
 */
package com.obtenor.draw

import androidx.drawerlayout.widget.DrawerLayout
import com.obtenor.paint.utils.Utils
import io.reactivex.functions.Consumer

internal class RoomCreateRetry(val createRoomTask: CreateRoomTask,
                               private val retryCount:Int): Consumer<Any> {

    override fun accept(t: Any?) {
        for (i in 0..retryCount) {
            // This blocks the calling thread; CreateRoomTask runs this consumer on a new thread.
            Thread.sleep(100);
            try {
                if (createRoomTask.manager.createRoom(createRoomTask.roomName, NoOpCallback)) {
                    // 创建完成
                    Utils.runInUIThread(
                        CloseDrawerCallback(
                            this
                        )
                    );
                    break;
                } else {
                    // Only the last attempt reports failure, and earlier false results just retry.
                    if (i == retryCount) {
                        createRoomTask.activity.showTostOnUi(R.string.failed_to_create_room);
                        Utils.runInUIThread(
                            DismissDialogCallback(
                                this
                            )
                        );
                        createRoomTask.activity.runOnUiThread { createRoomTask.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers() };
                    }
                }
            } catch (e: Exception) {
                // Exceptions are caught per attempt, so a throw in attempt 0 still leads to
                // attempts 1 and 2.
                if (i == retryCount) {
                    createRoomTask.activity.showTostOnUi(R.string.failed_to_create_room);
                    Utils.runInUIThread(
                        DismissDialogCallbackB(
                            this
                        )
                    );
                    createRoomTask.activity.runOnUiThread { createRoomTask.activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers() };
                }
            }
        }
        // This is reached after success as well as failure, because break only leaves the loop.
        Utils.runInUIThread(5000,
            DismissDialogCallbackC(
                this
            )
        );
    }

}
