package com.zenvero.crystalblocks

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayInputStream

/**
 * The one screen of the app.
 *
 * It loads the game from the APK itself (the assets/game folder of this app)
 * through the asset loader.
 *
 * Requests from the page go to:
 *
 *  - our own game files (https://appassets.androidplatform.net/...);
 *  - the game service (API_ORIGIN, plus the test service in a debug build);
 *  - anything else gets an empty 404 answer.
 *
 * External links (http:, https:, mailto:) are not opened inside the game:
 * the system hands them to the app that handles them.
 */
class MainActivity : ComponentActivity() {

    private lateinit var webView: WebView
    private var allowed: Set<String> = setOf(API_ORIGIN)

    /** Set when the page process is gone: it is not a WebView for the game any
     * more. Everything that would go into it - back, pause, the focus of the
     * window - checks this and does nothing. */
    private var pageGone = false

    private var destroyed = false
    private var paused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        // Only a debug build takes a test service address from the intent;
        // in a release build a value sent in the intent changes nothing.
        val api = if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            // An extra that does not match TEST_API counts as no extra, so api stays null.
            intent?.getStringExtra(EXTRA_API)?.takeIf(TEST_API::matches) else null

        if (api != null) {
            // The test service is the second exception, next to the real one.
            allowed = setOf(API_ORIGIN, originOf(Uri.parse(api)))
            Log.i(TAG, "debug build: the game service is the test one")
        }

