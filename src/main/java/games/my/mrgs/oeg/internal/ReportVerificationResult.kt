/*
 * A non-null error is passed on with a null result. Otherwise the result is whether
 * verifiedUserIds contains userId.
 */
package games.my.mrgs.oeg.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.utils.optional.BiConsumer

internal fun OegVerifier.reportVerificationResult(error: MRGSError?, callback: BiConsumer<Boolean?, MRGSError?>, userId: String) {
    error?.run {
        callback.accept(null, error)
    } ?: run {
        callback.accept(verifiedUserIds.contains(userId), null)
    }
}
