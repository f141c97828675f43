/*
 * Robolectric tests start MainActivity from its launcher intent and then call its WebView's client
 * directly, acting as the page or the system would: answering requests, following links and
 * reporting a dead renderer. The helpers build the activity, find its WebView and make a fake
 * main-frame request. The lifecycle tests control timing themselves: they pause, resume or destroy
 * through the controller, then answer the last evaluated JavaScript callback by hand. Some state
 * survives from one activity to the next within a test, so the order of cases inside a test
 * matters.
 */
package com.zenvero.crystalblocks

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** MainActivity as the launcher starts it; debuggable stands in for a debug build. */
    private fun start(api: String? = null, debuggable: Boolean = false): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // The flag is ORed into the shared application info and never cleared here, so every later
        // start in the same test also looks debuggable.
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // The !! makes the test fail at once if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        api?.let { intent.putExtra(MainActivity.EXTRA_API, it) }
        // setup() takes the activity through create, start and resume, so it is already resumed
        // when returned.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * This assumes the WebView is the first child of the content frame; the cast fails if the
     * layout puts anything else first.
     */
    private fun webView(activity: Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Only the URL varies; every fake request is a gesture-driven main-frame GET with no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The answer to a request from the page: null goes to the network. */
    private fun answer(activity: Activity, url: String) = webView(activity).let {
        // A WebResourceResponse means the app answered the request itself.
        shadowOf(it).webViewClient.shouldInterceptRequest(it, request(url))
    }

    private fun link(activity: Activity, url: String) = webView(activity).let {
        // True means the app took the link and the WebView will not load it.
        shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, request(url))
    }

    private fun pageDies(activity: Activity) = webView(activity).let {
        // Reports a crash rather than a kill by the system; the client's return value says whether
        // the app handled it.
        shadowOf(it).webViewClient.onRenderProcessGone(it, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
    }

    private fun assertBlocked(activity: Activity, url: String) {
        // A blocked request must still get a response, because null would let it reach the
        // network; the response is an empty 404.
        val response = answer(activity, url)!!
        assertEquals(url, 404, response.statusCode)
        assertEquals(0, response.data.readBytes().size)
    }

    @Test
    fun startsTheGameFromTheLauncher() {
        val web = webView(start().get())
        assertEquals(MainActivity.GAME_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertFalse(web.settings.allowFileAccess)
        assertFalse(web.settings.supportZoom())
    }

    @Test
    fun answersTheGameFilesFromTheApk() {
        val response = answer(start().get(), MainActivity.GAME_URL)!!
        assertEquals("text/html", response.mimeType)
        // The relative path resolves from the working directory, which is the module root when
        // Gradle runs the unit tests.
        assertArrayEquals(File("src/main/assets/game/index.html").readBytes(), response.data.readBytes())
    }

    @Test
    fun onlyTheGameServiceGoesToTheNetwork() {
        val activity = start().get()
        assertNull(answer(activity, MainActivity.API_ORIGIN + "/scores"))
        assertBlocked(activity, "https://elsewhere.example/track")
        // The port counts: another port is another origin.
        assertBlocked(activity, MainActivity.API_ORIGIN + ":8443/scores")
        // Only the game files are answered on the game's own host.
        assertBlocked(activity, "https://" + MainActivity.GAME_HOST + "/other/index.html")
    }

    @Test
    fun aDebugBuildTakesTheTestService() {
        val api = "http://10.0.2.2:8080/api"
        val activity = start(api, debuggable = true).get()
        // The service address is passed as a query parameter, encoded with Uri.encode so its
        // colons and slashes arrive percent-encoded.
        assertEquals(MainActivity.GAME_URL + "?api=" + Uri.encode(api), shadowOf(webView(activity)).lastLoadedUrl)
        assertNull(answer(activity, "http://10.0.2.2:8080/api/scores"))
    }

    @Test
    fun theTestServiceIsIgnoredInAReleaseBuildOrWhenMalformed() {
        // Release first: the debug flag stays on the application once set.
        for ((api, debuggable) in listOf("http://10.0.2.2:8080/api" to false, "http://10.0.2.9:8080/api" to true)) {
            val activity = start(api, debuggable).get()
            assertEquals(MainActivity.GAME_URL, shadowOf(webView(activity)).lastLoadedUrl)
            // Dropping the last path segment gives the service's origin root, and a request to its
            // scores path must then be blocked.
            assertBlocked(activity, api.substringBeforeLast('/') + "/scores")
        }
    }

    @Test
    fun externalLinksGoToTheSystem() {
        val activity = start().get()
        // An http link leaves the WebView as a browsable VIEW intent, while a mailto link becomes
        // SENDTO.
        assertTrue(link(activity, "https://example.com/help"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(Uri.parse("https://example.com/help"), view.data)
        assertTrue(link(activity, "mailto:help@example.com"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
        // The game's own URL stays in the WebView, so no intent is started.
        assertFalse(link(activity, MainActivity.GAME_URL))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linksThatNothingOpensKeepTheScreen() {
        val activity = start().get()
        // A tel link is still taken by the app, but no intent is recorded as started.
        assertTrue(link(activity, "tel:123"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // From here startActivity throws when nothing can handle the intent; the link must still
        // be taken and the activity must stay open.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(link(activity, "https://example.com/help"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backGoesToThePageFirst() {
        val controller = start()
        val activity = controller.get()
        val web = shadowOf(webView(activity))
        activity.onBackPressedDispatcher.onBackPressed()
        // Back is offered to the page first, and the activity waits for the script's result before
        // acting.
        assertEquals("(window.appBack ? window.appBack() : false)", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        // Only a reply of "false" finishes the activity here.
        assertTrue(activity.isFinishing)
        controller.pause().resume()
        activity.onBackPressedDispatcher.onBackPressed()
        // After a pause and resume, back is again sent to the page and does not finish at once.
        assertEquals("(window.appBack ? window.appBack() : false)", web.lastEvaluatedJavascript)
    }

    @Test
    fun backLeavesOnAnyAnswerButTrue() {
        // Both "1" and "null" finish the activity, so only the exact text "true" keeps it open.
        for (answer in listOf("1", "null")) {
            val activity = start().get()
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(webView(activity)).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            assertTrue(answer, activity.isFinishing)
        }
    }

    @Test
    fun thePageHearsPauseAndResume() {
        val controller = start()
        val web = shadowOf(webView(controller.get()))
        controller.pause()
        assertEquals("window.dispatchEvent(new Event('apppause'))", web.lastEvaluatedJavascript)
        // The WebView is not paused until the page's apppause handler has returned.
        assertFalse(web.wasOnPauseCalled())
        web.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertTrue(web.wasOnPauseCalled())
        controller.resume()
        assertEquals("window.dispatchEvent(new Event('appresume'))", web.lastEvaluatedJavascript)
        // Resume calls onResume on the WebView before the test answers any callback.
        assertTrue(web.wasOnResumeCalled())
        controller.pause().stop().destroy()
        assertTrue(web.wasDestroyCalled())
    }

    @Test
    fun aScreenResumedBeforeThePageAnswersKeepsItsWebViewRunning() {
        val controller = start()
        val web = shadowOf(webView(controller.get()))
        controller.pause()
        val answer = web.lastEvaluatedJavascriptCallback
        controller.resume()
        // The pause callback arrives only after resume, so it must not pause a WebView that is
        // running again.
        answer.onReceiveValue(null)
        assertFalse(web.wasOnPauseCalled())
    }

    @Test
    fun aNewScreenLoadsTheGameWhenThePageDiesAndASecondDeathSoonClosesIt() {
        // The last death is kept across screens: make this one the first in a while.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        val controller = start()
        val first = controller.get()
        val web = webView(first)
        assertTrue(pageDies(first))
        // The dead WebView is detached and destroyed before any replacement exists.
        assertNull(web.parent)
        assertTrue(shadowOf(web).wasDestroyCalled())
        // Running the main looper lets the queued recreation finish, after which the same
        // controller returns a new activity.
        shadowOf(Looper.getMainLooper()).idle()
        val second = controller.get()
        assertNotSame(first, second)
        assertEquals(MainActivity.GAME_URL, shadowOf(webView(second)).lastLoadedUrl)
        assertTrue(pageDies(second))
        // A second death soon after the first closes the screen instead of building another one.
        assertTrue(second.isFinishing)
    }
}
