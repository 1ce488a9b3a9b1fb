/*
 * Reports success for a verified user: the result is true and the error is null.
 */
package games.my.mrgs.oeg.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.utils.optional.BiConsumer

internal fun OegVerifier.reportAlreadyVerified(callback: BiConsumer<Boolean?, MRGSError?>) {
    callback.accept(true, null)
}
