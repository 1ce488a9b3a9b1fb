/*
 * Looks up a user's verification status on the server and routes the results back to callers. The
 * public overloads log the call and fill in the current user id when none is given. They then hand
 * off either to checkVerified, inside a background coroutine, or to verifyUser. requestUserInfo
 * performs the server lookup, records verified ids in verifiedUserIds, and turns any failure into
 * an MRGSError. notifyError delivers an error to the stored verifyCallback once, on the UI thread,
 * and then clears it.
 */
package games.my.mrgs.oeg.internal

import android.app.Activity
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.oeg.MRGSOEG
import games.my.mrgs.oeg.MRGSOEGError
import games.my.mrgs.oeg.internal.api.OegUserInfoResult
import games.my.mrgs.oeg.internal.api.ServerApi
import games.my.mrgs.oeg.internal.exceptions.OegServerException
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.HashSet

class OegVerifier : MRGSOEG() {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope, so later
     * isVerified calls still run. The work runs on Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSOEG"))
    /**
     * Synchronized because requestUserInfo adds to this set from coroutine threads.
     */
    internal val verifiedUserIds = Collections.synchronizedSet(HashSet<String>())

    private val api: ServerApi

    /**
     * Holds the pending verify caller. notifyError calls it at most once and then sets it to null,
     * so a second notifyError without a new callback does nothing.
     */
    var verifyCallback: Consumer<MRGSError?>? = null
    @JvmField var blockManualClose = false

    init {
        // The cast requires the service instance to be an MRGServiceImpl; any other type makes
        // construction throw ClassCastException.
        val host = (MRGService.getInstance() as MRGServiceImpl).host
        api = ServerApi(host)
        // Marks the module as initialized in the integration diagnostics.
        MRGSIntegrationCheck.getDiagnosticInfo(MRGSOEGDiagnosticInfo::class.java).initialized = true
    }

    override fun isVerified(callback: BiConsumer<Boolean?, MRGSError?>) {
        MRGSLog.function()
        // A missing current user id becomes an empty string, answered with USER_ID_REQUIRED.
        isVerified(MRGSUsers.getInstance().currentUserId.orEmpty(), callback)
    }

    override fun setBlockManualClose(blockManualClose: Boolean) {
        MRGSLog.d("MRGSOEG#setBlockManualClose: $blockManualClose")
        this.blockManualClose = blockManualClose
    }

    override fun verify(activity: Activity, callback: Consumer<MRGSError?>) {
        MRGSLog.function()
        // Uses the same empty-string fallback as isVerified when there is no current user.
        verify(activity, MRGSUsers.getInstance().currentUserId.orEmpty(), callback)
    }

    override fun isVerified(userId: String, callback: BiConsumer<Boolean?, MRGSError?>) {
        MRGSLog.function()
        scope.launch {
            checkVerified(userId, callback)
        }
    }

    override fun verify(activity: Activity, userId: String, callback: Consumer<MRGSError?>) {
        MRGSLog.function()
        verifyUser(userId, callback, activity)
    }

    /**
     * Returns exactly one non-null side: the user info on success, or an error on failure.
     * Exceptions never escape this method.
     */
    suspend fun requestUserInfo(userId: String): Pair<OegUserInfoResult?, MRGSError?> {
        return try {
            val appId = MRGSApplication.getInstance().appId
            val oegUser = api.getUserInfo(appId, userId)

            // Only positive answers are recorded. An unverified answer leaves the set unchanged
            // and does not remove an id added earlier.
            if (oegUser.isVerified) {
                verifiedUserIds.add(userId)
            }

            oegUser to null
        } catch (e: Exception) {
            val error = when (e) {
                is MRGSHttpException -> {
                    // An HTTP code of 0 is reported as NO_CONNECTION. Any other code, for example
                    // 503, becomes HTTP_ERROR with "server code: 503" and the server message in
                    // its text.
                    if (e.code == 0) {
                        MRGSError(MRGSOEGError.NO_CONNECTION.code, MRGSOEGError.NO_CONNECTION.description)
                    } else {
                        MRGSError(MRGSOEGError.HTTP_ERROR.code, "server code: ${e.code}, server message: ${e.message}")
                    }
                }
                is OegServerException -> MRGSError("com.oeg", e.getCode(), e.message!!)
                else -> MRGSError(MRGSOEGError.ERROR.code, e.message ?: e.toString())
            }
            null to error
        }
    }

    fun notifyError(e: MRGSError?) {
        // The callback runs on the UI thread. An exception it throws is logged rather than
        // propagated, and the callback is cleared either way.
        ThreadUtils.runOnUiThread {
            try {
                verifyCallback?.accept(e)
            } catch (t: Throwable) {
                MRGSLog.error("MRGSOEG#onVerifyUpdated caught exception from receiver: ", t)
            }
            verifyCallback = null
        }
    }
}
