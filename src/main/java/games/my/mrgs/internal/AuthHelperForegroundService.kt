package games.my.mrgs.internal

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import games.my.mrgs.oeg.R

/**
 * A short foreground service that keeps the process alive while the user is away from the
 * verification screen (started from its onUserLeaveHint, stopped when the screen is back or done).
 */
class AuthHelperForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(getString(R.string.mrgs_auth_helper_channel))
            .build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText(getString(R.string.mrgs_auth_helper_text))
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }

    // A short service gets a few minutes; when they are over it must stop.
    override fun onTimeout(startId: Int) = stopSelf()

    companion object {
        private const val CHANNEL_ID = "mrgs_auth_helper"
        private const val NOTIFICATION_ID = 7001

        @Volatile
        private var running = false

        @JvmStatic
        fun start(context: Context) {
            running = true
            ContextCompat.startForegroundService(context, Intent(context, AuthHelperForegroundService::class.java))
        }

        @JvmStatic
        fun stopIfRun(context: Context) {
            if (running) {
                running = false
                context.stopService(Intent(context, AuthHelperForegroundService::class.java))
            }
        }
    }
}
