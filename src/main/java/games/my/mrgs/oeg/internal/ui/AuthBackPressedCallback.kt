/*
 * Handles system back on the auth screen: steps back through WebView history first, and only when
 * there is none left closes the screen as user-canceled.
 */
package games.my.mrgs.oeg.internal.ui

import androidx.activity.OnBackPressedCallback
import games.my.mrgs.oeg.internal.MRGSOEGErrors.createUserCanceledError

internal class AuthBackPressedCallback(private val activity: MRGSOEGAuthActivity) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        if (activity.webView.canGoBack()) {
            activity.webView.goBack()
        } else {
            // When manual close is blocked, back on the first page does nothing.
            if (!activity.blockManualClose) {
                activity.dismiss(createUserCanceledError())
            }
        }
    }
}
