package games.my.mrgs.notifications.internal

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import games.my.mrgs.internal.MRGServiceImpl
import org.json.JSONObject

/**
 * Turns a remote message's payload into a notification: "message" is its text, "title" its title (the
 * app's name when absent) and "id" its number (from the payload's contents when absent).
 */
internal object NotificationHelper {

    private const val CHANNEL_ID = "mrgs_notifications"

    /** Null when the payload holds no message to show. */
    fun makeRemote(context: Context, data: Map<String, String>): RemoteNotification? {
        val message = data["message"]
        if (message.isNullOrEmpty()) {
            return null
        }
        val notificationId = data["id"]?.toInt() ?: data.hashCode()
        return RemoteNotification(context, notificationId, data["title"], message, data)
    }

    internal class RemoteNotification(
        private val context: Context,
        val notificationId: Int,
        private val title: String?,
        private val message: String,
        private val data: Map<String, String>
    ) {
        /** Posts the notification; a tap opens the app with the payload under the core's notification extra. */
        fun show() {
            val appName = context.applicationInfo.loadLabel(context.packageManager)
            val manager = NotificationManagerCompat.from(context)
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(appName)
                    .build()
            )
            val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) {
                "the app has no launch activity"
            }
            launch.putExtra(MRGServiceImpl.NOTIFICATION_EXTRA, JSONObject(data).toString())
            val contentIntent = PendingIntent.getActivity(
                context, notificationId, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title ?: appName)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build()
            manager.notify(notificationId, notification)
        }
    }
}
