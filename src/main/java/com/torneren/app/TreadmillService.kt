package com.torneren.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * Foreground service of the treadmill safety: it keeps the process alive while a controlled run
 * may move the belt or a stop is pending, and shows a notification whose "Stop treadmill" action
 * pauses the run. Actions ARM, RECOVER and STOP come from [TorneRenApp], which learns the outcome
 * through [TorneRenApp.treadmillServiceStarted] and [TorneRenApp.treadmillServiceEnded].
 */
class TreadmillService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val succeeded = runCatching {
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        }.isSuccess
        // The service stays only while the app says the requested transition is live.
        val live = (application as TorneRenApp).treadmillServiceStarted(succeeded, intent?.action ?: "")
        if (!live) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        (application as TorneRenApp).treadmillServiceEnded()
        super.onDestroy()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, t("Treadmill safety monitoring"), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val stop = PendingIntent.getService(
            this, 0, Intent(this, TreadmillService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(t("Controlled treadmill run"))
            .setContentText(t("Treadmill safety monitoring"))
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, t("Stop treadmill"), stop).build())
            .build()
    }

    companion object {
        private const val CHANNEL = "treadmill"
        private const val NOTIFICATION_ID = 2
        private const val STOP = "com.torneren.app.treadmill.STOP"
    }
}
