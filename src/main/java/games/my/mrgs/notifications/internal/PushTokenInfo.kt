package games.my.mrgs.notifications.internal

/**
 * A push token and the name of the provider that issued it.
 */
internal data class PushTokenInfo(val provider: String, val token: String)