        webView = WebView(this).apply {
            setBackgroundColor(getColor(R.color.game_background))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Sound may start without a touch on the page.
                mediaPlaybackRequiresUserGesture = false
                // The page reads no files and no content:// on the device; the
                // game files come through the asset loader.
                allowFileAccess = false
                allowContentAccess = false
                setSupportZoom(false)
                builtInZoomControls = false
                // The test service is plain http: only then is mixed content
                // allowed.
                if (api != null) {
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }
            }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? {
                    // Our own game files: answered from the APK, directly.
                    loader.shouldInterceptRequest(request.url)?.let { return it }
                    // Anything else that is not the game service is blocked.
                    if (originOf(request.url) !in allowed) return blocked()
                    // The game service goes to the network.
                    return null
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    // A link outside the game files is opened outside the app.
                    if (request.url.host == GAME_HOST) return false
                    openOutside(request.url)
                    return true
                }

                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail,
                ): Boolean = pageProcessGone(view, detail.didCrash())
            }
        }
        // Timers are shared by all WebViews of the process; an earlier screen
        // may have left them paused.
        webView.resumeTimers()
        setContentView(webView)

        hideSystemBars()

        // Back goes to the game first. Only what the game does not take
        // leaves the app.
        onBackPressedDispatcher.addCallback(this, backCallback)

        // In a debug build the test service address goes to the game as a
        // parameter.
        webView.loadUrl(if (api != null) GAME_URL + "?api=" + Uri.encode(api) else GAME_URL)
    }

    /**
     * The answer to a request that is neither a game file nor the game
     * service: an empty 404.
     */
    private fun blocked(): WebResourceResponse {
        Log.i(TAG, "blocked a request outside the game files and the game service")
        return WebResourceResponse(
            "text/plain", "utf-8", 404, "Not Found",
            emptyMap(), ByteArrayInputStream(ByteArray(0)),
        )
    }

    /**
     * An external link is handed to the system.
     */
    private fun openOutside(url: Uri) {
        val intent = when (url.scheme?.lowercase()) {
            "https", "http" -> Intent(Intent.ACTION_VIEW, url)
                .addCategory(Intent.CATEGORY_BROWSABLE)
            "mailto" -> Intent(Intent.ACTION_SENDTO, url)
            // Any other scheme (tel:, sms:, a custom one) is not opened.
            else -> {
                Log.w(TAG, "link not opened: scheme ${url.scheme}")
                return
            }
        }
        // ActivityNotFoundException is a RuntimeException, so its catch must come first or it
        // would never be reached.
        try {
            startActivity(intent)
            Log.i(TAG, "external link handed to the system: ${url.scheme}")
        } catch (e: ActivityNotFoundException) {
            // No application on the device opens this link.
            Log.w(TAG, "external link ${url.scheme}: no app on the device opens it")
        } catch (e: RuntimeException) {
            // Any other refusal of the system must not tear down the app, and
            // the log tells it apart from "no app opens it".
            Log.w(TAG, "external link ${url.scheme}: the system refused it", e)
        }
    }

    /**
     * The page process has died: drop its WebView and load the game on a new
     * screen, or close the screen when the page died again soon.
     */
    private fun pageProcessGone(view: WebView, crashed: Boolean): Boolean {
        Log.w(TAG, "the page process is gone (crashed: $crashed): a new screen loads the game")
        // This is set before the WebView is destroyed, so a pending apppause callback, back, focus
        // and onDestroy all leave the destroyed view alone.
        pageGone = true
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
        val now = SystemClock.elapsedRealtime()
        // lastPageGone lives in the companion object, so it outlives the instance that recreate()
        // replaces. Its start value makes the first death always recreate, since elapsedRealtime
        // is never negative.
        if (now - lastPageGone < PAGE_GONE_AGAIN_MS) {
            // A second death so soon would turn recreating into a loop: close
            // the screen instead.
            finish()
        } else {
            recreate()
        }
        lastPageGone = now
        // Returning true tells the system the death was handled; with false the app process would
        // be killed too.
        return true
    }

    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, webView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // The bars show for a while on a swipe from the edge, over the game.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // A dead page does not take the back.
            if (pageGone) return
            // The result comes back as JSON text: only a boolean true from appBack gives "true". A
            // missing appBack, or a return of 1 or undefined, leaves the app.
            webView.evaluateJavascript("(window.appBack ? window.appBack() : false)") { handled ->
                if (handled != "true") {
                    // Nothing inside the game takes it - leave. isEnabled is
                    // switched off so as not to catch our own onBackPressed.
                    isEnabled = false
                    // With this callback disabled, the dispatcher falls back to the activity's
                    // default back. onResume enables the callback again.
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars may have come back while the window had no focus.
        if (hasFocus && !pageGone) hideSystemBars()
    }

    override fun onPause() {
        // paused is set before the event is sent, so the callback sees whether onResume came in
        // between.
        paused = true
        // The page hears 'apppause' first; the WebView is paused only after
        // that, and only if the screen is still paused and alive.
        if (!pageGone) {
            webView.evaluateJavascript("window.dispatchEvent(new Event('apppause'))") {
                // This callback runs later. By then the screen may have resumed, been destroyed,
                // lost its page or be finishing, and pauseTimers would then stop the timers of
                // every WebView in the process.
                if (paused && !destroyed && !pageGone && !isFinishing) {
                    webView.onPause()
                    webView.pauseTimers()
                }
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The callback returns with the screen.
        backCallback.isEnabled = true
        // Timers are resumed every time; the WebView and the page only after
        // a pause.
        if (!pageGone) {
            // pauseTimers stops the timers of every WebView in the process, so another screen may
            // have paused them.
            webView.resumeTimers()
            if (paused) {
                // The first onResume after onCreate finds paused false, so it sends no appresume
                // and does not call webView.onResume.
                paused = false
                webView.onResume()
                webView.evaluateJavascript("window.dispatchEvent(new Event('appresume'))", null)
            }
        }
    }

    override fun onDestroy() {
        // This is set first, so an apppause callback still pending skips the destroyed WebView.
        destroyed = true
        // The WebView of a dead page was already destroyed.
        if (!pageGone) webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val TAG = "CrystalBlocks"
        // The game service.
        const val API_ORIGIN = "https://api.game-service.example"
        /** The address the game is loaded from. Its requests do not reach the
         * network: the asset loader answers them from the APK's files. */
        const val GAME_HOST = "appassets.androidplatform.net"
        // The intent extra with the test service address; read only in a
        // debug build.
        const val EXTRA_API = "api"
        // Only the emulator's address of the host computer (10.0.2.2), any
        // port, a plain path.
        private val TEST_API = Regex("^http://10\\.0\\.2\\.2:[0-9]{2,5}/[A-Za-z0-9/_-]*$")
        // The loading of the game is an intercepted request in shouldInterceptRequest:
        // the assets are replied from the APK by the AssetLoader itself.
        val GAME_URL: String = Uri.Builder()
            .scheme("https")
            .authority(GAME_HOST)
            .path("/assets/game/index.html")
            .build()
            .toString()

        // Two page deaths closer than this close the screen instead of
        // recreating it.
        private const val PAGE_GONE_AGAIN_MS = 10_000L

        // Far enough back that the first death recreates the screen.
        private var lastPageGone = -PAGE_GONE_AGAIN_MS

        /** The origin of a link: only what is before the path. The port
         * counts. */
        fun originOf(u: Uri): String =
            u.scheme?.lowercase() + "://" + u.host?.lowercase() + (if (u.port != -1) ":" + u.port else "")
    }
}
