/*
 * Checks the MoPub native adapter AdfurikunMoPubNativeAd and its renderer under Robolectric
 * against the ad SDK stub, which serves whatever a test puts in AdfurikunNativeAd.ads. Every test
 * goes through load(), which registers an ad under app id "app", calls loadNativeAd and collects
 * the listener's callbacks in loaded and failed, so a test can check both the ad and the error
 * codes in call order. Rendering tests then pass the loaded MoPubNative to
 * AdfurikunMoPubNativeRender's createAdView and renderAdView, in that order, and attach or click
 * the result.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mopub.nativeads.BaseNativeAd
import com.mopub.nativeads.CustomEventNative
import com.mopub.nativeads.NativeErrorCode
import com.mopub.nativeads.StaticNativeAd
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMoPubNativeAd.Companion.CUSTOM_EVENT_KEY_HEIGHT
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMoPubNativeAd.Companion.CUSTOM_EVENT_KEY_WIDTH
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMoPubNativeRender.ViewBinder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AdfurikunMoPubNativeTest {
    /**
     * Built through setup(), so it is created, started and resumed; the tests expect a load with a
     * non-Activity context to fail, so this is the context that lets loads succeed.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * JUnit makes a new instance for each test, so both lists start empty in every test and keep
     * the callbacks in arrival order.
     */
    private val loaded = ArrayList<BaseNativeAd>()
    private val failed = ArrayList<NativeErrorCode>()
    private val listener = object : CustomEventNative.CustomEventNativeListener {
        override fun onNativeAdLoaded(nativeAd: BaseNativeAd) {
            loaded += nativeAd
        }

        override fun onNativeAdFailed(errorCode: NativeErrorCode) {
            failed += errorCode
        }
    }

    /**
     * The ads map lives in a companion object and outlives this instance; without clearing it, an
     * ad left by one test could be served in the next.
     */
    @After
    fun clearAds() = AdfurikunNativeAd.ads.clear()

    /**
     * Overwrites the "app" entry on each call, so networkKey applies to this load only. It relies
     * on the callbacks arriving before loadNativeAd returns, and gives the last ad loaded so far
     * in the test, not necessarily this call's, or null if none loaded.
     */
    private fun load(
        customEvent: AdfurikunMoPubNativeAd = AdfurikunMoPubNativeAd(),
        serverExtras: Map<String, String> = mapOf("appid" to "app"),
        localExtras: Map<String, Any> = emptyMap(),
        context: Context = activity,
        networkKey: String = "5001"
    ): AdfurikunMoPubNativeAd.MoPubNative? {
        AdfurikunNativeAd.ads["app"] = AdfurikunNativeAdInfo("Title", "Text", networkKey)
        customEvent.loadNativeAd(context, listener, localExtras, serverExtras)
        return loaded.lastOrNull() as AdfurikunMoPubNativeAd.MoPubNative?
    }

    private fun renderer(binder: ViewBinder = ViewBinder.Builder(android.R.layout.two_line_list_item).build()) =
        AdfurikunMoPubNativeRender(binder)

    private fun children(view: ViewGroup) = (0 until view.childCount).map(view::getChildAt)

    @Test
    fun loadsTheAdOfTheAppId() {
        val ad = load()!!
        assertEquals("Title" to "Text", ad.title to ad.text)
        assertTrue(failed.isEmpty())
    }

    @Test
    fun configurationErrorsFailAtOnceWithoutLoading() {
        // Registering " " means the blank-id case can only fail on the id check, not as a no-fill;
        // the three cases are a missing appid, a wrong key and a blank value.
        AdfurikunNativeAd.ads[" "] = AdfurikunNativeAdInfo("Blank", "Text", "5001")
        for (serverExtras in listOf(emptyMap(), mapOf("id" to "app"), mapOf("appid" to " "))) {
            load(serverExtras = serverExtras)
        }
        assertEquals(List(3) { NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR }, failed)
        assertTrue(loaded.isEmpty())
    }

    @Test
    fun noFillWithoutAnAdOrAnActivity() {
        // An unknown app id and an application context, which is not an Activity, must both give
        // NETWORK_NO_FILL rather than a configuration error.
        load(serverExtras = mapOf("appid" to "other"))
        load(context = activity.applicationContext)
        assertEquals(List(2) { NativeErrorCode.NETWORK_NO_FILL }, failed)
        assertTrue(loaded.isEmpty())
    }

    /**
     * xhdpi has density 2.0, so 100 x 50 dp becomes 200 x 100 px; with one side missing or 0, both
     * sides fall back to the 640 x 360 px default rather than keeping the 200 px width.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun sizeIsDpAndBothSidesFallBackTogether() {
        fun size(vararg localExtras: Pair<String, Any>) =
            load(localExtras = mapOf(*localExtras))!!.getNativeView()!!.layoutParams.let { it.width to it.height }
        assertEquals(200 to 100, size(CUSTOM_EVENT_KEY_WIDTH to 100, CUSTOM_EVENT_KEY_HEIGHT to 50))
        assertEquals(640 to 360, size(CUSTOM_EVENT_KEY_WIDTH to 100))
        assertEquals(640 to 360, size(CUSTOM_EVENT_KEY_WIDTH to 100, CUSTOM_EVENT_KEY_HEIGHT to 0))
    }

    @Test
    fun impressionWhenShownThenClick() {
        val ad = load()!!
        val events = ArrayList<String>()
        ad.nativeEventListener = object : BaseNativeAd.NativeEventListener {
            override fun onAdImpressed() {
                events += "impression"
            }

            override fun onAdClicked() {
                events += "click"
            }
        }
        val view = renderer().run { createAdView(activity, null).also { renderAdView(it, ad) } }
        assertTrue(events.isEmpty())
        // Rendering alone reports nothing; attaching the view to the window gives the impression,
        // and the click on the ad's own view must come after it.
        activity.setContentView(view)
        ad.getNativeView()!!.performClick()
        assertEquals(listOf("impression", "click"), events)
    }

    @Test
    fun invalidateReleasesTheAdAndMayBeRepeated() {
        val customEvent = AdfurikunMoPubNativeAd()
        val ad = load(customEvent)!!
        customEvent.onInvalidate()
        assertNull(ad.getNativeView())
        // A second onInvalidate must not throw.
        customEvent.onInvalidate()
    }

    @Test
    fun isVideoOnlyAfterALoadWithANetworkKeyStartingWith6() {
        // Never loaded, so isVideo is false; after a load it follows the network key: "6001" gives
        // true, "5001" false.
        assertFalse(AdfurikunMoPubNativeAd().MoPubNative(null, listener).isVideo)
        assertTrue(load(networkKey = "6001")!!.isVideo)
        assertFalse(load(networkKey = "5001")!!.isVideo)
    }

    @Test
    fun rendersOnlyTheCurrentAdsViewVisible() {
        val renderer = renderer()
        val first = load()!!
        assertTrue(renderer.supports(first))
        assertFalse(renderer.supports(object : StaticNativeAd() {
            override fun prepare(view: View) {}
            override fun clear(view: View) {}
            override fun destroy() {}
        }))
        val view = renderer.createAdView(activity, null) as ViewGroup
        val own = children(view)
        // Hidden first to check that renderAdView makes the container VISIBLE again and appends
        // the ad's view after the layout's own children.
        view.visibility = View.GONE
        renderer.renderAdView(view, first)
        assertEquals(own + first.getNativeView(), children(view))
        assertEquals(View.VISIBLE, view.visibility)
        val second = load()!!
        // A second ad in the same view replaces the first ad's view, keeping the layout's own
        // children.
        renderer.renderAdView(view, second)
        assertEquals(own + second.getNativeView(), children(view))
    }

    @Test
    fun boundExtrasShowTheAdsValuesAndAddExtrasReplaces() {
        // addExtras replaces the "old" entry from addExtra instead of merging, as the next
        // assertion checks.
        val binder = ViewBinder.Builder(android.R.layout.two_line_list_item)
            .addExtra("old", 1).addExtras(mapOf("sponsor" to android.R.id.text1)).build()
        assertEquals(mapOf("sponsor" to android.R.id.text1), binder.extras)
        val ad = load()!!
        ad.extras["sponsor"] = "By Demo"
        val renderer = renderer(binder)
        val view = renderer.createAdView(activity, null).also { renderer.renderAdView(it, ad) }
        assertEquals("By Demo", view.findViewById<TextView>(android.R.id.text1)?.text?.toString())
    }
}
