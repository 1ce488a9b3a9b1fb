/*
 * Stores one push token in a private preferences file under two keys and reads it back as a
 * PushTokenInfo. The token key alone decides whether one is present, and clearing wipes the whole
 * file.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import android.content.SharedPreferences
import games.my.mrgs.MRGService

/**
 * Keeps a push token that could not be sent yet, across restarts, until the next start sends it.
 */
internal object NotificationTokenStore {

    private const val PREFERENCES = "mrgs_push_token"
    private const val KEY_PROVIDER = "provider"
    private const val KEY_TOKEN = "token"

    /**
     * Uses MRGService's app context, fetched afresh on each call rather than held.
     */
    private fun preferences(): SharedPreferences =
        MRGService.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A save overwrites both keys of any earlier token, and apply queues the disk write in the
     * background.
     */
    fun savePushToken(pushToken: PushTokenInfo) {
        preferences().edit()
            .putString(KEY_PROVIDER, pushToken.provider)
            .putString(KEY_TOKEN, pushToken.token)
            .apply()
    }

    fun getPushToken(): PushTokenInfo? {
        val preferences = preferences()
        val token = preferences.getString(KEY_TOKEN, null) ?: return null
        // A stored token with no provider key comes back with an empty provider name, not null.
        return PushTokenInfo(preferences.getString(KEY_PROVIDER, null) ?: "", token)
    }

    fun clearPushToken() {
        // clear removes every key in this preferences file, not just these two.
        preferences().edit().clear().apply()
    }
}
