/*
 * Keeps the background coroutine scope and the user id for the auth activity. It also holds the
 * activity reference the coroutine uses to deliver its result, which the activity clears in
 * onDestroy.
 */
package games.my.mrgs.oeg.internal.ui

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val LOG_TAG = "MRGSOEGPresenter"

internal class OegPresenter(activity: MRGSOEGAuthActivity?, private val userId: String) {
    private var activity: MRGSOEGAuthActivity? = activity

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The work runs on
     * Dispatchers.Default, and the caller switches to Main for UI.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(LOG_TAG))

    fun getActivity(): MRGSOEGAuthActivity? = activity

    fun setActivity(activity: MRGSOEGAuthActivity?) {
        this.activity = activity
    }

    fun getUserId(): String = userId

    fun getScope(): CoroutineScope = scope
}
