/*
 * Fills the MRGSOEG role before setup has happened. Every method logs that verification wasn't
 * initialized. Each method that takes a callback answers it immediately on the caller's thread
 * with a NOT_INITIALIZED error; the isVerified overloads also pass a null verified flag.
 */
package games.my.mrgs.oeg.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.oeg.MRGSOEG
import games.my.mrgs.oeg.MRGSOEGError
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

class UninitializedOegVerifier : MRGSOEG() {
    override fun isVerified(callback: BiConsumer<Boolean?, MRGSError?>) {
        MRGSLog.function()
        MRGSLog.d("MRGSOEGVerification wasn't initialized.")
        // Runs the callback synchronously, whereas OegVerifier answers isVerified from a
        // coroutine, so callers must handle both timings.
        callback.accept(null, MRGSError(MRGSOEGError.NOT_INITIALIZED.code, MRGSOEGError.NOT_INITIALIZED.description))
    }

    /**
     * The flag is only logged and is not stored anywhere.
     */
    override fun setBlockManualClose(blockManualClose: Boolean) {
        MRGSLog.function()
        MRGSLog.d("MRGSOEGVerification wasn't initialized.")
    }

    override fun verify(activity: Activity, callback: Consumer<MRGSError?>) {
        MRGSLog.function()
        MRGSLog.d("MRGSOEGVerification wasn't initialized.")
        callback.accept(MRGSError(MRGSOEGError.NOT_INITIALIZED.code, MRGSOEGError.NOT_INITIALIZED.description))
    }

    override fun isVerified(userId: String, callback: BiConsumer<Boolean?, MRGSError?>) {
        MRGSLog.function()
        MRGSLog.d("MRGSOEGVerification wasn't initialized.")
        callback.accept(null, MRGSError(MRGSOEGError.NOT_INITIALIZED.code, MRGSOEGError.NOT_INITIALIZED.description))
    }

    override fun verify(activity: Activity, userId: String, callback: Consumer<MRGSError?>) {
        MRGSLog.function()
        MRGSLog.d("MRGSOEGVerification wasn't initialized.")
        callback.accept(MRGSError(MRGSOEGError.NOT_INITIALIZED.code, MRGSOEGError.NOT_INITIALIZED.description))
    }
}
