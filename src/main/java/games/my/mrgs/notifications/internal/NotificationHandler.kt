/*
 * Sends push tokens to the MRGS server and shows incoming remote notifications. onNewToken
 * forwards a new token at once when the service is initialized and the app is active; otherwise it
 * saves the token in NotificationTokenStore. runService asks MRGSPushMessaging for the current
 * token, falls back to the saved one, clears the store and forwards what it got. Both forwarding
 * paths run in the background and hold the MRGSPushNotificationHandler class lock while sending.
 * Tokens from the "google" provider also go to CoreDispatcher. onRemoteMessageReceived builds and
 * shows a notification and reports any failure to NotificationTracker.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.notifications.MRGSPushNotificationHandler
import org.json.JSONObject

internal object NotificationHandler {

    private const val TAG = "[MRGSPushNotificationHandler] "

    /**
     * Callable from Java as a static method. It returns at once, and clazz picks the
     * diagnostic-info object that is told about the send.
     */
    @JvmStatic
    fun runService(clazz: Class<out NotificationDiagnosticInfo>) {
        ThreadUtils.invokeInBackground {
            try {
                MRGSLog.d(TAG + "#runService")
                MRGSPushMessaging.getInstance().getToken {
                    // This is the same lock onNewToken holds while sending, so reading and
                    // clearing the store never interleaves with another registration.
                    synchronized(MRGSPushNotificationHandler::class.java) {
                        MRGSLog.d(TAG + "#runService, received push token from service: $it")
                        // The token from the service wins, and the stored token is read only when
                        // the callback gives null.
                        val pushTokenInfo = it ?: NotificationTokenStore.getPushToken().also { info ->
                            MRGSLog.d(TAG + "#runService, received push token from storage: $info")
                        }
                        // The store is cleared before sending, even when no token was found, so a
                        // stored token is used by at most one runService call and is not put back
                        // if the send fails.
                        NotificationTokenStore.clearPushToken()
                        if (pushTokenInfo != null) {
                            try {
                                if (pushTokenInfo.provider == "google") {
                                    CoreDispatcher.dispatchFirebasePushToken(pushTokenInfo.token)
                                }
                                sendRegistrationToServer(pushTokenInfo.token, clazz)
                            } catch (t: Throwable) {
                                MRGSLog.d(TAG + "#runService couldn't send push token to server, cause: $t")
                            }
                        } else {
                            MRGSLog.d(TAG + "#runService failed, cause: couldn't retrieve push token")
                        }
                    }
                }
            } catch (t: Throwable) {
                MRGSLog.d(TAG + "#runService, failed: cause: couldn't get token from service: $t")
            }
        }
    }

    fun onNewToken(context: Context, pushToken: PushTokenInfo, clazz: Class<out NotificationDiagnosticInfo>) {
        MRGSLog.d(TAG + "#onNewToken: $pushToken")
        // Sets the app context from the caller's context only when none is set yet.
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context)
        }
        val service = MRGService.getInstance()
        // Both must hold. For example, an initialized service with the app in the background only
        // saves the token for a later runService.
        if (service.isInitialized && service.isAppActive) {
            // An empty google token skips the dispatch but is still passed to
            // sendRegistrationToServer below.
            if (pushToken.provider == "google" && pushToken.token.isNotEmpty()) {
                CoreDispatcher.dispatchFirebasePushToken(pushToken.token)
            }
            ThreadUtils.invokeInBackground {
                try {
                    synchronized(MRGSPushNotificationHandler::class.java) {
                        sendRegistrationToServer(pushToken.token, clazz)
                    }
                } catch (e: Exception) {
                    MRGSLog.error(TAG + " couldn't send push token to server, cause: ", e)
                }
            }
        } else {
            MRGSLog.d(TAG + " token has been stored: $pushToken")
            NotificationTokenStore.savePushToken(pushToken)
        }
    }

    /**
     * Every caller holds the MRGSPushNotificationHandler class lock while calling this.
     */
    private fun sendRegistrationToServer(token: String, clazz: Class<out NotificationDiagnosticInfo>) {
        val notificationDiagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(clazz)
        notificationDiagnosticInfo.sendPushTokenToServer()
        // The GET part marks the request as a deviceToken action. The POST part carries the token
        // plus time zone, test-device flag and language.
        val getParams = MRGSMap("action", "deviceToken")
        val postParams = MRGSMap()
        postParams["deviceToken"] = token
        postParams["timeZone"] = MRGSDevice.getInstance().timeZone
        postParams["testDevice"] = DeviceUtils.isTestDevice()
        postParams["language"] = MRGSDevice.getInstance().language
        MRGSTransferManager.addToSendingBuffer(
            MRGSMap().apply {
                this["GET"] = getParams
                this["POST"] = postParams
            }
        )
        MRGSLog.d(TAG + " push token has been sent to MRGS server")
    }

    fun onRemoteMessageReceived(context: Context, data: Map<String, String>) {
        try {
            // If makeRemote returns null, nothing is tracked or shown.
            val notification = NotificationHelper.makeRemote(context, data)
            if (notification != null) {
                // The notification is recorded as pending before show is called.
                NotificationTracker.trackPending(context, notification.notificationId)
                notification.show()
            }
        } catch (e: Exception) {
            MRGSLog.error(TAG + "couldn't show remote notification, cause: ", e)
            // The original payload is copied into JSON and the error fields are added. If
            // e.message is null, org.json's put removes "errorMessage" instead of storing it.
            val json = JSONObject(data)
            json.put("notificationType", 3)
            json.put("errorMessage", e.message)
            json.put("stackTrace", Log.getStackTraceString(e))
            NotificationTracker.trackRemoteNotificationShowError(context, json)
        }
    }
}
