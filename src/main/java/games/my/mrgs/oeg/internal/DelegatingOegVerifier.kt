/*
 * Forwards every MRGSOEG call to a replaceable delegate. Until code elsewhere assigns a working
 * verifier, the delegate is an UninitializedOegVerifier, which answers each request with a
 * NOT_INITIALIZED error.
 */
package games.my.mrgs.oeg.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.oeg.MRGSOEG
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

class DelegatingOegVerifier : MRGSOEG() {
    /**
     * Volatile so that a delegate assigned on one thread is seen by calls made from other threads.
     */
    @Volatile
    @JvmField
    var delegate: MRGSOEG = UninitializedOegVerifier()

    override fun isVerified(callback: BiConsumer<Boolean?, MRGSError?>) {
        delegate.isVerified(callback)
    }

    override fun setBlockManualClose(blockManualClose: Boolean) {
        delegate.setBlockManualClose(blockManualClose)
    }

    override fun verify(activity: Activity, callback: Consumer<MRGSError?>) {
        delegate.verify(activity, callback)
    }

    override fun isVerified(userId: String, callback: BiConsumer<Boolean?, MRGSError?>) {
        delegate.isVerified(userId, callback)
    }

    override fun verify(activity: Activity, userId: String, callback: Consumer<MRGSError?>) {
        delegate.verify(activity, userId, callback)
    }
}
