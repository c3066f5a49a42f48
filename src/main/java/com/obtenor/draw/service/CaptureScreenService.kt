/*
 * Foreground service that takes one screen capture per start command and inserts the image into
 * the active drawing panel. onStartCommand first posts a foreground notification, then reads
 * capture parameters from the intent and hands them to Capturer. Its listener broadcasts when the
 * capture starts; on finish it cancels the notification, leaves foreground state and stops itself
 * for that start id. NotificationCanceller also cancels the notification six seconds after
 * posting, and both paths use id 1123.
 */
package com.obtenor.draw.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.WindowManager

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.capture.Capturer
import com.obtenor.paint.PanelManager
import com.obtenor.paint.utils.Utils

import io.reactivex.functions.Consumer

class CaptureScreenService : Service() {
    /***************************
     * 创建通知channel
     */
    private fun createNotificationChannel() {
        // Tapping the notification opens PadActivity.
        val contentIntent = PendingIntent.getActivity(this, 0, Intent(this, PadActivity::class.java), 0)
        val deleteIntent = PendingIntent.getBroadcast(this, 2, Intent(""), PendingIntent.FLAG_CANCEL_CURRENT)
        var builder: Notification.Builder? = null
        val notification: Notification
        builder = Notification.Builder(applicationContext)
        builder.setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setDeleteIntent(deleteIntent)
            .setSmallIcon(R.mipmap.note_icon)
            .setContentText(resources.getString(R.string.capture_note_done))
            .setWhen(System.currentTimeMillis())

        // 8.0 以上需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "notification_id"
            // On API 26 and above the builder names a channel, and this id matches the channel
            // created below.
            builder.setChannelId(id)
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "notification_name"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel("notification_id", channelName, importance)
            // Calling this on every start is allowed, because an existing channel with the same id
            // is reused.
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Scheduled before startForeground, so after 6000 ms the notification is cancelled even if
        // the capture has not finished.
        Utils.runInUIThread(6000, NotificationCanceller(notificationManager))

        notification = builder.build() // 获取构建好的Notification
        // This runs before the capture starts, so the service is already in the foreground while
        // capturing.
        startForeground(1123, notification)
    }

    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()

        // With a null intent, such as a sticky restart, only the notification is posted and no
        // capture starts.
        intent?.let {
            val metrics = DisplayMetrics()
            PanelManager.setCustomer("pad")
            // Fallback size used only if the window manager is unavailable; otherwise real display
            // metrics, which include the system bars, replace it.
            var screenWidth = 1920
            var screenHeight = 1080
            (getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.run {
                defaultDisplay.getRealMetrics(metrics)
                screenWidth = metrics.widthPixels
                screenHeight = metrics.heightPixels
            }
            val code = intent.getIntExtra("code", -1)
            val data: Intent? = intent.getParcelableExtra("data")
            val roi: Rect? = intent.getParcelableExtra("rect")
            // Extras override the measured size; a missing code defaults to -1 and a missing type
            // to 0.
            val screenWidth1 = intent.getIntExtra("width", screenWidth)
            val screenHeight1 = intent.getIntExtra("height", screenHeight)
            val roiType = intent.getIntExtra("type", 0)
            val capturer = Capturer(this, code, data, roi, screenWidth1, screenHeight1, roiType)

            capturer.startScreenShot(object : Capturer.OnShotListener {
                override fun onFinish(bitmap: Bitmap) {
                    Utils.runInUIThread(Consumer<Any> {
                        val note_mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        note_mgr.cancel(1123)
                    })
                    // false keeps the notification in place, and the UI-thread cancel above
                    // removes it separately.
                    stopForeground(false)
                    val manager = BaseActivity.getActivatedPanelManager()
                    // Both -1f coordinates are passed straight to insertImage, and nothing is
                    // inserted when no panel manager is active.
                    manager?.insertImage(bitmap, true, -1f, -1f)
                    // The run is done; a later start command starts the service again.
                    stopSelf(startId)
                }

                override fun onStart() {
                    val intent = Intent("com.britefen.capture_done")
                    sendBroadcast(intent)
                }
            })
        }

        return super.onStartCommand(intent, flags, startId)
    }
}
