// Stand-in for the ad SDK under the adapter (the maker's library, not fetched here): it serves, with
// no network, the ads that the host put in AdfurikunNativeAd.ads for an app id. LogUtil and Util
// do their real work.
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.roundToInt

object LogUtil {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun debug_e(tag: String, message: String, exception: Throwable? = null) {
        Log.e(tag, message, exception)
    }
}

object Util {
    fun convertDpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).roundToInt()
}

data class AdfurikunNativeAdInfo(val title: String, val description: String, val adNetworkKey: String)

class AdfurikunMovieError(val errorCode: ErrorCode) {
    enum class ErrorCode { NO_AD, NO_ACTIVITY, NOT_LOADED }
}

interface AdfurikunNativeAdLoadListener {
    fun onNativeAdLoadError(error: AdfurikunMovieError?, appId: String?)
    fun onNativeAdLoadFinish(adInfo: AdfurikunNativeAdInfo?, appId: String?)
}

interface AdfurikunNativeAdVideoListener {
    fun onNativeAdViewClicked(appId: String?)
    fun onNativeAdViewPlayFail(appId: String?, error: AdfurikunMovieError?)
    fun onNativeAdViewPlayFinish(appId: String?, isVideoAd: Boolean)
    fun onNativeAdViewPlayStart(appId: String?)
}

class AdfurikunNativeAd(
    private val activity: Activity?,
    private val appId: String,
    private val widthPx: Int,
    private val heightPx: Int
) {
    companion object {
        /** The ads served, by app id; the host puts them here. */
        val ads = HashMap<String, AdfurikunNativeAdInfo>()
    }

    private var loadListener: AdfurikunNativeAdLoadListener? = null
    private var videoListener: AdfurikunNativeAdVideoListener? = null

    var nativeAdView: View? = null
        private set

    fun setAdfurikunNativeAdLoadListener(listener: AdfurikunNativeAdLoadListener?) {
        loadListener = listener
    }

    fun setAdfurikunNativeAdVideoListener(listener: AdfurikunNativeAdVideoListener?) {
        videoListener = listener
    }

    fun load() {
        val info = ads[appId]
        if (info == null || activity == null) {
            val code = if (info == null) AdfurikunMovieError.ErrorCode.NO_AD else AdfurikunMovieError.ErrorCode.NO_ACTIVITY
            loadListener?.onNativeAdLoadError(AdfurikunMovieError(code), appId)
            return
        }
        // A placeholder of the asked size: one solid colour showing the title.
        nativeAdView = TextView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
            setBackgroundColor(Color.rgb(0, 70, 140))
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            text = info.title
            setOnClickListener { videoListener?.onNativeAdViewClicked(appId) }
        }
        loadListener?.onNativeAdLoadFinish(info, appId)
    }

    /** Playback starts when the view is first shown. */
    fun play() {
        val view = nativeAdView
        if (view == null) {
            videoListener?.onNativeAdViewPlayFail(appId, AdfurikunMovieError(AdfurikunMovieError.ErrorCode.NOT_LOADED))
            return
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                videoListener?.onNativeAdViewPlayStart(appId)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun remove() {
        nativeAdView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        nativeAdView = null
    }
}
