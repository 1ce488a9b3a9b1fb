/*
 * Hosts the verification WebView for one user id. On a fresh start it asks the verifier for the
 * user's info on a background scope owned by an OegPresenter, then either closes at once or loads
 * the returned verification page. The page closes the screen through a JavaScript bridge, back and
 * up close it as canceled unless manual close is blocked, and the web client closes it when the
 * renderer is lost. Every close goes through dismiss, which keeps only the first error; onDestroy
 * reports that error to the verifier once finishing. The URL, the block flag and the WebView state
 * are saved across recreation.
 */
package games.my.mrgs.oeg.internal.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.AuthHelperForegroundService
import games.my.mrgs.internal.utils.DefaultDarkScrim
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import games.my.mrgs.oeg.MRGSOEG
import games.my.mrgs.oeg.MRGSOEGError
import games.my.mrgs.oeg.R
import games.my.mrgs.oeg.internal.DelegatingOegVerifier
import games.my.mrgs.oeg.internal.OegVerifier
import games.my.mrgs.oeg.internal.MRGSOEGErrors.createUserCanceledError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

internal class MRGSOEGAuthActivity : AppCompatActivity(R.layout.mrgs_activity_oeg_web_view) {
    lateinit var webView: WebView
    private lateinit var loaderView: ProgressBar
    private var verificationUrl: String? = null
    /**
     * Read by AuthBackPressedCallback. When true, neither back on the first page nor the up button
     * can close the screen.
     */
    var blockManualClose: Boolean = false
    private var presenter: OegPresenter? = null
    private var error: MRGSError? = null
    /**
     * Makes dismiss take effect only once, even if the bridge, the web client and the buttons all
     * ask to close. onDestroy also checks it, so a finish that did not come from dismiss reports
     * nothing.
     */
    private val closeRequested = AtomicBoolean(false)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(DefaultDarkScrim),
        )

        super.onCreate(savedInstanceState)

        loaderView = findViewById(R.id.loader_view)
        webView = findViewById(R.id.web_view)

        loaderView.visibility = View.VISIBLE

        // Saved state wins over the intent. If neither holds the flag, it is false.
        blockManualClose = if (savedInstanceState != null) {
            savedInstanceState.getBoolean(STATE_BLOCK_MANUAL_CLOSE)
        } else {
            intent.getBundleExtra(EXTRA_DATA)?.getBoolean(EXTRA_PARAM_BLOCK_MANUAL_CLOSE) ?: false
        }

        title = ""

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The up button is shown only when the user may close the screen.
        supportActionBar?.let { bar ->
            bar.setDisplayHomeAsUpEnabled(!blockManualClose)
            bar.setHomeButtonEnabled(!blockManualClose)
        }

        webView.webViewClient = AuthWebViewClient(this)
        webView.webChromeClient = OegAuthChromeClient()

        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.minimumFontSize = 1
        webView.settings.minimumLogicalFontSize = 1
        // The page calls this as window.MRGSOeg. Its close requests go straight to dismiss.
        webView.addJavascriptInterface(JsBridge(::dismiss), JS_BRIDGE_NAME)

        onBackPressedDispatcher.addCallback(this, AuthBackPressedCallback(this))

        // An uninitialized MRGService on a recreated activity means the process was restarted. A
        // restored page is still shown, but a fresh start needs the service.
        val isNewService = MRGService.getInstance().isInitialized.not()
        if (savedInstanceState != null) {
            this.verificationUrl = savedInstanceState.getString(STATE_VERIFICATION_URL)
            // restoreState returns null when there is no usable WebView state. In that case the
            // saved URL is loaded instead, if it is non-empty.
            if (webView.restoreState(savedInstanceState) != null) {
                Log.d(LOG_TAG, "WebView state restored after process death: $isNewService")
                hideLoader()
                return
            }

            verificationUrl?.let { url ->
                if (url.isNotEmpty()) {
                    Log.d(LOG_TAG, "WebView restored by saved url after process death: $isNewService")
                    webView.loadUrl(url)
                    return
                }
            }
        }

        // Without a restored page or an initialized service there is nothing to show, so the
        // screen finishes without calling dismiss, and no result is reported.
        if (isNewService) {
            Log.d(LOG_TAG, "MRGService must be initialized")
            finish()
            return
        }

        val userId = intent.getBundleExtra(EXTRA_DATA)?.getString(EXTRA_PARAM_USER_ID)
        if (userId.isNullOrEmpty()) {
            Log.d(LOG_TAG, "userId cannot be null or empty")
            finish()
            return
        }

        // The presenter holds the activity reference. onDestroy clears it, so a result that
        // arrives after destruction finds null and is dropped by the ?. calls below.
        val presenter = OegPresenter(this, userId)
        presenter.getScope().launch {
            val wrapper = MRGSOEG.getInstance() as DelegatingOegVerifier
            val verifier = wrapper.delegate
            // If the instance is not a DelegatingOegVerifier, the cast throws. If its delegate is
            // not an OegVerifier, the request is treated as NOT_INITIALIZED.
            val (result, error) = if (verifier is OegVerifier) {
                verifier.requestUserInfo(presenter.getUserId())
            } else {
                null to MRGSError(
                    MRGSOEGError.NOT_INITIALIZED.code,
                    MRGSOEGError.NOT_INITIALIZED.description,
                )
            }
            withContext(Dispatchers.Main) {
                val activity = presenter.getActivity()
                // Checked in order: an error, then a missing result, then an already verified
                // user, who is closed with a null error. Next comes a verify URL, which is stored
                // for onSaveInstanceState and loaded. Anything else, such as unverified with an
                // empty URL, is an error.
                when {
                    error != null -> activity?.dismiss(error)
                    result == null -> activity?.dismiss(MRGSError(MRGSOEGError.ERROR.code, "Couldn't verify user, cause: no http response"))
                    result.isVerified -> activity?.dismiss(null)
                    result.verifyUrl.isNotEmpty() -> {
                        activity?.apply {
                            verificationUrl = result.verifyUrl
                            webView.loadUrl(result.verifyUrl)
                        }
                    }
                    else -> activity?.dismiss(MRGSError(MRGSOEGError.ERROR.code, "Couldn't request verification link"))
                }
            }
        }
        this.presenter = presenter
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.setActivity(null)
        presenter = null
        if (isFinishing) {
            // A null error here means success: the user was verified or the page reported
            // registrationSuccess.
            if (closeRequested.get()) {
                val verifier = (MRGSOEG.getInstance() as? DelegatingOegVerifier)?.delegate as? OegVerifier
                verifier?.notifyError(error)
            }
            AuthHelperForegroundService.stopIfRun(this)
        }
    }

    /**
     * Returning to the screen stops the helper service that onUserLeaveHint started.
     */
    override fun onResume() {
        super.onResume()
        AuthHelperForegroundService.stopIfRun(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_VERIFICATION_URL, verificationUrl)
        outState.putBoolean(STATE_BLOCK_MANUAL_CLOSE, blockManualClose)
        // Saving the WebView history lets onCreate restore the page without a new request.
        webView.saveState(outState)
    }

    /**
     * Both branches consume the up press; when close is blocked, nothing else happens.
     */
    override fun onSupportNavigateUp(): Boolean = if (blockManualClose) {
        true
    } else {
        dismiss(createUserCanceledError())
        true
    }

    /**
     * Starts the helper service when the user leaves via Home; onResume and a finishing onDestroy
     * stop it.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        AuthHelperForegroundService.start(this)
    }

    /**
     * Called from the delayed post in AuthWebViewClient and after a state restore. A failure is
     * logged, not thrown.
     */
    fun hideLoader() {
        try {
            loaderView.visibility = View.GONE
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Hide loader failed: ${e.message}", e)
        }
    }

    fun dismiss(error: MRGSError?) {
        // The isFinishing check and the compare-and-set together let only the first request store
        // its error and finish.
        if (!isFinishing && closeRequested.compareAndSet(false, true)) {
            this.error = error
            finish()
        }
    }

    /**
     * Exposed to page JavaScript. Its methods run on a WebView thread, not the main thread.
     */
    class JsBridge(val onClose: (MRGSError?) -> Unit) {

        @JavascriptInterface
        fun onRegistrationEvent(evt: String?) {
            MRGSLog.d("MRGSOEG#onRegistrationEvent: $evt")
            // Expects JSON such as {"event":"registrationCancel"}, which closes the screen as
            // canceled. Unknown events are ignored. Null, bad JSON or a missing "event" key is
            // only logged.
            runCatching {
                when (JSONObject(requireNotNull(evt)).getString("event")) {
                    "registrationSuccess" -> onClose(null)
                    "registrationCancel" -> onClose(createUserCanceledError())
                }
            }.onFailure { e ->
                MRGSLog.error("MRGSOEGAuthChrome onRegistrationEvent failed, cause: ", e)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "MRGSOEGActivity"
        /**
         * The intent bundle under this key carries the user id and the block flag.
         */
        private const val EXTRA_DATA = "data"
        private const val EXTRA_PARAM_BLOCK_MANUAL_CLOSE = "block_manual_close"
        private const val EXTRA_PARAM_USER_ID = "user_id"
        private const val STATE_VERIFICATION_URL = "state_verification_url"
        private const val STATE_BLOCK_MANUAL_CLOSE = "state_block_manual_close"
        private const val JS_BRIDGE_NAME = "MRGSOeg"
    }
}
