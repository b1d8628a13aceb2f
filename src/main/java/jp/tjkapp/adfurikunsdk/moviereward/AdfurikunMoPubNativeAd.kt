/*
 * Adapts an Adfurikun native ad to MoPub's custom-event native interface. loadNativeAd checks the
 * server extras, works out a pixel size from the local extras, wraps a new AdfurikunNativeAd in
 * the inner MoPubNative and starts loading it. MoPubNative registers its load and video listeners
 * as it is constructed, so every Adfurikun callback is turned into a MoPub one. A finished load
 * copies the title and description, starts playback and reports the ad as loaded, while errors or
 * a null result report no fill. Playback start counts as the impression, clicks are forwarded, and
 * onInvalidate destroys the wrapper and drops it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.view.View
import com.mopub.nativeads.CustomEventNative
import com.mopub.nativeads.NativeErrorCode
import com.mopub.nativeads.StaticNativeAd

class AdfurikunMoPubNativeAd : CustomEventNative() {
    companion object {
        /**
         * Keys looked up in localExtras, whose values are read as Int dp sizes; a missing key
         * counts as 0 and triggers the default size.
         */
        const val CUSTOM_EVENT_KEY_HEIGHT = "custom_event_height"
        const val CUSTOM_EVENT_KEY_WIDTH = "custom_event_width"
    }

    private val logTag = AdfurikunMoPubNativeAd::class.java.simpleName

    /**
     * Holds the wrapper from the latest loadNativeAd; each load replaces it, and onInvalidate
     * clears it.
     */
    private var mopubNative: MoPubNative? = null

    override fun loadNativeAd(
        context: Context,
        customEventNativeListener: CustomEventNativeListener,
        localExtras: Map<String, Any>,
        serverExtras: Map<String, String>
    ) {
        // With no server extras at all the load fails as a configuration error before any key is
        // read.
        if (serverExtras.isEmpty()) {
            LogUtil.debug("adfurikun", "$logTag: loadNativeAd No serverExtras provided")
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR)
            return
        }

        // A missing key and a null value both give null here; null and blank ids are then rejected
        // the same way.
        val appId = if (serverExtras.containsKey("appid")) serverExtras["appid"] else null
        LogUtil.debug("adfurikun", "$logTag: appId:$appId")

        if (appId.isNullOrBlank()) {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR)
            return
        }

        LogUtil.debug("adfurikun", "$logTag: localExtras:$localExtras")

        // The value must be an Int (or absent); dp are converted to px before the positivity check
        // below.
        var adWidth = Util.convertDpToPx(context, (localExtras[CUSTOM_EVENT_KEY_WIDTH] as Int?) ?: 0)
        var adHeight =
            Util.convertDpToPx(context, (localExtras[CUSTOM_EVENT_KEY_HEIGHT] as Int?) ?: 0)
        // If either side is not positive, both are reset. For example, width 300 and height 0
        // becomes 320x180 dp, so a partial size never survives.
        if (adWidth <= 0 || adHeight <= 0) {
            // fall back to a 320x180 dp ad
            adWidth = Util.convertDpToPx(context, 320)
            adHeight = Util.convertDpToPx(context, 180)
        }

        // A context that is not an Activity is passed on as null.
        val nativeAd = AdfurikunNativeAd(context as? Activity, appId, adWidth, adHeight)

        // The listeners are attached in MoPubNative's init, before loadAd, so callbacks from this
        // load reach MoPub.
        mopubNative = MoPubNative(nativeAd, customEventNativeListener)
        mopubNative?.loadAd()
    }

    override fun onInvalidate() {
        mopubNative?.destroy()
        mopubNative = null
    }

    inner class MoPubNative(
        nativeAd: AdfurikunNativeAd?,
        mCustomEventNativeAdListener: CustomEventNativeListener
    ) : StaticNativeAd() {

        /**
         * Set only when a load finishes with a result; isVideo reads it.
         */
        private var adInfo: AdfurikunNativeAdInfo? = null
        private var nativeAd: AdfurikunNativeAd? = null
        val mCustomEventNativeAdListener: CustomEventNativeListener

        private var loadListener: AdfurikunNativeAdLoadListener? = null
        private var videoListener: AdfurikunNativeAdVideoListener? = null

        /**
         * Created on first read and cached, so repeated reads return the same listener instance.
         */
        private val orCreateLoadListener: AdfurikunNativeAdLoadListener
            get() {
                if (loadListener == null) {
                    loadListener = object : AdfurikunNativeAdLoadListener {
                        override fun onNativeAdLoadError(error: AdfurikunMovieError?, appId: String?) {
                            LogUtil.debug("adfurikun", "$logTag: AdfurikunNativeAdLoadListener.onNativeAdLoadError appId=$appId, errorCode~${error?.errorCode}")
                            // Every load error becomes no fill; the Adfurikun error code is only
                            // logged.
                            mCustomEventNativeAdListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL)
                        }

                        override fun onNativeAdLoadFinish(adInfo: AdfurikunNativeAdInfo?, appId: String?) {
                            LogUtil.debug("adfurikun", "$logTag: AdfurikunNativeAdLoadListener.onNativeAdLoadFinish appId=$appId")

                            if (adInfo != null) {
                                this@MoPubNative.adInfo = adInfo
                                this@MoPubNative.setTitle(adInfo.title)
                                this@MoPubNative.setText(adInfo.description)

                                // Playback is started before MoPub is told the ad has loaded.
                                nativeAd?.play()
                                mCustomEventNativeAdListener.onNativeAdLoaded(this@MoPubNative)
                            } else {
                                mCustomEventNativeAdListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL)
                            }
                        }
                    }
                }
                return loadListener!!
            }

        private val orCreateVideoListener: AdfurikunNativeAdVideoListener
            get() {
                if (videoListener == null) {
                    videoListener = object : AdfurikunNativeAdVideoListener {
                        override fun onNativeAdViewClicked(appId: String?) {
                            LogUtil.debug("adfurikun", "$logTag: AdfurikunNativeAdVideoListener.onNativeAdViewClicked appId=$appId")
                            this@MoPubNative.notifyAdClicked()
                        }

                        // Play failures and play finishes are only logged and never reported to
                        // MoPub.
                        override fun onNativeAdViewPlayFail(appId: String?, error: AdfurikunMovieError?) {
                            LogUtil.debug("adfurikun", "$logTag: AdfurikunNativeAdVideoListener.onNativeAdViewPlayFail appId=$appId, errorCode=${error?.errorCode}")
                        }

                        override fun onNativeAdViewPlayFinish(appId: String?, isVideoAd: Boolean) {
                            LogUtil.debug("adfurikun", "$logTag: AdfurikunNativeAdVideoListener.onNativeAdViewPlayFinish appId=$appId")
                        }

                        override fun onNativeAdViewPlayStart(appId: String?) {
                            LogUtil.debug("adfurikun", "$logTag: AdfurikunNativeAdVideoListener.onNativeAdViewPlayStart appId=$appId")
                            // The impression is recorded when playback starts, not when the view
                            // is rendered.
                            this@MoPubNative.notifyAdImpressed()
                        }
                    }
                }
                return videoListener!!
            }

        init {
            this.mCustomEventNativeAdListener = mCustomEventNativeAdListener
            this.nativeAd = nativeAd

            if (nativeAd != null) {
                LogUtil.debug("adfurikun", "$logTag: AdfurikunNativeAd init")
                nativeAd.setAdfurikunNativeAdLoadListener(orCreateLoadListener)
                nativeAd.setAdfurikunNativeAdVideoListener(orCreateVideoListener)
            }
        }

        /**
         * Nothing is done here; clicks and impressions arrive through the video listener instead.
         */
        override fun prepare(view: View) {
            // do nothing.
        }

        override fun clear(view: View) {
           // do nothing.
        }

        /**
         * After this, getNativeView returns null and loadAd does nothing.
         */
        override fun destroy() {
            nativeAd?.remove()
            nativeAd = null
        }

        fun getNativeView(): View? {
            return nativeAd?.nativeAdView
        }

        /**
         * False until a load finishes with a result, and also when the network key is null.
         */
        val isVideo: Boolean
            get() = adInfo?.adNetworkKey?.startsWith("6") ?: false

        fun loadAd() {
            nativeAd?.load()
        }
    }
}
