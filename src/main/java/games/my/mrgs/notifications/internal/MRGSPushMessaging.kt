package games.my.mrgs.notifications.internal

import stubs.push.PushProvider

/**
 * Asks the push provider, a host service, for the device's current push token.
 */
internal class MRGSPushMessaging private constructor() {

    /** Hands the provider's token to callback, or null when it has none. */
    fun getToken(callback: (PushTokenInfo?) -> Unit) {
        callback(PushProvider.getToken()?.let { PushTokenInfo(PushProvider.NAME, it) })
    }

    companion object {
        private val instance = MRGSPushMessaging()

        fun getInstance(): MRGSPushMessaging = instance
    }
}
