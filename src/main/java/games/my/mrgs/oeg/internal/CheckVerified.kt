/*
 * Picks one of three reports. An empty id gives an error, a known verified id succeeds at once,
 * and otherwise the server is asked first.
 */
package games.my.mrgs.oeg.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.utils.optional.BiConsumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The callback is always delivered on the main thread.
internal suspend fun OegVerifier.checkVerified(userId: String, callback: BiConsumer<Boolean?, MRGSError?>) {
    when {
        userId.isEmpty() -> withContext(Dispatchers.Main) { reportUserIdRequired(callback) }
        verifiedUserIds.contains(userId) -> withContext(Dispatchers.Main) { reportAlreadyVerified(callback) }
        else -> {
            // Only the error half of the result is used. Verified status is read again from
            // verifiedUserIds afterwards.
            val error = requestUserInfo(userId).second
            withContext(Dispatchers.Main) { reportVerificationResult(error, callback, userId) }
        }
    }
}
