/*
 * Answers at once when it can. An empty id gets USER_ID_REQUIRED and an already verified id gets a
 * null error, both on the caller's thread. Otherwise the callback is stored in verifyCallback,
 * replacing any earlier one, and is not called here. MRGSOEGAuthActivity is then started with the
 * id and blockManualClose in a "data" bundle.
 */
package games.my.mrgs.oeg.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import games.my.mrgs.MRGSError
import games.my.mrgs.oeg.MRGSOEGError
import games.my.mrgs.oeg.internal.ui.MRGSOEGAuthActivity
import games.my.mrgs.utils.optional.Consumer

internal fun OegVerifier.verifyUser(
    userId: String,
    callback: Consumer<MRGSError?>,
    activity: Activity
) {
    when {
        userId.isEmpty() -> {
            with(MRGSOEGError.USER_ID_REQUIRED) {
                callback.accept(MRGSError(code, description))
            }
        }
        verifiedUserIds.contains(userId) -> {
            callback.accept(null)
        }
        else -> {
            verifyCallback = callback
            with(Intent(activity, MRGSOEGAuthActivity::class.java)) {
                putExtra(
                    "data",
                    Bundle().apply {
                        putString("user_id", userId)
                        putBoolean("block_manual_close", blockManualClose)
                    }
                )
                activity.startActivity(this)
            }
        }
    }
}
