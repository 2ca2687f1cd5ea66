/*
 * Robolectric tests that run MainViewModel against a local AttributionServer reached through the
 * attribution.api.url property. They check loaded URLs, stored preferences, recorded bind bodies
 * and UI steps. idleUntil alternates main-looper runs with short sleeps, since the attribution
 * calls run on IO threads the looper cannot drive.
 */
package app

import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.viewModelScope
import app.viewmodel.LoadingStep.FallbackRelease
import app.viewmodel.LoadingStep.VerificationFailed
import app.viewmodel.MainViewModel
import backend.AttributionServer
import com.google.firebase.messaging.FirebaseMessaging
import core.AppSession
import core.ChallengeOutcomeType
import core.HumanVerificationState
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.AppsFlyerHelper
import storage.store

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val home = "https://openvision.example"
    private var backend = AttributionServer()

    @Before
    fun pointAtBackend() {
        System.setProperty("attribution.api.url", backend.url)
    }

    @After
    fun stopBackend() = backend.stop()

    private fun idleUntil(done: () -> Boolean) {
        // 500 rounds with 10 ms sleeps allow roughly five seconds; the last assert fails the test
        // if the condition never held.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /**
     * Settled means viewModelScope has no child jobs left, so work the view model launched on
     * creation has finished.
     */
    private fun settledViewModel() =
        MainViewModel(app).also { vm -> idleUntil { vm.viewModelScope.coroutineContext.job.children.none() } }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val webView = shadowOf(activity).contentView as WebView
        // Asserted straight after create, before the looper is idled; the promotions page appears
        // only after idling.
        assertEquals("$home/", shadowOf(webView).lastLoadedUrl)
        idleUntil { shadowOf(webView).lastLoadedUrl == "$home/casino/promotions" }
    }

    @Test
    fun fcmTokenIsKeptAndBound() {
        settledViewModel()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, AppSession.fcmToken)
        // Matches the raw recorded JSON, so it relies on Gson's compact output with no spaces.
        assertTrue(backend.binds.any { "\"fcm_token\":\"$token\"" in it })
    }

    @Test
    fun appsFlyerIdIsBoundWithDeviceId() {
        settledViewModel()
        val afId = AppsFlyerHelper.getAppsFlyerUid(app)
        // Also relies on Gson writing map keys in insertion order, device_id before af_id.
        assertTrue(backend.binds.any { "\"device_id\":\"${AppSession.deviceId()}\",\"af_id\":\"$afId\"" in it })
    }

    @Test
    fun channelReportAppliesTheAnswer() {
        val vm = settledViewModel()
        runBlocking { vm.reportChannel() }
        assertEquals("$home/casino/games/play/pg?currency=vnd", vm.startUrl.value)
        assertEquals("fb_demo_parent", store.prefs.getString("fb_channel_params", null))
    }

    @Test
    fun channel11ReportAppliesTheAnswer() {
        val vm = settledViewModel()
        runBlocking { vm.reportChannel11() }
        assertEquals("$home/casino/sports", vm.startUrl.value)
    }

    @Test
    fun appsFlyerAttributionIsMappedAndApplied() {
        val vm = settledViewModel()
        vm.startUrl.value = ""
        runBlocking { vm.reportAppsFlyerAttribution() }
        assertEquals("$home/casino/promotions", vm.startUrl.value)
    }

    @Test
    fun routeRules() {
        val vm = settledViewModel()
        fun route(entry: String?): String {
            backend.stop()
            // With null the table is empty and the server answers code 404. Otherwise the request
            // must carry ch11_demo as a string value to match.
            backend = AttributionServer(if (entry == null) "{}" else """{"ch11_demo": $entry}""")
            pointAtBackend()
            vm.startUrl.value = "unchanged"
            runBlocking { vm.reportChannel11() }
            return vm.startUrl.value
        }
        // Case by case: no channel, or an unmapped activity with no routePath, leaves startUrl
        // alone; t_live beats routePath /x; vip comes from activityRouteMap; casino/slots gains
        // the host and a slash; a full URL is kept.
        assertEquals("unchanged", route(null))
        assertEquals("unchanged", route("""{"activity": "unmapped"}"""))
        assertEquals("$home/casino/live", route("""{"activity": "t_live", "routePath": "/x"}"""))
        assertEquals("$home/casino/vip", route("""{"activity": "vip"}"""))
        assertEquals("$home/casino/slots", route("""{"activity": "other", "routePath": "casino/slots"}"""))
        assertEquals("http://pay.example/a", route("""{"routePath": "http://pay.example/a"}"""))
    }

    @Test
    fun humanVerificationRules() {
        val vm = settledViewModel()
        fun MainViewModel.fail(reason: String) = onHumanVerificationFailed(reason).let { uiStateFlow.value.step }
        assertEquals(VerificationFailed(1, "timeout"), vm.fail("timeout"))
        // After a failure, the shared HumanVerificationState holds Unknown as the last challenge
        // type.
        assertEquals(ChallengeOutcomeType.Unknown, HumanVerificationState.lastChallengeType)
        assertEquals(VerificationFailed(2, "timeout"), vm.fail("timeout"))
        assertEquals(FallbackRelease("human_verification_fallback_unknown"), vm.fail(" :: "))
        val fallback = "human_verification_fallback_"
        val fresh = settledViewModel()
        val reason = "HUMAN_verification_turnstile_error_400020: x!" + "y".repeat(80)
        // The space, colon and exclamation mark become underscores, case is kept, and the 80 y's
        // are cut to 35, leaving an 80-character suffix.
        assertEquals(FallbackRelease(fallback + "HUMAN_verification_turnstile_error_400020__x_" + "y".repeat(35)), fresh.fail(reason))
        assertEquals(FallbackRelease(fallback + "human_verification_missing_site_key"), fresh.fail("human_verification_missing_site_key"))
    }
}
