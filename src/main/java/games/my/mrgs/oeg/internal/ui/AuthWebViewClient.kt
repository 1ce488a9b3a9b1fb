/*
 * Web client for the auth screen. It hides the loader shortly after each page finishes, logs SSL
 * errors, and closes the screen with a WEB_VIEW_ERROR when the renderer process is lost.
 */
package games.my.mrgs.oeg.internal.ui

import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.oeg.MRGSOEGError

internal class AuthWebViewClient(private val activity: MRGSOEGAuthActivity) : WebViewClient() {

    private val handler = Handler(Looper.getMainLooper())
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // The 250 ms delay lets the page paint before the loader is removed; it runs on the main
        // looper because hideLoader touches a view.
        handler.postDelayed({ activity.hideLoader() }, 250L)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        MRGSLog.error("MRGSOEGAuthWebViewClient#onReceivedSslError: $error")
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // A null detail counts as no crash, so the message reads false.
        val didCrash = detail?.didCrash() == true
        MRGSLog.error("MRGSOEGAuthWebViewClient#onRenderProcessGone: $didCrash")
        activity.dismiss(
            MRGSError(
                MRGSOEGError.WEB_VIEW_ERROR.code,
                "WebViewClient Chromium process crashed - detail.didCrash(): $didCrash",
            ),
        )
        // Returning true tells WebView the loss was handled, so the app process is not killed; the
        // activity is already finishing by then.
        return true
    }
}
