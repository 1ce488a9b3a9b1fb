package games.my.mrgs.notifications.internal

import android.content.Context
import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.MRGSTransferManager
import org.json.JSONObject

/**
 * Keeps the ids of shown notifications as pending and reports to the server a notification that could
 * not be shown.
 */
internal object NotificationTracker {

    private const val PREFERENCES = "mrgs_notifications"
    private const val KEY_PENDING = "pending"

    fun trackPending(context: Context, notificationId: Int) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val pending = HashSet(preferences.getStringSet(KEY_PENDING, emptySet())!!)
        pending.add(notificationId.toString())
        preferences.edit().putStringSet(KEY_PENDING, pending).apply()
    }

    /** Sends the report's fields to the server as action "notificationShowError". */
    fun trackRemoteNotificationShowError(context: Context, report: JSONObject) {
        val postParams = MRGSMap()
        for (key in report.keys()) {
            postParams[key] = report.get(key)
        }
        MRGSTransferManager.addToSendingBuffer(
            MRGSMap().apply {
                this["GET"] = MRGSMap("action", "notificationShowError")
                this["POST"] = postParams
            }
        )
    }
}
