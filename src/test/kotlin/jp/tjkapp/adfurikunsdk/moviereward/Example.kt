/*
 * Plays the host's part from start to end and prints each result. It registers a demo ad, creates
 * the adapter by class name and loads it with size and app-id extras. It then picks a renderer
 * whose supports() accepts the ad, renders and attaches the view, clicks it and invalidates.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.mopub.nativeads.BaseNativeAd
import com.mopub.nativeads.CustomEventNative
import com.mopub.nativeads.MoPubAdRenderer
import com.mopub.nativeads.NativeErrorCode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The host's part, as MoPub would play it, printing what comes back at each step. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Sends android.util.Log output, such as LogUtil's, to stdout so it appears between the
        // host's println lines.
        ShadowLog.stream = System.out
        AdfurikunNativeAd.ads["demo"] = AdfurikunNativeAdInfo("Demo title", "Demo text", "6001")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Created from the class name through its no-argument constructor, as a mediation host
        // would; this throws if that constructor is missing.
        val customEvent = Class.forName(AdfurikunMoPubNativeAd::class.java.name)
            .getDeclaredConstructor().newInstance() as CustomEventNative
        var ad: BaseNativeAd? = null
        customEvent.loadNativeAd(activity, object : CustomEventNative.CustomEventNativeListener {
            override fun onNativeAdLoaded(nativeAd: BaseNativeAd) {
                ad = nativeAd
            }

            override fun onNativeAdFailed(errorCode: NativeErrorCode) {
                println("host: failed $errorCode")
            }
        }, mapOf("custom_event_width" to 300, "custom_event_height" to 160), mapOf("appid" to "demo"))
        // ad is set only if the listener ran before loadNativeAd returned; after a failure it
        // stays null and the run ends here.
        val loaded = ad as? AdfurikunMoPubNativeAd.MoPubNative ?: return
        println("host: loaded, title=${loaded.title}, text=${loaded.text}, isVideo=${loaded.isVideo}")
        loaded.nativeEventListener = object : BaseNativeAd.NativeEventListener {
            override fun onAdImpressed() = println("host: impression")
            override fun onAdClicked() = println("host: click")
        }

        val renderers: List<MoPubAdRenderer<*>> = listOf(
            AdfurikunMoPubNativeRender(
                AdfurikunMoPubNativeRender.ViewBinder.Builder(android.R.layout.two_line_list_item).build()
            )
        )
        // first throws if no renderer supports the ad; the unchecked cast relies on supports()
        // having accepted it.
        @Suppress("UNCHECKED_CAST")
        val renderer = renderers.first { it.supports(loaded) } as MoPubAdRenderer<BaseNativeAd>
        val view = renderer.createAdView(activity, null) as ViewGroup
        renderer.renderAdView(view, loaded)
        activity.setContentView(view)
        // Runs pending main-looper work, so the attached view is laid out before its width and
        // height are read.
        shadowOf(Looper.getMainLooper()).idle()
        val child = loaded.getNativeView()!!
        println("host: rendered ${view.javaClass.simpleName} holding ${view.childCount} view(s): " +
            "${child.javaClass.simpleName} ${child.width} x ${child.height} px, \"${(child as TextView).text}\"")

        child.performClick()
        customEvent.onInvalidate()
        println("host: after onInvalidate, getNativeView() = ${loaded.getNativeView()}")
    }
}
