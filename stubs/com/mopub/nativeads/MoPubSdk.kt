// Stand-in for the MoPub SDK's native-ads part, which no registry here serves: only the members
// that the adapter calls, and the ends a host needs to see what it reports. No server, no tracking.
package com.mopub.nativeads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Only the two codes the adapter reports; MoPub's NativeErrorCode has many more.
 */
enum class NativeErrorCode { NATIVE_ADAPTER_CONFIGURATION_ERROR, NETWORK_NO_FILL }

abstract class CustomEventNative {
    interface CustomEventNativeListener {
        fun onNativeAdLoaded(nativeAd: BaseNativeAd)
        fun onNativeAdFailed(errorCode: NativeErrorCode)
    }

    abstract fun loadNativeAd(
        context: Context,
        customEventNativeListener: CustomEventNativeListener,
        localExtras: Map<String, Any>,
        serverExtras: Map<String, String>
    )

    abstract fun onInvalidate()
}

abstract class BaseNativeAd {
    /** Set by the host to hear what the ad reports. */
    interface NativeEventListener {
        fun onAdImpressed()
        fun onAdClicked()
    }

    var nativeEventListener: NativeEventListener? = null

    abstract fun prepare(view: View)
    abstract fun clear(view: View)
    abstract fun destroy()

    fun notifyAdImpressed() {
        nativeEventListener?.onAdImpressed()
    }

    fun notifyAdClicked() {
        nativeEventListener?.onAdClicked()
    }
}

abstract class StaticNativeAd : BaseNativeAd() {
    var title: String? = null
        private set
    var text: String? = null
        private set
    val extras: MutableMap<String, Any> = HashMap()

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setText(text: String?) {
        this.text = text
    }
}

interface MoPubAdRenderer<T : BaseNativeAd> {
    fun createAdView(context: Context, parent: ViewGroup?): View
    fun renderAdView(view: View, ad: T)
    fun supports(nativeAd: BaseNativeAd): Boolean
}

object NativeRendererHelper {
    /** Puts each extra's value into the TextView bound to its key. */
    fun updateExtras(mainView: View, extraViewIds: Map<String, Int>, extras: Map<String, Any>) {
        for ((key, id) in extraViewIds) {
            val value = extras[key] ?: continue
            (mainView.findViewById<View>(id) as? TextView)?.text = value.toString()
        }
    }
}
