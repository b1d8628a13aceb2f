/*
 * Renders MoPubNative ads into a layout inflated from the ViewBinder's layout id. renderAdView
 * finds or builds a MoPubViewHolder for the given view, caching it per view so a recycled layout
 * reuses its holder. It then swaps the ad's native view into the holder's main view, makes that
 * view visible and fills the bound extras through NativeRendererHelper. ViewBinder is built with
 * its Builder, which collects the layout id and the extra resource ids.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mopub.nativeads.BaseNativeAd
import com.mopub.nativeads.MoPubAdRenderer
import com.mopub.nativeads.NativeRendererHelper
import java.util.WeakHashMap

class AdfurikunMoPubNativeRender(private val viewBinder: ViewBinder) :
    MoPubAdRenderer<AdfurikunMoPubNativeAd.MoPubNative> {
    /**
     * Weak keys let an entry disappear once its layout view is garbage collected.
     */
    private var holderCache: WeakHashMap<View, MoPubViewHolder>? = WeakHashMap()

    /**
     * Swaps out the ad view that the main view held before, so a recycled layout shows only the
     * current ad's view beside its own bound views.
     */
    private fun updateViews(holder: MoPubViewHolder?, nativeAd: AdfurikunMoPubNativeAd.MoPubNative) {
        LogUtil.debug("adfurikun", "AdfurikunMoPubNativeRender updateViews")
        if (holder != null) {
            LogUtil.debug("adfurikun", "AdfurikunMoPubNativeRender updateViews video type:" + nativeAd.isVideo)
            (holder.mainView as ViewGroup).removeView(holder.adView)
            holder.adView = nativeAd.getNativeView()
            (holder.mainView as ViewGroup).addView(holder.adView)
        } else {
            LogUtil.debug("adfurikun", "AdfurikunMoPubNativeRender updateViews failed")
        }
    }

    override fun createAdView(context: Context, parent: ViewGroup?): View {
        // attachToRoot is false, so the returned view is the layout root and the caller attaches
        // it.
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false)
    }

    override fun supports(nativeAd: BaseNativeAd): Boolean {
        return nativeAd is AdfurikunMoPubNativeAd.MoPubNative
    }

    override fun renderAdView(view: View, ad: AdfurikunMoPubNativeAd.MoPubNative) {
        LogUtil.debug("adfurikun", "AdfurikunMoPubNativeRender renderAdView")

        // Holders are keyed by the view instance, so only the first render of a view builds one.
        var nativeViewHolder: MoPubViewHolder? = holderCache?.get(view)
        if (nativeViewHolder == null) {
            // If building the holder throws, nothing is cached and only the extras below are
            // updated.
            try {
                nativeViewHolder = MoPubViewHolder().fromViewBinder(view, viewBinder)
                holderCache?.put(view, nativeViewHolder)
            } catch (exception: Exception) {
                LogUtil.debug_e("adfurikun", "AdfurikunMoPubNativeRender renderAdView error", exception)
                exception.printStackTrace()
            }
        }

        if (nativeViewHolder != null) {
            updateViews(nativeViewHolder, ad)
            setMainViewVisibility(nativeViewHolder, View.VISIBLE)
        }

        // This runs whether or not a holder exists.
        NativeRendererHelper.updateExtras(view, viewBinder.extras, ad.extras)
    }

    private fun setMainViewVisibility(nativeViewHolder: MoPubViewHolder, visibility: Int) {
        if (nativeViewHolder.mainView != null) {
            nativeViewHolder.mainView?.visibility = visibility
        }
    }

    class ViewBinder(builder: Builder) {
        var layoutId: Int = builder.layoutId
        var extras: Map<String, Int> = builder.extras


        data class Builder(var layoutId: Int) {
            var extras: MutableMap<String, Int>

            init {
                extras = HashMap()
            }

            /**
             * addExtra adds one entry, but addExtras replaces the whole map with a copy, which
             * discards entries added earlier; call order matters.
             */
            fun addExtra(key: String, resourceId: Int): Builder {
                extras[key] = resourceId
                return this
            }

            fun addExtras(resourceIds: Map<String, Int>): Builder {
                extras = HashMap(resourceIds)
                return this
            }

            fun build(): ViewBinder {
                return ViewBinder(this)
            }
        }
    }


    class MoPubViewHolder {

        var mainView: View? = null
        var adView: View? = null

        /**
         * Ignores its receiver and returns a fresh holder; a null view or binder gives a holder
         * whose mainView and adView are both null.
         */
        fun fromViewBinder(view: View?, viewBinder: ViewBinder?): MoPubViewHolder {
            val holder = MoPubViewHolder()
            LogUtil.debug(
                "adfurikun",
                "MoPubViewHolder.fromViewBinder() status=> view:{" + (view != null) + "} binder:{" + (viewBinder != null) + "}"
            )

            if (view == null || viewBinder == null) {
                return holder
            }

            try {
                LogUtil.debug_e("adfurikun", "MoPubViewHolder init ")
                holder.mainView = view
            } catch (exception: ClassCastException) {
                LogUtil.debug_e(
                    "adfurikun",
                    "Could not cast from id in ViewBinder to expected View type",
                    exception
                )
                return MoPubViewHolder()
            }

            return holder
        }
    }

}
