/*
 * Reports a null result with an MRGSError built from USER_ID_REQUIRED's code and description.
 */
package games.my.mrgs.oeg.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.oeg.MRGSOEGError
import games.my.mrgs.utils.optional.BiConsumer

internal fun OegVerifier.reportUserIdRequired(callback: BiConsumer<Boolean?, MRGSError?>) {
    with(MRGSOEGError.USER_ID_REQUIRED) {
        callback.accept(null, MRGSError(code, description))
    }
}
